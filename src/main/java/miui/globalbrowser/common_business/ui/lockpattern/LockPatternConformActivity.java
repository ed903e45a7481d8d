/*
 * Asks the user to redraw the pattern already stored, and finishes with RESULT_OK on a match or
 * RESULT_CANCELED on back. The pattern listener compares each finished drawing through
 * LockPatternUtils.matchesStoredPattern. A mismatch shows the wrong-pattern state and queues
 * message 1 on the DelayedHandler, which clears the drawing two seconds later. Starting or
 * clearing a drawing removes that pending message, and onDestroy removes it as well. The
 * action-bar title comes from the "lock_pattern_action_bar_title" extra set by
 * LockPatternUtils.launchPatternScreen.
 */
package miui.globalbrowser.common_business.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.DelayedHandler;
import miui.globalbrowser.common_business.ui.BaseActivity;
import miui.globalbrowser.ui.R;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;

public class LockPatternConformActivity extends BaseActivity {
  private LockPatternView patternView;
  private DelayedHandler delayedHandler;
  private TextView messageView;

  /**
   * NEED_TO_UNLOCK is applied only from onCreate. After the first mismatch, the wrong-pattern
   * message stays until the activity is recreated.
   */
  private enum UnlockStage {
    NEED_TO_UNLOCK,
    NEED_TO_UNLOCK_WRONG
  }

  private void cancelPendingReset() {
    // Message code 1 is the only delayed reset used here; the same code is checked in the handler
    // callback.
    if (delayedHandler.hasMessages(1)) {
      delayedHandler.removeMessages(1);
    }
  }

  // clears the drawn pattern after two seconds
  private void scheduleReset() {
    cancelPendingReset();
    delayedHandler.sendEmptyMessageDelayed(1, 2000);
  }

  protected void updateStage(UnlockStage stage) {
    switch (stage) {
      case NEED_TO_UNLOCK:
        messageView.setText(R.string.confirm_privacy_password);
        patternView.setEnabled(true);
        patternView.enableInput();
        break;
      case NEED_TO_UNLOCK_WRONG:
        messageView.setText(R.string.lockpattern_need_to_unlock_wrong);
        // Wrong display mode shows the drawn cells as an error until the scheduled reset clears
        // the pattern.
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        patternView.setEnabled(true);
        patternView.enableInput();
        break;
    }
  }

  @Override
  public void onBackPressed() {
    setResult(Activity.RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    miui.support.app.SupportActionBar actionBar = getCompatActionBar();
    Intent intent = getIntent();
    // -1 means the caller gave no title; the action bar then keeps its default look.
    int titleResId = intent.getIntExtra("lock_pattern_action_bar_title", -1);
    if ((actionBar != null) && (titleResId != -1)) {
      actionBar.setTitle(titleResId);
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lock_pattern_bg)));
      TextView mTextView =
          (TextView) findViewById(R.id.miui_support__action_bar_title);
      mTextView.setTextColor(getResources().getColor(R.color.action_title_color));
    }
    setContentView(R.layout.lock_pattern_conform_layout);
    messageView = findViewById(R.id.lock_pattern_msg);
    // The handler is created before the listener is attached, because the listener's callbacks
    // call cancelPendingReset and scheduleReset, which use it.
    delayedHandler = new DelayedHandler(
        new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
              // If the activity is closing, the reset is skipped and the message is reported as
              // not handled.
              if (isFinishing() || isDestroyed()) {
                return false;
              }
              patternView.clearPattern();
            }
            return true;
          }
        });
    patternView = findViewById(R.id.lock_pattern_view);
    patternView.setOnPatternListener(
        new LockPatternView.OnPatternListener() {
          @Override
          public void onPatternCleared() {
            cancelPendingReset();
          }

          @Override
          public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // On a match the result is set before finish() so the caller's onActivityResult
            // receives RESULT_OK.
            if (LockPatternUtils.matchesStoredPattern(pattern)) {
              setResult(Activity.RESULT_OK);
              finish();
            } else {
              updateStage(UnlockStage.NEED_TO_UNLOCK_WRONG);
              scheduleReset();
            }
          }

          @Override
          public void onPatternStart() {
            cancelPendingReset();
          }

          @Override
          public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}
        });
    updateStage(UnlockStage.NEED_TO_UNLOCK);
    // The status bar is black in forced night mode and white otherwise.
    ActivityUtils.setStatusBarColor(getWindow(),
        AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? Color.BLACK : Color.WHITE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes a reset that is still waiting, so it cannot run against a destroyed activity.
    cancelPendingReset();
  }
}
