/*
 * Stores whether the user has joined the experience program, plus whether they have ever chosen.
 * setEnabled saves the choice in BrowserPreferences and marks it as made in KvPrefs. isProgramSet
 * reads that mark and returns false until setEnabled is first called. The program page URL carries
 * the current language.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class UserExperienceProgram {
	private static class SingletonHolder {
		static final UserExperienceProgram instance = new UserExperienceProgram();
	}

	public static UserExperienceProgram getInstance() {
		return SingletonHolder.instance;
	}

	public String getProgramUrl() {
		return "https://program.example/res/doc/userexperienceprogram.html?lang=" + LanguageUtil.language;
	}

	public boolean isProgramSet() {
		return KvPrefs.getBooleanValue("pref_experience_program_set", false);
	}

	public boolean isEnabled() {
		return BrowserPreferences.getInstance().isExperienceProgramEnabled();
	}

	public void setEnabled(boolean enabled) {
		BrowserPreferences.getInstance().setExperienceProgramEnabled(enabled);
		KvPrefs.putBooleanValue("pref_experience_program_set", true);
	}
}
