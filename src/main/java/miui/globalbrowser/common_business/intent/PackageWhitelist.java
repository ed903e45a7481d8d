/*
 * Eagerly created singleton holding two lists. getWhitelist picks one by the isGoogle flag and
 * returns the list object itself, so entries one caller adds are seen by every later caller asking
 * with the same flag.
 */
package miui.globalbrowser.common_business.intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Package names that AppUtils.isPackageInstalled treats as installed without asking
 * PackageManager, one list for Google builds and one for the others. Both start empty, so every
 * name is looked up on the device.
 */
public class PackageWhitelist {
    private static final PackageWhitelist sInstance = new PackageWhitelist();

    private final List<String> mGoogleWhitelist = new ArrayList<>();
    private final List<String> mWhitelist = new ArrayList<>();

    private PackageWhitelist() {
    }

    public static PackageWhitelist getInstance() {
        return sInstance;
    }

    public List<String> getWhitelist(boolean isGoogle) {
        return isGoogle ? mGoogleWhitelist : mWhitelist;
    }
}
