package com.miui.org.chromium.chrome.browser.signin;

import android.content.Intent;

public interface SignInContract {

    //Update view
    interface View {
       /**
        * providerTye is the sign-in type code (2 for Facebook). The Facebook presenter passes null
        * for o.
        */
       void updateUISignInSucceed(int providerTye,Object o);
       void updateUISignOutSucceed(int providerTye);
       void updateUISignInFail(int providerTye);
    }

    //Do sign in / out
    interface Presenter {
        //Check sign-in state, retrieve a Json web token or a access token from cache, then check if it is valid
        void checkSignIn();

        //Start activity to sign in
        void performSignIn();

        //Receive sign in result from activity
        void onSignInResult(int requestCode, int resultCode, Intent data);

        //Clear
        void performSignOut();
    }

    //Listener for SDK automatically provided sign in
    interface SilentSignInListener {
        /**
         * Notified when the SDK restores a sign-in without user interaction.
         */
        void onSucceed();
        void onFail();
    }
}
