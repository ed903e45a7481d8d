/*
 * Sets a new lock pattern in two passes, driven by the SetStage state machine in updateStage. A
 * first drawing of at least 4 cells is copied, and after 500 ms the screen moves to confirmation;
 * a second drawing equal to the copy reaches CHOICE_CONFIRMED, where the right button encodes the
 * copy, saves it through PatternStorage and returns RESULT_OK. A too-short or mismatched drawing
 * shows Wrong mode and is cleared after 2000 ms by the DelayedHandler. Retry discards the copy and
 * restarts from INTRODUCTION.
 */
package miui.globalbrowser.ui.lockpattern;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.ClickUtils;
import miui.globalbrowser.common.util.DelayedHandler;
import miui.globalbrowser.ui.R;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;
import miui.globalbrowser.ui.widget.lockpattern.PatternEncoder;
import miui.support.app.BaseActivity;
import miui.support.app.SupportActionBar;

public class LockPatternSetActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Current stage; it changes only inside updateStage, and the pattern and click handlers branch
   * on it.
   */
  private SetStage stage = SetStage.INTRODUCTION;

  /**
   * The first valid drawing; null until FIRST_CHOICE_VALID, and set back to null by Retry.
   */
  protected List<LockPatternView.Cell> pattern = null;
  private DelayedHandler resetHandler;

  private LockPatternView patternView;

  private TextView messageText;
  private TextView leftButton;
  private TextView rightButton;

  private View bottomLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SupportActionBar actionBar = getCompatActionBar();
    int actionBarTitle = getIntent().getIntExtra(
        "lock_pattern_action_bar_title",
        -1
    );
    if (actionBar != null && actionBarTitle != -1) {
      actionBar.setTitle(actionBarTitle);
    }
    // Message 1 clears the drawn pattern once the delay passes, unless the activity is finishing
    // or destroyed.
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
    setContentView(R.layout.lock_pattern_set_layout);

    messageText = findViewById(R.id.lock_pattern_msg);
    patternView = findViewById(R.id.lock_pattern_view);

    leftButton = findViewById(R.id.footer_left_button);
    leftButton.setOnClickListener(this);

    rightButton = findViewById(R.id.footer_right_button);
    bottomLayout = findViewById(R.id.bottom_layout);

    rightButton.setOnClickListener(this);

    patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
      @Override
      public void onPatternStart() {
        cancelReset();
        // Both buttons stay disabled while drawing; the next updateStage sets them again from the
        // stage's button states.
        showRecordingInProgress();
      }

      @Override
      public void onPatternCleared() {
        cancelReset();
      }

      @Override
      public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

      @Override
      public void onPatternDetected(List<LockPatternView.Cell> pattern) {

        // Confirmation branch: the new drawing is compared element by element with the stored copy
        // through List.equals.
        if (stage == SetStage.NEED_TO_CONFIRM || stage == SetStage.CONFIRM_WRONG) {
          if (LockPatternSetActivity.this.pattern == null) {
            throw new IllegalStateException("null chose pattern in stage 'need to confirm");
          }
          if (LockPatternSetActivity.this.pattern.equals(pattern)) {
            // Writes into the shared CONFIRM enum constant, so the label set here persists for
            // every later use of that state.
            SetStage.CHOICE_CONFIRMED.rightButtonState.textResId = R.string.lockpattern_continue_button_text;
            updateStage(SetStage.CHOICE_CONFIRMED);
          } else {
            updateStage(SetStage.CONFIRM_WRONG);
          }
        } else if (stage == SetStage.INTRODUCTION || stage == SetStage.CHOICE_TOO_SHORT) {
          // A 3-cell drawing gives CHOICE_TOO_SHORT and a 4-cell one is accepted; a too-short
          // result leaves pattern as it was.
          if (pattern.size() < 4) {
            updateStage(SetStage.CHOICE_TOO_SHORT);
          } else {
            // Stores a separate list, so later changes to the list passed in do not alter the
            // saved choice.
            LockPatternSetActivity.this.pattern = new ArrayList<>(pattern);
            updateStage(SetStage.FIRST_CHOICE_VALID);
          }
        } else {
          // FIRST_CHOICE_VALID and CHOICE_CONFIRMED disable input, so a drawing detected in them
          // is treated as an error.
          throw new IllegalStateException("Unexpected stage " + stage + "when entering the pattern .");
        }
      }

    });
    updateStage(SetStage.INTRODUCTION);
  }

  private void cancelReset() {
    if (resetHandler.hasPending(1)) {
      resetHandler.cancel(1);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cancelReset();
  }

  /**
   * Cancelling first leaves at most one pending clear, restarting the 2000 ms wait on each wrong
   * result.
   */
  private void scheduleReset() {
    cancelReset();
    resetHandler.sendDelayed(1, 2000L);
  }

  private void showRecordingInProgress() {
    messageText.setText(R.string.lockpattern_recording_inprogress);
    leftButton.setEnabled(false);
    rightButton.setEnabled(false);
  }

  /**
   * Applies a stage in order: message, left button, right button, input state, display mode,
   * stage-specific action, then footer visibility.
   */
  protected void updateStage(SetStage newStage) {
    stage = newStage;
    messageText.setText(newStage.messageResId);
    // the left button
    if (newStage.leftButtonState == LeftButtonState.GONE) {
      leftButton.setVisibility(View.GONE);
    } else {
      leftButton.setVisibility(View.VISIBLE);
      leftButton.setText(newStage.leftButtonState.textResId);
      leftButton.setEnabled(newStage.leftButtonState.enabled);
    }

    // the right button
    if (newStage.rightButtonState == RightButtonState.GONE) {
      rightButton.setVisibility(View.GONE);
    } else {
      rightButton.setVisibility(View.VISIBLE);
      rightButton.setText(newStage.rightButtonState.textResId);
      rightButton.setEnabled(newStage.rightButtonState.enabled);
    }

    // pattern-related
    if (newStage.inputEnabled) {
      patternView.enableInput();
    } else {
      patternView.disableInput();
    }
    // Display mode is reset to Correct first, so only the two error stages below show Wrong.
    patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

    switch (stage) {
      case INTRODUCTION:
      case NEED_TO_CONFIRM:
        patternView.clearPattern();
        break;
      case CHOICE_TOO_SHORT:
      case CONFIRM_WRONG:
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        scheduleReset();
        break;
      case FIRST_CHOICE_VALID:
        // move on to the confirmation stage after a short pause
        patternView.postDelayed(new Runnable() {
          @Override
          public void run() {
            updateStage(SetStage.NEED_TO_CONFIRM);
          }
        }, 500L);
        break;
      default:
        break;
    }
    // INVISIBLE rather than GONE keeps the footer's space, so the pattern view does not shift when
    // buttons appear.
    if (rightButton.getVisibility() == View.VISIBLE || leftButton.getVisibility() == View.VISIBLE) {
      bottomLayout.setVisibility(View.VISIBLE);
    } else {
      bottomLayout.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  @SensorsDataInstrumented
  public void onClick(View v) {
    SensorsDataAutoTrackHelper.trackViewOnClick(v);
    // Clicks judged too fast by ClickUtils are dropped before any stage check.
    if (ClickUtils.isFastClick()) {
      return;
    }
    if (v == leftButton) {
      // Retry appears only in NEED_TO_CONFIRM, CONFIRM_WRONG and CHOICE_CONFIRMED; a click in any
      // other state throws.
      if (stage.leftButtonState == LeftButtonState.RETRY) {
        pattern = null;
        patternView.clearPattern();
        updateStage(SetStage.INTRODUCTION);
      } else {
        throw new IllegalStateException("left footer button pressed , but stage of "
            + stage + " doesn't make sense");
      }
    } else if (v == rightButton) {
      // In CONFIRM_DISABLED this check fails and the click does nothing; only CHOICE_CONFIRMED
      // carries CONFIRM.
      if (stage.rightButtonState == RightButtonState.CONFIRM) {
        if (stage != SetStage.CHOICE_CONFIRMED) {
          throw new IllegalStateException("expected ui stage " + SetStage.CHOICE_CONFIRMED
            + " when button is " + RightButtonState.CONFIRM);
        }
        // Saves the first-pass copy, which at this stage equals the confirmed drawing.
        PatternStorage.savePattern(PatternEncoder.encode(pattern));
        setResult(Activity.RESULT_OK);
        finish();
      }
    }
  }

  /**
   * Each stage fixes the message, both footer buttons and whether drawing is allowed; updateStage
   * reads these values.
   */
  private enum SetStage {
    INTRODUCTION(
        R.string.lockpattern_recording_intro_header,
        LeftButtonState.GONE, RightButtonState.GONE, true
    ),
    CHOICE_TOO_SHORT(
      R.string.lockpattern_recording_incorrect_too_short,
      LeftButtonState.GONE, RightButtonState.GONE, true
    ),
    FIRST_CHOICE_VALID(
        R.string.lockpattern_pattern_entered_header,
      LeftButtonState.GONE, RightButtonState.GONE, false
    ),
    NEED_TO_CONFIRM(
        R.string.lockpattern_need_to_confirm,
      LeftButtonState.RETRY, RightButtonState.CONFIRM_DISABLED, true
    ),
    CONFIRM_WRONG(
        R.string.lockpattern_need_to_unlock_wrong,
      LeftButtonState.RETRY, RightButtonState.CONFIRM_DISABLED, true
    ),
    CHOICE_CONFIRMED(
        R.string.lockpattern_pattern_confirmed_header,
      LeftButtonState.RETRY, RightButtonState.CONFIRM, false
    );

    final LeftButtonState leftButtonState;
    final RightButtonState rightButtonState;
    int messageResId;

    final boolean inputEnabled;

    SetStage(int messageResId, LeftButtonState leftButtonState,
        RightButtonState rightButtonState, boolean inputEnabled) {
      this.messageResId = messageResId;
      this.leftButtonState = leftButtonState;
      this.rightButtonState = rightButtonState;
      this.inputEnabled = inputEnabled;
    }
  }

  /**
   * GONE's -1 never reaches setText, because updateStage hides the button instead.
   */
  private enum RightButtonState {
    CONFIRM(R.string.lockpattern_continue_button_text, true),
    CONFIRM_DISABLED(R.string.lockpattern_continue_button_text, false),
    GONE(-1, false);


    /**
     * Not final, so an assignment to a constant's label is seen by all later users of that
     * constant.
     */
    int textResId;
    final boolean enabled;

    RightButtonState(int textResId, boolean enabled) {
      this.textResId = textResId;
      this.enabled = enabled;
    }
  }

  /**
   * As with the right button, GONE's -1 is never used as text because the button is hidden.
   */
  private enum LeftButtonState {
    RETRY(R.string.lockpattern_retry_button_text, true),
    GONE(-1, false);

    final int textResId;
    final boolean enabled;

    LeftButtonState(int textId, boolean enabled) {
      this.textResId = textId;
      this.enabled = enabled;
    }
  }
}
