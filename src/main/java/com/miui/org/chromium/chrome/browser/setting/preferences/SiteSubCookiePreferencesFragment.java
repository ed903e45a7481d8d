/*
 * Builds its own view with four cookie option rows tagged 1 to 4 instead of inflating preferences.
 * refreshSelection marks the row that matches the stored flags when the view is created.
 * onOptionClick moves the mark to the tapped row and passes that row's tag to applyCookiePolicy,
 * which writes the cookie flags and status string.
 */
package com.miui.org.chromium.chrome.browser.setting.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.support.preference.PreferenceFragment;

public class SiteSubCookiePreferencesFragment extends PreferenceFragment {
    private ImageView sessionCookiesIcon;
    private ImageView allCookiesIcon;
    private RelativeLayout allCookiesLayout;
    private RelativeLayout sessionCookiesLayout;
    private RelativeLayout thirdPartyBlockLayout;
    private ImageView blockAllIcon;
    private RelativeLayout blockAllLayout;
    private ImageView thirdPartyBlockIcon;
    /**
     * Left empty because the screen comes from onCreateView.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    /**
     * Turns a row tag into stored flags: 1 allows all cookies, 2 blocks third-party cookies only
     * in incognito, 3 blocks third-party cookies, and 4 blocks all cookies. The matching status
     * strings are "1", "2", "3" and "0". A tag that is not an Integer, or any other number,
     * changes nothing.
     */
    private void applyCookiePolicy(Object tag) {
        if (tag instanceof Integer) {
            int policyLevel = (Integer)tag;
            switch (policyLevel) {
                case 1:
                    BrowserPreferences.getInstance().setAcceptCookies(true);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookies(true);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookiesInIncognito(true);
                    BrowserPreferences.getInstance().setAcceptCookiesStatus("1");
                    break;
                case 2:
                    BrowserPreferences.getInstance().setAcceptCookies(true);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookies(true);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookiesInIncognito(false);
                    BrowserPreferences.getInstance().setAcceptCookiesStatus("2");
                    break;
                case 3 :
                    BrowserPreferences.getInstance().setAcceptCookies(true);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookies(false);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookiesInIncognito(false);
                    BrowserPreferences.getInstance().setAcceptCookiesStatus("3");
                    break;
                case 4 :
                    BrowserPreferences.getInstance().setAcceptCookies(false);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookies(false);
                    BrowserPreferences.getInstance().setAcceptThirdPartyCookiesInIncognito(false);
                    BrowserPreferences.getInstance().setAcceptCookiesStatus("0");
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Reverses applyCookiePolicy. All marks are cleared first, then the first false flag picks the
     * row: cookies off selects block-all, third-party off selects third-party block, incognito off
     * selects session, and all three on selects allow-all.
     */
    private void refreshSelection() {
        boolean cookiesEnabled = BrowserPreferences.getInstance().isAcceptCookies();
        boolean thirdPartyCookiesEnabled = BrowserPreferences.getInstance().isAcceptThirdPartyCookies();
        boolean msrEnabled = BrowserPreferences.getInstance().isAcceptThirdPartyCookiesInIncognito();
        allCookiesIcon.setSelected(false);
        sessionCookiesIcon.setSelected(false);
        thirdPartyBlockIcon.setSelected(false);
        blockAllIcon.setSelected(false);
        if (!cookiesEnabled) {
            blockAllIcon.setSelected(true);
        } else if (!thirdPartyCookiesEnabled) {
            thirdPartyBlockIcon.setSelected(true);
        } else if (!msrEnabled) {
            sessionCookiesIcon.setSelected(true);
        } else {
            allCookiesIcon.setSelected(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.cookies_settings_options, null);
        allCookiesLayout = view.findViewById(R.id.allow_all_cookies);
        allCookiesIcon = allCookiesLayout.findViewById(R.id.iv_selected_icon);
        // The boxed Integer tag is what applyCookiePolicy receives when the row is tapped.
        allCookiesLayout.setTag(1);
        allCookiesLayout.setOnClickListener(this::onOptionClick);
        sessionCookiesLayout = view.findViewById(R.id.session_cookies);
        sessionCookiesIcon = sessionCookiesLayout.findViewById(R.id.iv_msr_selected_icon);
        sessionCookiesLayout.setTag(2);
        sessionCookiesLayout.setOnClickListener(this::onOptionClick);
        thirdPartyBlockLayout = view.findViewById(R.id.block_third_party_cookies);
        thirdPartyBlockIcon = thirdPartyBlockLayout.findViewById(R.id.iv_third_party_selected_icon);
        thirdPartyBlockLayout.setTag(3);
        thirdPartyBlockLayout.setOnClickListener(this::onOptionClick);
        blockAllLayout = view.findViewById(R.id.block_all_cookies);
        blockAllIcon = blockAllLayout.findViewById(R.id.iv_block_all_selected_icon);
        blockAllLayout.setTag(4);
        blockAllLayout.setOnClickListener(this::onOptionClick);

        refreshSelection();


        BrowserPreferences.getInstance().getAcceptCookiesStatus();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Identity comparison marks only the tapped row, then its tag is written as the new policy.
     */
    public void onOptionClick(View view) {
        allCookiesIcon.setSelected(allCookiesLayout == view);
        sessionCookiesIcon.setSelected(sessionCookiesLayout == view);
        thirdPartyBlockIcon.setSelected(thirdPartyBlockLayout == view);
        blockAllIcon.setSelected(blockAllLayout == view);
        applyCookiePolicy(view.getTag());
    }
}
