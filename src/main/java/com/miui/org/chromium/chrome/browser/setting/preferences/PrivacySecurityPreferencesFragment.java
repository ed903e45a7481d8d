/*
 * Builds the privacy and security settings screen from an XML resource in onCreate, hides some
 * entries, and registers itself as the listener for the rest. onPreferenceChange routes each
 * change by key: turning some toggles off opens a confirm dialog that re-checks the box unless the
 * user presses OK. Turning privacy authorization off opens a revoke dialog whose confirm button
 * stays disabled during a 10-second countdown run by RevokeCountDownTimer. The dialog callbacks,
 * the timer and onPause share revokeDialog, revokeButton, countDownTimer and the revoking flag.
 * The cookies entry opens a sub-screen, and its summary is rebuilt from stored flags in onResume.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.preferences.ConfirmPreference;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.privacy.ResultCounter;
import com.miui.org.chromium.chrome.browser.privacy.UserExperienceProgram;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;

import java.lang.ref.WeakReference;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.identity.provider.AnalyticsIdentity;
import miui.globalbrowser.common_business.intent.LocationEvents;
import miui.globalbrowser.ui.util.DialogUtils;
import miui.support.app.AlertDialogHelper;
import miui.support.preference.PreferenceFragment;

public class PrivacySecurityPreferencesFragment extends PreferenceFragment implements
Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {

    /**
     * Kept so onCreate can attach this fragment as its change listener.
     */
    private CheckBoxPreference authorizationPreference;
    /**
     * Set true once a revoke request has been sent, and reset to false each time a revoke dialog
     * is shown; the dismiss listener re-checks the authorization box only while it is false.
     */
    boolean revoking;
    /**
     * Current revoke dialog, cleared in onPause.
     */
    private AlertDialogHelper revokeDialog;
    private CountDownTimer countDownTimer;
    /**
     * Positive button of the revoke dialog; RevokeCountDownTimer updates it, and a null value
     * makes its callbacks return early.
     */
    private Button revokeButton;
    /**
     * Message resource chosen in onPreferenceChange and passed to showLocationDialog as the dialog
     * text.
     */
    private int summaryResId;
    private Dialog locationDialog;
    /**
     * Set by the OK button of the confirm dialog and read by its dismiss listener to decide
     * whether the box goes back to checked.
     */
    private boolean locationAgreed;
    /**
     * Its summary is the identity hint string, a newline, then the current AnalyticsIdentity
     * value.
     */
    ConfirmPreference resetIdPreference;
    private Preference cookiesPreference;

    /**
     * Builds an explicit intent for BrowserSettingsActivity that carries the fragment class name,
     * the title and the preference key as string extras; onPreferenceClick uses it to open
     * sub-screens.
     */
    private Intent createSettingsIntent(Context context, String fragment, String title, String key) {
        Intent intent = new Intent(context, BrowserSettingsActivity.class);
        intent.putExtra("browser_preference_show_fragment", fragment);
        intent.putExtra("browser_preference_show_fragment_title", title);
        intent.putExtra("browser_preference_show_fragment_key", key);

        return intent;
    }

    /**
     * Chooses the cookies summary from three stored flags, and the first false flag in the order
     * cookies, third-party, incognito decides. For example, cookies on with third-party off gives
     * the third_party summary whatever the incognito flag is.
     */
    private void updateSummary() {
        boolean cookiesEnabled = BrowserPreferences.getInstance().isAcceptCookies();
        boolean thirdPartyCookiesEnabled = BrowserPreferences.getInstance().isAcceptThirdPartyCookies();
        boolean msrEnabled = BrowserPreferences.getInstance().isAcceptThirdPartyCookiesInIncognito();
        if (!cookiesEnabled) {
            cookiesPreference.setSummary(R.string.cookie_settings_cookies_summary_disable);
        } else if (!thirdPartyCookiesEnabled) {
            cookiesPreference.setSummary(R.string.cookie_settings_cookies_summary_third_party);
        } else if (!msrEnabled) {
            cookiesPreference.setSummary(R.string.cookie_settings_cookies_summary_msr);
        } else {
            cookiesPreference.setSummary(R.string.cookie_settings_cookies_summary_msr);
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a running timer does not keep a closed
     * fragment reachable. Both callbacks stop early when the fragment is gone, its activity is
     * finishing or destroyed, or onPause has cleared revokeButton.
     */
    private static class RevokeCountDownTimer extends CountDownTimer {
        private WeakReference<PrivacySecurityPreferencesFragment> fragmentRef;

        private RevokeCountDownTimer(PrivacySecurityPreferencesFragment fragment, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onFinish() {
            PrivacySecurityPreferencesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            Resources resources = activity.getResources();
            if (resources == null || fragment.revokeButton == null) {
                return;
            }

            // Countdown over: the button takes clicks again and returns to its normal colour and
            // plain confirm label.
            fragment.revokeButton.setClickable(true);
            fragment.revokeButton.setTextColor(resources.getColor(R.color.revoke_confirm_button_normal_color));
            fragment.revokeButton.setText(resources.getString(R.string.revoke_dlg_confirm_text));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            PrivacySecurityPreferencesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            Resources resources = activity.getResources();
            if (resources == null || fragment.revokeButton == null) {
                return;
            }

            // While counting, the button is shown in the disabled colour with the seconds left.
            // The integer division rounds down, so 9400 ms shows as 9.
            fragment.revokeButton.setTextColor(resources.getColor(R.color.revoke_confirm_button_disable_color));

            fragment.revokeButton.setText(resources.getString(R.string.revoke_dlg_confirm_text_count_down,
                    millisUntilFinished / 1000));
        }
    }

    /**
     * The root of the location_dialog layout must be a TextView, or the cast throws.
     */
    private View createMessageView(int resId) {
        Context context = getActivity();
        TextView messageTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.location_dialog, null);
        messageTextView.setText(context.getText(resId));
        return messageTextView;
    }

    /**
     * Returns at once for a change to true, so only unchecking leads to the dialog. The dialog is
     * not cancelable, so only its buttons or onPause close it.
     */
    private void showRevokeDialog(Object newValue, final Context context, final Preference preference) {
        if ((Boolean) newValue) {
            return;
        }

        String title = context.getResources().getString(R.string.revoke_dlg_title);
        final AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(context);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(R.string.revoke_dlg_content);

        builder.setPositiveButton(R.string.revoke_dlg_confirm_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Without a network a toast is shown and the dialog stays open, because this
                    // return skips dismiss.
                    if (!NetworkUtil.hasNetwork(context)) {
                        SafeToast.makeText(context, R.string.revoke_no_network, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // onStarted shows a blocking progress dialog and onResult dismisses it. On
                    // success the app's user data is cleared after 1000 ms, which gives the toast
                    // time to appear before the app is reset. On failure the authorization is
                    // stored as true again and the box is re-checked.
                    ResultCounter resultCounter = new ResultCounter() {
                        private ProgressDialog progressDialog;

                        @Override
                        public void onResult(boolean success) {
                            super.onResult(success);
                            // The loading dialog shown in onStarted is dismissed here, whatever
                            // the outcome.
                            DialogUtils.dismiss(progressDialog);

                            if (success) {
                                SafeToast.makeText(context, R.string.revoke_successed_clear_later, Toast.LENGTH_SHORT).show();
                                ThreadUtils.postDelayed(() -> {
                                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                    if (manager != null) {
                                        manager.clearApplicationUserData();
                                    }

                                }, 1000);
                            } else {
                                SafeToast.makeText(context, R.string.revoke_failed, Toast.LENGTH_SHORT).show();
                                BrowserPreferences.getInstance().setPrivacyAuthorization(true);
                                ((CheckBoxPreference) preference).setChecked(true);
                            }
                        }

                        @Override
                        public void onStarted() {
                            super.onStarted();

                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(AppInfo.getAppContext().getResources()
                                    .getString(R.string.progressing_dialog_text));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    };
                    PrivacyManager.getInstance().revoke(resultCounter);
                    // Set before dismiss so the dismiss listener does not re-check the box while
                    // the revoke request is running.
                    revoking = true;

                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        // Cancel closes the dialog and stops the countdown. Because revoking is still false, the
        // dismiss listener then restores the checked state.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
        revokeDialog = builder.create();
        // The change listener has already let the box become unchecked, so any close other than a
        // sent revoke puts it back to checked.
        revokeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                if (!revoking) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
            }
        });
        revokeDialog.show();

        // getButton only returns the button after show(), so this must follow show().
        revokeButton = revokeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The confirm button is inert until RevokeCountDownTimer.onFinish makes it clickable
        // again.
        revokeButton.setClickable(false);
        revoking = false;

        // 实现倒计时：如果10秒内暂停，对话框消失，所以闭包引用对话框不会有问题
        countDownTimer = new RevokeCountDownTimer(this, 10000, 1000).start();
    }

    /**
     * Used for several keys besides location. A change to true returns true with no dialog.
     * Otherwise it still returns true so the box unchecks at once, then shows a confirm dialog
     * whose dismiss listener re-checks the box unless OK was pressed.
     */
    public boolean showLocationDialog(Object newValue, int generalSummaryResId, final Preference preference) {
        if ((Boolean) newValue) {
            return true;
        }
        AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(getActivity());
        builder.setView(createMessageView(generalSummaryResId));
        builder.setPositiveButton(R.string.dialog_ok_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this sets the flag, so Cancel and any other way of closing leave it false.
                locationAgreed = true;
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        locationDialog = builder.create();
        locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                if (!locationAgreed) {
                    ((CheckBoxPreference) preference).setChecked(true);
                } else {
                    // After agreement the dismiss logs a location_close event, whichever key
                    // opened the dialog.
                    LocationEvents.track(getActivity(), "location_close");
                }
            }
        });

        // Reset before each show so an earlier agreement does not carry over into this dialog.
        locationAgreed = false;
        locationDialog.show();
        return true;
    }

    /**
     * Returning false rejects the new value. Five keys pick a message and fall through to
     * showLocationDialog, while the remaining known keys return early with their own handling.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Without an attached activity no dialog can be built, so the change is refused.
        if (getActivity() == null) {
            return false;
        }

        String key = preference.getKey();
        if (key.equals("save_formdata")) {
            summaryResId = R.string.autofill_enable_title;
        } else if (key.equals("accept_cookies")) {
            summaryResId = R.string.cookie_settings_cookies_title;
        } else if (key.equals("enable_geolocation")) {
            final boolean currentFeatureEnabled = BrowserPreferences.getInstance().isGeolocationEnabled();
            final Boolean featureEnalbed = (Boolean)newValue;
            // The location_open event is logged only for a change from off to on.
            if (!currentFeatureEnabled && featureEnalbed) {
                LocationEvents.track(getActivity(), "location_open");
            }
            summaryResId = R.string.permission_enable_title;
        } else if (key.equals("show_security_warnings")) {
            summaryResId = R.string.security_settings_messages;
        } else if (key.equals("check_security_url")) {
            summaryResId = R.string.security_settings_checkurl;
        } else if (key.equals("recommendation_app_quicklink")) {
            // The value is applied by hand to the box and both stored settings, and false is
            // returned so the preference framework does not store it a second time.
            Boolean newValueInstanceStr = (Boolean) newValue;
            ((CheckBoxPreference)preference).setChecked(newValueInstanceStr);
            BrowserPreferences.getInstance().setRecommendationAppLayout(newValueInstanceStr);
            BrowserPreferences.getInstance().setRecommendationQuicklink(newValueInstanceStr);
            return false;
        } else if (TextUtils.equals("privacy_authorization", key)) {
            // Returns true so the box unchecks at once, and the revoke dialog decides whether it
            // is checked again.
            if (!((Boolean) newValue).booleanValue()) {
                showRevokeDialog(newValue, getActivity(), preference);
            }
            return true;
        } else if (TextUtils.equals("pref_improve_performance", key)) {
            UserExperienceProgram.getInstance().setEnabled(((Boolean) newValue).booleanValue());
            return true;
        } else {
            // Keys not listed are refused.
            return false;
        }

        return showLocationDialog(newValue, summaryResId, preference);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Only preferences with a fragment attribute open a sub-screen; the others report the
        // click as not handled.
        String fragmentName = preference.getFragment();
        if (TextUtils.isEmpty(fragmentName)) {
            return false;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(createSettingsIntent(activity, fragmentName, preference.getTitle().toString(),
                    preference.getKey()));
        }
        // The click counts as handled even when no activity was attached to start the screen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.privacy_security_preferences);

        // For this entry and the next one the listener is set and then the entry is taken off the
        // screen.
        Preference checkSecurityUrl = findPreference("check_security_url");
        checkSecurityUrl.setOnPreferenceChangeListener(this);
        getPreferenceScreen().removePreference(checkSecurityUrl);

        Preference setLocation = findPreference("enable_geolocation");
        setLocation.setOnPreferenceChangeListener(this);
        getPreferenceScreen().removePreference(setLocation);

        Preference formDataPref = findPreference("save_formdata");
        // On Android O (API 26) and later, formDataPref is also removed from the screen. The change
        // listener is set on all versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getPreferenceScreen().removePreference(formDataPref);
        }
        formDataPref.setOnPreferenceChangeListener(this);

        Preference popupWarningsPref = findPreference("show_security_warnings");
        popupWarningsPref.setOnPreferenceChangeListener(this);

        Preference recommendationQuickLinkPref = findPreference("recommendation_app_quicklink");
        getPreferenceScreen().removePreference(recommendationQuickLinkPref);

        authorizationPreference = (CheckBoxPreference) findPreference("privacy_authorization");
        authorizationPreference.setOnPreferenceChangeListener(this);

        Preference improvePerformance = findPreference("pref_improve_performance");
        // Both the default and the checked state come from UserExperienceProgram, so the box shows
        // the program's live state rather than only the stored value.
        improvePerformance.setDefaultValue(UserExperienceProgram.getInstance().isEnabled());
        ((CheckBoxPreference) improvePerformance).setChecked(UserExperienceProgram.getInstance().isEnabled());
        improvePerformance.setOnPreferenceChangeListener(this);

        resetIdPreference = (ConfirmPreference) findPreference("privacy_reset_id");
        resetIdPreference.setSummary(getResources().getString(R.string.privacy_identity_id_hint) + "\n" + AnalyticsIdentity.INSTANCE.get());
        resetIdPreference.setDialogMessage(getResources().getString(R.string.identity_id_message));
        // On confirm, sendApproval runs behind a progress dialog. On success the summary is
        // rebuilt with the new id and approval is resubmitted; on failure a network-error toast is
        // shown. The analytics event is logged for both confirm and cancel.
        resetIdPreference.setListener((pref, newValue) -> {
            if (newValue) {
                ResultCounter resultCounter = new ResultCounter() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onResult(boolean success) {
                        DialogUtils.dismiss(progressDialog);

                        if (success) {
                            resetIdPreference.setSummary(getResources().getString(R.string.privacy_identity_id_hint) + "\n" + AnalyticsIdentity.INSTANCE.get());
                            PrivacyManager.getInstance().resubmitIfApproved();
                        } else {
                            SafeToast.makeText(getActivity(), R.string.error_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStarted() {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(null);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                };
                PrivacyManager.getInstance().sendApproval(resultCounter);
            }

            Analytics.trackWithParam("click_resetid_agree", "action", newValue ? "yes" : "cancel");
        });

        // The cookies entry works only through clicks; its summary is set in onResume.
        cookiesPreference = findPreference("pref_site_setting_cookies");
        cookiesPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Drops the revoke dialog and its button reference and cancels the timer. Any timer callback
     * still running then finds revokeButton null and returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (revokeDialog != null) {
            DialogUtils.dismiss(revokeDialog);
            revokeDialog.setOnDismissListener(null);
            revokeDialog = null;
            revokeButton = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        updateSummary();
    }
}
