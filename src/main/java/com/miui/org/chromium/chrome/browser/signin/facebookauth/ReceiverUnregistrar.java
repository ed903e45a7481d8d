/*
 * Unregisters a BroadcastReceiver held in a field of the Facebook SDK's CustomTabMainActivity from
 * the app's LocalBroadcastManager, locating that field by type through reflection and then reading
 * it.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth;

import android.content.BroadcastReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CustomTabMainActivity;

import java.lang.reflect.Field;

import miui.globalbrowser.common.reflect.ReflectUtil;

public class ReceiverUnregistrar {

    // Looks up the activity's BroadcastReceiver field by reflection and unregisters it locally.
    public static void unregisterBroadcastReceiver(CustomTabMainActivity activity) {
        Field receiverField = null;
        try {
            // Takes the first field whose declared type is exactly BroadcastReceiver, in the order
            // ReflectUtil.getAllFields returns them; a field declared as a subclass does not
            // match.
            for (Field field : ReflectUtil.getAllFields(activity.getClass())) {
                if (field.getType() == BroadcastReceiver.class) {
                    receiverField = field;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (receiverField != null) {
            // Lets the field be read even when it is not public; exceptions during the read are
            // printed, not rethrown.
            receiverField.setAccessible(true);
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) receiverField.get(activity);
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(activity.getApplicationContext())
                            .unregisterReceiver(receiver);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
