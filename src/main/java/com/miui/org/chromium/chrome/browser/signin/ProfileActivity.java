/*
 * Shows the signed-in account's name, avatar and provider icon, offers sign-out, and holds
 * switches for syncing bookmarks and history. onCreate builds the views, then asks AccountUtils
 * for the profile, which comes back through onAccountLoaded or onAccountFailed. Each switch change
 * is stored in KvPrefs, and both flags are then uploaded through the shared UserCenterRequest. Its
 * load listener is added on create and removed on destroy, and it resets the switches from KvPrefs
 * after a successful load.
 */
package com.miui.org.chromium.chrome.browser.signin;

import com.miui.org.chromium.chrome.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.signin.facebookauth.FacebookSignInPresenter;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleSignInPresenter;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserCenterRequest;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserSyncConfig;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class ProfileActivity extends SignInBaseActivity implements AccountUtils.AccountCallback, View.OnClickListener {
    /**
     * Null until onAccountLoaded runs; while null, the profile views stay unset and sign-out does
     * nothing.
     */
    private AccountProfile accountProfile;

    /**
     * Analytics source taken from the launching intent; emptied once the impression is tracked.
     */
    private String from;

    private ImageView photoView;

    private TextView accountNameView;

    private ImageView accountTypeIconView;

    /**
     * Created once, so addListener and the removeListener call in onDestroy get the same instance.
     */
    private UserCenterRequest.LoadListener loadListener;

    public ProfileActivity() {
        this.loadListener = new SyncConfigLoadListener();
    }

    /**
     * Skips the update once the activity is finishing or destroyed, since the Facebook profile can
     * arrive after the user has left. A null avatar URI shows the default avatar; otherwise the
     * default drawable is passed for both of ImageLoader's drawable arguments.
     */
    private void updateProfileViews() {
        AccountProfile accountProfile;
        if (!isDestroyed() && !isFinishing() && (accountProfile = this.accountProfile) != null) {
            this.accountNameView.setText(accountProfile.getName());
            if (this.accountProfile.getAvatarUri() != null) {
                ImageLoader.load(this.accountProfile.getAvatarUri().toString(), this.photoView, R.drawable.account_default_avatar, R.drawable.account_default_avatar);
            } else {
                this.photoView.setImageResource(R.drawable.account_default_avatar);
            }
            this.accountTypeIconView.setImageResource(this.accountProfile.getAccountTypeIcon());
        }
    }

    /**
     * Sends imp_my_account with the source, then clears the source so a repeat call records
     * nothing.
     */
    private void trackImpression() {
        if (!TextUtils.isEmpty(this.from)) {
            Analytics.trackWithParam("imp_my_account", "from", this.from);
            this.from = "";
        }
    }

    /**
     * Uploads both current flags as 1 or 0 each time: bookmarks on and history off sends (1, 0).
     * No result listener is passed.
     */
    private void uploadSyncConfig() {
        UserCenterRequest.getInstance().saveUserCenter(new UserSyncConfig(KvPrefs.isSwitchSyncBookmark() ? 1 : 0, KvPrefs.isSwitchSyncHistory() ? 1 : 0), null);
    }

    /**
     * The views are looked up before fetchAccountProfile, because the Google path calls
     * onAccountLoaded at once and updateProfileViews writes into them.
     */
    private void initViews() {
        this.photoView = (ImageView) findViewById(R.id.account_photo);
        this.accountTypeIconView = (ImageView) findViewById(R.id.account_type_icon);
        this.accountNameView = (TextView) findViewById(R.id.account_name);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        AccountUtils.fetchAccountProfile(this, this);
        UserCenterRequest.getInstance().addListener(this.loadListener);
        initSyncSwitches();
    }

    private void initSyncSwitches() {
        KvPrefs.setSyncConfirmShowed(true);
        // Both switches start from the stored prefs, and both rows are then shown.
        bindSwitchRow(findViewById(R.id.sync_bookmark_row), R.drawable.sync_bookmark_icon, R.string.sync_bookmarks, KvPrefs.isSwitchSyncBookmark(), new BookmarkSwitchListener());
        bindSwitchRow(findViewById(R.id.sync_history_row), R.drawable.sync_history_icon, R.string.sync_history, KvPrefs.isSwitchSyncHistory(), new HistorySwitchListener());
        findViewById(R.id.sync_bookmark_row).setVisibility(View.VISIBLE);
        findViewById(R.id.sync_history_row).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccountLoaded(AccountProfile accountProfile) {
        this.accountProfile = accountProfile;
        updateProfileViews();
    }

    @Override
    public void onAccountFailed() {
        // Only shows a toast; accountProfile stays null, so the screen keeps its layout defaults
        // and sign-out stays inert.
        SafeToast.makeText(this, R.string.account_load_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        AccountProfile accountProfile;
        // Provider type 1 maps to the Google presenter and type 2 to the Facebook one, both
        // without a callback. Any other type leaves signInProvider null, so nothing is tracked and
        // the screen stays open.
        if (view.getId() == R.id.sign_out_button && (accountProfile = this.accountProfile) != null) {
            int providerType = accountProfile.getProviderType();
            SignInProvider signInProvider = providerType == 1 ? new GoogleSignInPresenter(this, null) : null;
            if (providerType == 2) {
                signInProvider = new FacebookSignInPresenter(this, null);
            }
            if (signInProvider != null) {
                Analytics.track("click_sign_out");
                signInProvider.signOut();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.profile_activity);
        setTitle(R.string.my_account);
        initViews();
        // Read after initViews and tracked right away; trackImpression is called only here.
        this.from = getIntent().getStringExtra("from");
        trackImpression();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the shared UserCenterRequest from calling into this
        // destroyed activity.
        UserCenterRequest.getInstance().removeListener(this.loadListener);
    }

    /**
     * Only the row gets a click listener, and the Switch itself has none. So setChecked calls
     * during binding or from SyncConfigLoadListener upload nothing, and only row taps reach the
     * sync listener, through SwitchRowClickListener.
     */
    private void bindSwitchRow(View view, int iconId, int titleId, boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconId);
        ((TextView) view.findViewById(android.R.id.text1)).setText(titleId);
        Switch switchR = (Switch) view.findViewById(R.id.row_switch);
        switchR.setChecked(checked);
        view.setOnClickListener(new SwitchRowClickListener(switchR, onCheckedChangeListener));
    }

    class SyncConfigLoadListener implements UserCenterRequest.LoadListener {
        SyncConfigLoadListener() {
        }

        /**
         * Takes the switch states from KvPrefs, not from the userSyncConfig argument; setChecked
         * here triggers no upload.
         */
        @Override
        public void onSuccess(UserSyncConfig userSyncConfig) {
            ((Switch) ProfileActivity.this.findViewById(R.id.sync_bookmark_row).findViewById(R.id.row_switch)).setChecked(KvPrefs.isSwitchSyncBookmark());
            ((Switch) ProfileActivity.this.findViewById(R.id.sync_history_row).findViewById(R.id.row_switch)).setChecked(KvPrefs.isSwitchSyncHistory());
        }

        /**
         * A failed load leaves both switches as they are.
         */
        @Override
        public void onFailure() {
        }
    }

    public class BookmarkSwitchListener implements CompoundButton.OnCheckedChangeListener {
        BookmarkSwitchListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
            // The new value is stored first, because uploadSyncConfig reads both flags back from
            // KvPrefs.
            KvPrefs.setSwitchSyncBookmark(z);
            ProfileActivity.this.uploadSyncConfig();
        }
    }

    public class HistorySwitchListener implements CompoundButton.OnCheckedChangeListener {
        HistorySwitchListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
            // Same order as for bookmarks: store, then upload both flags.
            KvPrefs.setSwitchSyncHistory(z);
            ProfileActivity.this.uploadSyncConfig();
        }
    }

    // Toggles the row's switch and reports the new state to the listener.
    public class SwitchRowClickListener implements View.OnClickListener {

        final Switch switchView;

        final CompoundButton.OnCheckedChangeListener checkedChangeListener;

        SwitchRowClickListener(Switch switchR, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            this.switchView = switchR;
            this.checkedChangeListener = onCheckedChangeListener;
        }

        @Override
        public void onClick(View view) {
            // The switch is updated before the listener runs, so the listener gets the new value:
            // a row showing off turns on and reports true.
            boolean z = !this.switchView.isChecked();
            this.switchView.setChecked(z);
            this.checkedChangeListener.onCheckedChanged(this.switchView, z);
        }
    }
}
