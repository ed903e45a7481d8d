/*
 * Shows a five-star rating dialog and routes the answer: confirming the top star opens the Play
 * Store listing, while any lower star opens feedback. showDialog or showDialogWithListener builds
 * and shows it; onCreate then wires the five star views, keeps OK disabled until a star is tapped
 * and stamps the show time. The chosen score, the show time and the full-score flag are stored in
 * KvPrefs behind static accessors, so callers can check them without an instance. Every dismiss
 * sends a rate_guide analytics event whose action is the saved score or "cancel".
 */
package miui.globalbrowser.common_business.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.R;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.FeedbackHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.support.app.AlertDialogHelper;

public class ScoreDialog extends AlertDialogHelper {
    private TextView cancelView;
    private TextView okView;
    private Runnable dismissListener;
    private TextView promptView;
    private int[] selectedIcons;
    /**
     * Zero-based index of the tapped star; -1 means none has been tapped yet.
     */
    private int selectedScore = -1;
    private String showSource;
    private ImageView[] scoreViews;
    /**
     * Set only by the OK handler; reportResult reads it to choose between the saved score and
     * "cancel".
     */
    private boolean scored = false;
    private int[] unselectedIcons;

    /**
     * Attached only to the five star views in onCreate, so the search below always stops on a
     * match; e.g. tapping the third star gives score 2.
     */
    private View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int score = 0;
            while (score < ScoreDialog.this.scoreViews.length && ScoreDialog.this.scoreViews[score] != v) {
                score++;
            }
            ScoreDialog.this.selectedScore = score;
            ScoreDialog.this.updateStars(score);
            // OK starts disabled, so by the time it can be pressed selectedScore is 0 to 4.
            ScoreDialog.this.okView.setEnabled(true);
        }
    };

    public ScoreDialog(Context context) {
        super(context, R.style.common_business_score_dialog);
    }

    private static void recordShowTime() {
        KvPrefs.putLongValue("last_score_show_time", System.currentTimeMillis());
    }

    /**
     * Every filled star takes the selected icon of the chosen level rather than its own: for score
     * 2, stars 0 to 2 show icon_score_3_selected and stars 3 and 4 keep their unselected icons
     * from resetStars.
     */
    private void updateStars(int score) {
        resetStars();
        for (int i = 0; i <= score; i++) {
            this.scoreViews[i].setImageResource(this.selectedIcons[score]);
        }
        // Only the fifth star (index 4) gets the "perfect" prompt; every lower score gets the
        // other one.
        if (score == this.scoreViews.length - 1) {
            this.promptView.setText(R.string.common_business_dialog_msg_score_perfect);
        } else {
            this.promptView.setText(R.string.common_business_dialog_msg_score_not_good);
        }
    }

    /**
     * Returns 0 when no score was ever saved; saved scores run 1 to 5.
     */
    public static int getExplorerScore() {
        return KvPrefs.getIntValue("explorer_score", 0);
    }

    /**
     * 0 means the dialog has never reached onCreate.
     */
    public static long getLastShowTime() {
        return KvPrefs.getLongValue("last_score_show_time", 0L);
    }

    /**
     * Each star gets its own unselected icon; this depends on onCreate having filled the arrays
     * first.
     */
    private void resetStars() {
        for (int i = 0; i < this.scoreViews.length; i++) {
            this.scoreViews[i].setImageResource(this.unselectedIcons[i]);
        }
    }

    public static boolean isFullPlaceClicked() {
        return KvPrefs.getBooleanValue("sp_clicked_browser_score_full_place", false);
    }

    private void launchFeedback() {
        FeedbackHelper.openFeedback(getContext());
    }

    /**
     * Does nothing for a null context or an empty package name. It first aims the view intent at
     * the Play Store app; if that app cannot resolve it or the start throws, it falls back to an
     * untargeted view intent, which lets any handler, such as a browser, open the https link.
     */
    private static void openPlayStore(Context context, String packageName) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            Uri pkgNameUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent intent = new Intent("android.intent.action.VIEW", pkgNameUri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", pkgNameUri));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads the score back from KvPrefs, so it only reports the new value if saveScore ran before
     * dismiss; action is "1" to "5" or "cancel".
     */
    private void reportResult() {
        Map<String, String> params = new HashMap();
        params.put("action", this.scored ? "" + getExplorerScore() : "cancel");
        params.put("show", this.showSource);
        Analytics.trackWithParams("rate_guide", params);
    }

    private void setDismissListener(Runnable r) {
        this.dismissListener = r;
    }

    public static void setFullPlaceClicked(boolean clicked) {
        KvPrefs.putBooleanValue("sp_clicked_browser_score_full_place", clicked);
    }

    private static void saveScore(int score) {
        KvPrefs.putIntValue("explorer_score", score);
    }

    public static ScoreDialog showDialog(String showSource, Activity activity) {
        return showDialogWithListener(showSource, activity, null);
    }

    /**
     * The fields are set before show() because onCreate and the click handlers run from show()
     * onward.
     */
    public static ScoreDialog showDialogWithListener(String showSource, Activity activity, Runnable dismissListener) {
        ScoreDialog scoreDialog = new ScoreDialog(activity);
        scoreDialog.setGravity(Gravity.CENTER);
        scoreDialog.setDismissListener(dismissListener);
        scoreDialog.showSource = showSource;
        scoreDialog.show();
        return scoreDialog;
    }

    @Override
    public void dismiss() {
        // Reporting happens on every dismiss, both the cancel path and the OK path.
        super.dismiss();
        reportResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_score);
        // Taps outside the dialog do not close it, so dismissal goes through the buttons.
        setCanceledOnTouchOutside(false);
        this.unselectedIcons = new int[]{R.drawable.icon_score_1, R.drawable.icon_score_2, R.drawable.icon_score_3, R.drawable.icon_score_4, R.drawable.icon_score_5};
        this.selectedIcons = new int[]{R.drawable.icon_score_1_selected, R.drawable.icon_score_2_selected, R.drawable.icon_score_3_selected, R.drawable.icon_score_4_selected, R.drawable.icon_score_5_selected};
        this.scoreViews = new ImageView[5];
        this.scoreViews[0] = (ImageView) findViewById(R.id.score1);
        this.scoreViews[1] = (ImageView) findViewById(R.id.score2);
        this.scoreViews[2] = (ImageView) findViewById(R.id.score3);
        this.scoreViews[3] = (ImageView) findViewById(R.id.score4);
        this.scoreViews[4] = (ImageView) findViewById(R.id.score5);
        for (int i = 0; i < this.scoreViews.length; i++) {
            this.scoreViews[i].setOnClickListener(this.scoreClickListener);
        }
        this.promptView = (TextView) findViewById(R.id.prompt);
        this.cancelView = (TextView) findViewById(R.id.cancel);
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreDialog.this.dismiss();
                // Only the cancel path runs dismissListener; the OK handler dismisses without
                // calling it.
                if (ScoreDialog.this.dismissListener != null) {
                    ScoreDialog.this.dismissListener.run();
                }
            }
        });
        this.okView = (TextView) findViewById(R.id.ok);
        this.okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 4 is the full score: besides opening the store it sets the full-place flag
                // read by isFullPlaceClicked.
                if (ScoreDialog.this.selectedScore == ScoreDialog.this.scoreViews.length - 1) {
                    ScoreDialog.openPlayStore(ScoreDialog.this.getContext(), "com.mi.globalbrowser.mini");
                    ScoreDialog.setFullPlaceClicked(true);
                    SafeToast.makeText(ScoreDialog.this.getContext(), R.string.common_business_toast_scroll_down_score_midrop, Toast.LENGTH_LONG).show();
                } else if (ScoreDialog.this.selectedScore >= 0) {
                    ScoreDialog.this.launchFeedback();
                }
                // Stores the one-based score (index 2 saves 3) before dismiss, so reportResult
                // sends it rather than "cancel".
                ScoreDialog.saveScore(ScoreDialog.this.selectedScore + 1);
                ScoreDialog.this.scored = true;
                ScoreDialog.this.dismiss();
            }
        });
        // Stays disabled until the star listener enables it, which keeps the OK path from saving a
        // score of 0.
        this.okView.setEnabled(false);
        resetStars();
        // Stamped each time the dialog is created, whether or not the user goes on to rate.
        recordShowTime();
    }
}
