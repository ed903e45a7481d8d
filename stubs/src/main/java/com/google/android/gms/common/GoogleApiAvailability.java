package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for play-services-base's GoogleApiAvailability: the sign-in stand-in is always there,
 * so services report available and there is never an error dialog to show.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * This always gives SUCCESS, where the real call checks the device's Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }
}
