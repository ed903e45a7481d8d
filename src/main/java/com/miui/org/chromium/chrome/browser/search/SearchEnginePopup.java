package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.event.listener.SearchEngineListener;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * The list of engines shown from the address bar's engine icon. Picking one makes it the chosen
 * engine and tells the address bar (SearchEngineListener) to show its icon.
 */
public class SearchEnginePopup {
    private final Context context;
    private PopupWindow popup;

    public SearchEnginePopup(Context context) {
        this.context = context;
    }

    private String[] getEngines() {
        SearchEngineChecker checker = SearchEngineChecker.getInstance(context);
        if (checker.hasLabels()) {
            return checker.getLabels();
        }
        if (BrowserPreferences.isExternalSearch()) {
            return SearchEngineConfigs.getInstance(context).getSearchEngines();
        }
        return SearchEngineDataProvider.getInstance(context).getSearchEngines();
    }

    private String getTitle(String engine) {
        if (BrowserPreferences.isExternalSearch()) {
            return SearchEngineConfigs.getInstance(context).getItemTitle(engine);
        }
        return SearchEngineDataProvider.getInstance(context).getItemTitle(engine);
    }

    /**
     * Shows the engines below the anchor; the chosen engine is marked. Nothing shows when there is
     * no engine list.
     */
    public void show(View anchor, boolean focusable, final boolean nightMode) {
        final String[] engines = getEngines();
        if (engines == null || engines.length == 0) {
            return;
        }
        final String current = BrowserPreferences.getInstance().getSearchEngineName();
        List<String> titles = new ArrayList<>();
        for (String engine : engines) {
            titles.add(getTitle(engine));
        }
        ListView list = new ListView(context);
        list.setBackground(new ColorDrawable(nightMode ? Color.rgb(0x2b, 0x2b, 0x2b) : Color.WHITE));
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(nightMode ? Color.LTGRAY : Color.BLACK);
                view.setSelected(engines[position].equalsIgnoreCase(current));
                view.setBackground(engines[position].equalsIgnoreCase(current) ? new ColorDrawable(nightMode ? Color.rgb(0x44, 0x55, 0x77) : Color.rgb(0xd6, 0xe4, 0xff)) : null);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(engines[position]);
                dismiss();
            }
        });
        popup = new PopupWindow(list, (int) DensityUtils.dpToPx(200), ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SearchEngineListener listener = ServiceManager.getService(SearchEngineListener.class);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        popup.showAsDropDown(anchor);
    }

    private void select(String engine) {
        BrowserPreferences.getInstance().setSearchEngine(engine);
        BrowserPreferences.getInstance().setSearchEngineModified(true);
        SearchEngineListener listener = ServiceManager.getService(SearchEngineListener.class);
        if (listener != null) {
            listener.updateSearchEngineIcon();
        }
    }

    private void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
