/*
 * Builds its whole screen in code: a path label, a list of folders and a Select button. onCreate
 * fixes the start folder and the root that bounds upward moves. refresh then rebuilds two parallel
 * lists, the File rows and their text labels, each time the current folder changes. A tap looks
 * the row up by position and moves into it; Select returns whatever folder is current.
 */
package miui.globalbrowser.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.globalbrowser.mini.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a folder: it starts at INTENT_EXTRA_PATH, lists the folders in it (tap one to go in, the
 * first row goes up), and "Select" answers RESULT_OK with the folder in INTENT_EXTRA_PATH. With
 * EXTRA_SDCARD_SELECT_ABLE false it stays inside the shared storage the start folder is on; with
 * true the list also offers the roots of the other storage volumes. Back answers RESULT_CANCELED.
 */
public class FilePicker extends Activity {
    public static final String INTENT_EXTRA_PATH = "INTENT_EXTRA_PATH";
    public static final String EXTRA_SDCARD_SELECT_ABLE = "EXTRA_SDCARD_SELECT_ABLE";

    /**
     * Starts as the primary shared storage and is replaced in onCreate by the volume that holds
     * the start folder.
     */
    private File root;
    private File current;
    private boolean sdcardSelectable;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept index for index with the adapter's labels, so a list position maps straight to its
     * folder.
     */
    private final List<File> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdcardSelectable = getIntent().getBooleanExtra(EXTRA_SDCARD_SELECT_ABLE, false);
        root = Environment.getExternalStorageDirectory();
        String start = getIntent().getStringExtra(INTENT_EXTRA_PATH);
        current = start != null ? new File(start) : root;
        // A missing start path, or one that is not a folder, falls back to the primary storage.
        if (!current.isDirectory()) {
            current = root;
        }
        for (File volume : getVolumeRoots()) {
            // If more than one volume root contains the folder, the last one listed wins.
            if (isInside(current, volume)) {
                root = volume;
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        // 16 dp in pixels, truncated: at a density of 1.33125 that is 21.3, which becomes 21.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        pathView.setPadding(padding, padding, padding, padding);
        layout.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File target = rows.get(position);
                // A folder can vanish between refresh and the tap; in that case the tap is ignored
                // and the list stays as it was.
                if (target != null && target.isDirectory()) {
                    current = target;
                    refresh();
                }
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button select = new Button(this);
        select.setText(R.string.file_picker_select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(INTENT_EXTRA_PATH, current.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(select, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        refresh();
    }

    private void refresh() {
        pathView.setText(current.getAbsolutePath());
        rows.clear();
        List<String> labels = new ArrayList<>();
        File parent = current.getParentFile();
        // The up row is hidden once the parent leaves the root: with /storage/emulated/0 as root
        // and current, the parent /storage/emulated fails isInside, so there is no way above the
        // root.
        if (parent != null && (sdcardSelectable || isInside(parent, root))) {
            rows.add(parent);
            labels.add(getString(R.string.file_picker_up));
        }
        if (sdcardSelectable) {
            for (File volume : getVolumeRoots()) {
                // Each other volume's root is offered as a jump target; the one currently shown is
                // left out.
                if (!volume.equals(current)) {
                    rows.add(volume);
                    labels.add(volume.getAbsolutePath());
                }
            }
        }
        // listFiles gives null for a folder that cannot be read, leaving only the up and volume
        // rows.
        File[] children = current.listFiles();
        if (children != null) {
            // File order is by path string, so on Android names sort case-sensitively, with
            // capitals first.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    rows.add(child);
                    labels.add(child.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private static boolean isInside(File file, File dir) {
        String path = file.getAbsolutePath();
        String dirPath = dir.getAbsolutePath();
        // The separator keeps siblings with a shared prefix apart: /storage/emulated/01 is not
        // inside /storage/emulated/0, though its path starts with it.
        return path.equals(dirPath) || path.startsWith(dirPath + File.separator);
    }

    /** The root of each mounted storage volume, found from this app's folder on it. */
    private List<File> getVolumeRoots() {
        List<File> roots = new ArrayList<>();
        for (File appDir : getExternalFilesDirs(null)) {
            // getExternalFilesDirs gives null for a volume that is not available right now.
            if (appDir == null) {
                continue;
            }
            String path = appDir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // The app folder sits at <volume>/Android/data/<package>/files, so cutting at that
            // marker leaves the volume root; a path without the marker is used whole.
            File volume = index > 0 ? new File(path.substring(0, index)) : appDir;
            // Duplicates are skipped, so a volume row never appears twice.
            if (!roots.contains(volume)) {
                roots.add(volume);
            }
        }
        return roots;
    }
}
