/*
 * Converts a Bundle to the raw bytes of a Parcel and back, so that convertBytesToBundle can
 * rebuild what convertBundleToBytes produced. Null, empty or unreadable input gives null in either
 * direction.
 */
package miui.globalbrowser.common.util;

import android.os.Bundle;
import android.os.Parcel;

public class BundleUtil {
    public BundleUtil() {
    }

    public static byte[] convertBundleToBytes(Bundle bundle) {
        if (bundle == null) {
            return null;
        } else {
            boolean empty;

            try {
                // A RuntimeException from isEmpty is printed and turned into a null result instead
                // of being thrown to the caller.
                empty = bundle.isEmpty();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }

            byte[] bytes = null;
            if (!empty) {
                Parcel parcel = Parcel.obtain();
                bundle.writeToParcel(parcel, 0);
                bytes = parcel.marshall();
            }

            return bytes;
        }
    }

    public static Bundle convertBytesToBundle(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position after the copied bytes, so it is set back to 0
            // before readBundle reads from the start.
            parcel.setDataPosition(0);
            return parcel.readBundle();
        } else {
            return null;
        }
    }
}
