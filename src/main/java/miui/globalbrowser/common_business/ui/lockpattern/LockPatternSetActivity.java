/*
 * Sets a new lock pattern in two rounds. The user draws at least four cells, draws the same
 * pattern again, then presses the right footer button to save it through
 * LockPatternUtils.setStoredPattern and finish with RESULT_OK. Each SetupStage holds a header
 * text, the states of the two footer buttons and whether drawing is allowed; updateStage applies
 * these and runs side effects per stage. The flow goes INTRODUCTION or CHOICE_TOO_SHORT, then
 * FIRST_CHOICE_VALID, then NEED_TO_CONFIRM after 500 ms, then CONFIRM_WRONG or CHOICE_CONFIRMED;
 * Retry returns to INTRODUCTION. As in the confirm screen, message 1 on the DelayedHandler clears
 * a wrong drawing after two seconds.
 */
package miui.globalbrowser.common_business.ui.lockpattern;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.FastClickUtils;
import miui.globalbrowser.common.util.DelayedHandler;
import miui.globalbrowser.common_business.ui.BaseActivity;
import miui.globalbrowser.ui.R;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;
import miui.globalbrowser.ui.widget.lockpattern.PatternStringUtils;

public class LockPatternSetActivity extends BaseActivity implements View.OnClickListener {
  private LockPatternView patternView;
  private TextView messageView;
  private TextView footerLeftButton;
  private TextView footerRightButton;
  /**
   * The current stage. The pattern listener and onClick read it to decide what a drawing or a
   * button press means, so it must be changed only through updateStage.
   */
  private SetupStage stage = SetupStage.INTRODUCTION;
  private DelayedHandler delayedHandler;
  private View bottomLayout;
  /**
   * The first valid drawing, kept until the confirm round ends or Retry sets it back to null.
   */
  protected List<LockPatternView.Cell> firstChoice = null;

  /**
   * GONE carries -1 as its text resource; updateStage hides the button instead of calling setText,
   * so -1 is never used. textRes is not final and can be reassigned at runtime.
   */
  private enum ConfirmButtonState {
    CONFIRM(R.string.lockpattern_continue_button_text, true),
    CONFIRM_DISABLED(R.string.lockpattern_continue_button_text, false),
    GONE(-1, false);

    final boolean enabled;
    int textRes;

    ConfirmButtonState(int textId, boolean enabled) {
      this.textRes = textId;
      this.enabled = enabled;
    }
  }

  private enum FooterButtonState {
    RETRY(R.string.lockpattern_retry_button_text, true),
    GONE(-1, false);

    final int textRes;
    final boolean enabled;

    FooterButtonState(int textId, boolean enabled) {
      this.textRes = textId;
      this.enabled = enabled;
    }
  }

  /**
   * showsPattern decides whether the pattern view accepts input in that stage.
   */
  private enum SetupStage {
    INTRODUCTION(R.string.lockpattern_recording_intro_header,
        FooterButtonState.GONE, ConfirmButtonState.GONE, true),
    CHOICE_TOO_SHORT(R.string.lockpattern_recording_incorrect_too_short,
        FooterButtonState.GONE, ConfirmButtonState.GONE, true),
    /**
     * Input is off during this short stage, so nothing drawn in the 500 ms before NEED_TO_CONFIRM
     * is taken.
     */
    FIRST_CHOICE_VALID(R.string.lockpattern_pattern_entered_header,
        FooterButtonState.GONE, ConfirmButtonState.GONE, false),
    NEED_TO_CONFIRM(R.string.lockpattern_need_to_confirm,
        FooterButtonState.RETRY, ConfirmButtonState.CONFIRM_DISABLED, true),
    CONFIRM_WRONG(R.string.lockpattern_need_to_unlock_wrong,
        FooterButtonState.RETRY, ConfirmButtonState.CONFIRM_DISABLED, true),
    CHOICE_CONFIRMED(R.string.lockpattern_pattern_confirmed_header,
        FooterButtonState.RETRY, ConfirmButtonState.CONFIRM, false);

    int headerRes;
    final FooterButtonState leftButton;
    final ConfirmButtonState rightButton;
    final boolean showsPattern;

    SetupStage(int headerMessage,
               FooterButtonState leftButtonState, ConfirmButtonState rightButtonState,
               boolean patternEnabled) {
      headerRes = headerMessage;
      leftButton = leftButtonState;
      rightButton = rightButtonState;
      showsPattern = patternEnabled;
    }
  }

  private void cancelPendingReset() {
    if (delayedHandler.hasMessages(1)) {
      delayedHandler.removeMessages(1);
    }
  }

  /**
   * Runs when a drawing starts and disables both footer buttons. The next updateStage call sets
   * them again from the stage values.
   */
  private void showRecordingInProgress() {
    messageView.setText(R.string.lockpattern_recording_inprogress);
    footerLeftButton.setEnabled(false);
    footerRightButton.setEnabled(false);
  }

  // clears the drawn pattern after two seconds
  private void scheduleReset() {
    cancelPendingReset();
    delayedHandler.sendEmptyMessageDelayed(1, 2000);
  }

  /**
   * Applies a stage in a fixed order: store the stage, set the header, set the buttons, set input,
   * reset the display mode, run the stage's own actions, then show or hide the bottom bar.
   */
  protected void updateStage(SetupStage stage) {
    this.stage = stage;
    messageView.setText(stage.headerRes);
    // A GONE button is hidden without setText, so its -1 text resource is never used.
    if (stage.leftButton == FooterButtonState.GONE) {
      footerLeftButton.setVisibility(View.GONE);
    } else {
      footerLeftButton.setVisibility(View.VISIBLE);
      footerLeftButton.setText(stage.leftButton.textRes);
      footerLeftButton.setEnabled(stage.leftButton.enabled);
    }

    if (stage.rightButton == ConfirmButtonState.GONE) {
      footerRightButton.setVisibility(View.GONE);
    } else {
      footerRightButton.setVisibility(View.VISIBLE);
      footerRightButton.setText(stage.rightButton.textRes);
      footerRightButton.setEnabled(stage.rightButton.enabled);
    }

    if (stage.showsPattern) {
      patternView.enableInput();
    } else {
      patternView.disableInput();
    }

    // The mode is reset to Correct for every stage; the wrong-pattern stages below switch it back
    // to Wrong.
    patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

    switch (this.stage) {
      case INTRODUCTION:
      case NEED_TO_CONFIRM:
        // Clearing here removes the previous round's drawing when a new round begins.
        patternView.clearPattern();
        break;
      case CHOICE_TOO_SHORT:
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        scheduleReset();
        break;
      case CONFIRM_WRONG:
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        scheduleReset();
        break;
      case FIRST_CHOICE_VALID:
        // The delay keeps the accepted first drawing on screen for half a second before the
        // confirm round clears it.
        patternView.postDelayed(new Runnable() {
          @Override
          public void run() {
            updateStage(SetupStage.NEED_TO_CONFIRM);
          }
        }, 500);
        break;
    }

    // When both buttons are hidden, the bottom layout is made INVISIBLE rather than GONE, so it
    // keeps its space in the layout.
    if (footerRightButton.getVisibility() == View.VISIBLE ||
        footerLeftButton.getVisibility() == View.VISIBLE) {
      bottomLayout.setVisibility(View.VISIBLE);
    } else {
      bottomLayout.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onClick(View view) {
    // Repeated taps within the FastClickUtils window are dropped.
    if (FastClickUtils.isFastClick()) {
      return;
    }
    if (view == footerLeftButton) {
      // Retry discards the first drawing and starts over. Only stages with a RETRY left button
      // show it, so the else branch is not reached in the normal flow.
      if (stage.leftButton == FooterButtonState.RETRY) {
        firstChoice = null;
        patternView.clearPattern();
        updateStage(SetupStage.INTRODUCTION);
      } else {
        throw new IllegalStateException("left footer button pressed , but stage of " +
            stage + " doesn't make sense");
      }
    } else if (view == footerRightButton) {
      // Only CHOICE_CONFIRMED has an enabled CONFIRM button. In NEED_TO_CONFIRM and CONFIRM_WRONG
      // the right button is disabled, and taps on it do nothing.
      if (stage.rightButton == ConfirmButtonState.CONFIRM) {
        if (stage == SetupStage.CHOICE_CONFIRMED) {
          // The first choice is turned into its string form and replaces any stored pattern.
          LockPatternUtils.setStoredPattern(PatternStringUtils.patternToString(firstChoice));
          setResult(RESULT_OK);
          finish();
        } else {
          throw new IllegalStateException("expected ui stage " + SetupStage.CHOICE_CONFIRMED +
              " when button is " + ConfirmButtonState.CONFIRM);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    miui.support.app.SupportActionBar actionBar = getCompatActionBar();
    Intent intent = getIntent();
    int titleResId = intent.getIntExtra("lock_pattern_action_bar_title", -1);
    if ((actionBar != null) && (titleResId != -1)) {
      actionBar.setTitle(titleResId);
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lock_pattern_bg)));
      TextView mTextView =
          (TextView) findViewById(R.id.miui_support__action_bar_title);
      mTextView.setTextColor(getResources().getColor(R.color.action_title_color));
    }
    delayedHandler = new DelayedHandler(
        new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
              if (isFinishing() || isDestroyed()) {
                return false;
              }
              patternView.clearPattern();
            }
            return true;
          }
        });
    setContentView(R.layout.lock_pattern_set_layout);
    messageView = findViewById(R.id.lock_pattern_msg);
    patternView = findViewById(R.id.lock_pattern_view);
    footerLeftButton = findViewById(R.id.footer_left_button);
    footerLeftButton.setOnClickListener(this);
    footerRightButton = findViewById(R.id.footer_right_button);
    bottomLayout = findViewById(R.id.bottom_layout);
    footerRightButton.setOnClickListener(this);
    patternView.setOnPatternListener(
        new LockPatternView.OnPatternListener() {
          @Override
          public void onPatternCleared() {
            cancelPendingReset();
          }

          @Override
          public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // In a confirm stage, List.equals compares the two drawings cell by cell in order, so
            // the same cells drawn in a different order count as a mismatch.
            if (stage == SetupStage.NEED_TO_CONFIRM || stage == SetupStage.CONFIRM_WRONG) {
              if (firstChoice == null) {
                throw new IllegalStateException("null chose pattern in stage 'need to confirm");
              }
              if (firstChoice.equals(pattern)) {
                // This writes the textRes of the shared CONFIRM enum constant, which affects every
                // stage and activity instance that uses it. The value assigned is the same one
                // given in its declaration.
                SetupStage.CHOICE_CONFIRMED.rightButton.textRes = R.string.lockpattern_continue_button_text;
                updateStage(SetupStage.CHOICE_CONFIRMED);
              } else {
                updateStage(SetupStage.CONFIRM_WRONG);
              }
            } else if (stage == SetupStage.INTRODUCTION || stage == SetupStage.CHOICE_TOO_SHORT) {
              // Fewer than four cells is rejected. Example: a three-cell drawing moves to
              // CHOICE_TOO_SHORT, is shown as wrong, and is cleared after two seconds, with no
              // first choice kept.
              if (pattern.size() < 4) {
                updateStage(SetupStage.CHOICE_TOO_SHORT);
              } else {
                // The list is copied, so changes made later to the listener's list do not alter
                // the saved first choice.
                firstChoice = new ArrayList<>(pattern);
                updateStage(SetupStage.FIRST_CHOICE_VALID);
              }
            } else {
              // FIRST_CHOICE_VALID and CHOICE_CONFIRMED turn input off, so a finished drawing is
              // not expected in those stages.
              throw new IllegalStateException("Unexpected stage " + stage + "when " +
                  "entering the pattern .");
            }
          }

          @Override
          public void onPatternStart() {
            cancelPendingReset();
            showRecordingInProgress();
          }

          @Override
          public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
          }
        });
    // The starting stage is applied only after all views and listeners are set up, because
    // updateStage uses them all.
    updateStage(SetupStage.INTRODUCTION);
    ActivityUtils.setStatusBarColor(getWindow(),
        AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? Color.BLACK : Color.WHITE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes a pending reset, so the handler does not clear the pattern view after the activity
    // is destroyed.
    cancelPendingReset();
  }
}
