/*
 * Asks the user to redraw the saved lock pattern and reports the outcome through the activity
 * result. A pattern accepted by PatternStorage.checkPattern sets RESULT_OK and finishes; a
 * mismatch shows the wrong-pattern message and schedules message 1 on a DelayedHandler to clear
 * the drawing after 2000 ms. Starting or clearing a drawing cancels that pending clear, and back
 * sets RESULT_CANCELED. An optional action bar title resource comes from an intent extra.
 */
package miui.globalbrowser.ui.lockpattern;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.List;

import miui.globalbrowser.common.util.DelayedHandler;
import miui.globalbrowser.ui.R;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;
import miui.support.app.BaseActivity;
import miui.support.app.SupportActionBar;

public class LockPatternConformActivity extends BaseActivity {
  private DelayedHandler resetHandler;
  private LockPatternView patternView;
  private TextView messageText;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SupportActionBar actionBar = getCompatActionBar();
    // -1 marks a missing extra, in which case the action bar title is left unchanged.
    int actionBarTitle = getIntent().getIntExtra(
        "lock_pattern_action_bar_title",
        -1
    );
    if (actionBar != null && actionBarTitle != -1) {
      actionBar.setTitle(actionBarTitle);
    }
    setContentView(R.layout.lock_pattern_conform_layout);
    messageText = findViewById(R.id.lock_pattern_msg);
    // clears the wrong pattern after a delay, unless the activity is going away
    resetHandler = new DelayedHandler(new Handler.Callback() {
      @Override public boolean handleMessage(Message message) {
        if (message.what == 1) {
          if (isFinishing() || isDestroyed()) {
            return false;
          }
          patternView.clearPattern();
        }
        return true;
      }
    });
    // The handler callback reads patternView only when message 1 fires, which is after this
    // assignment.
    patternView = findViewById(R.id.lock_pattern_view);
    patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

      @Override
      public void onPatternStart() {
        cancelReset();
      }

      @Override
      public void onPatternCleared() {
        cancelReset();
      }

      @Override
      public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // On success the activity finishes at once, so no clear is scheduled.
        if (PatternStorage.checkPattern(pattern)) {
          setResult(Activity.RESULT_OK);
          finish();
        } else {
          updateStage(ConformStage.NEED_TO_UNLOCK_WRONG);
          scheduleReset();
        }
      }

      @Override
      public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
      }
    });
    updateStage(ConformStage.NEED_TO_UNLOCK);
  }

  /**
   * Both stages re-enable input; the wrong stage also switches the view to Wrong display mode,
   * which stays until the scheduled clear.
   */
  protected void updateStage(ConformStage stage) {
    switch (stage) {
      case NEED_TO_UNLOCK:
        messageText.setText(R.string.confirm_privacy_password);
        patternView.setEnabled(true);
        patternView.enableInput();
        break;
      case NEED_TO_UNLOCK_WRONG:
        messageText.setText(R.string.lockpattern_need_to_unlock_wrong);
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        patternView.setEnabled(true);
        patternView.enableInput();
        break;
      default:
        break;
    }
  }

  /**
   * Cancelling first keeps at most one clear pending: a second wrong attempt 1 s after the first
   * restarts the full 2000 ms wait.
   */
  private void scheduleReset() {
    cancelReset();
    resetHandler.sendDelayed(1, 2000L);
  }

  private void cancelReset() {
    if (resetHandler.hasPending(1)) {
      resetHandler.cancel(1);
    }
  }

  @Override public void onBackPressed() {
    setResult(Activity.RESULT_CANCELED);
    super.onBackPressed();
  }

  /**
   * Removes a pending clear so it does not fire after the activity is destroyed.
   */
  @Override protected void onDestroy() {
    super.onDestroy();

    cancelReset();
  }

  private enum ConformStage {
    NEED_TO_UNLOCK,
    NEED_TO_UNLOCK_WRONG
  }
}
