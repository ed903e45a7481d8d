/*
 * Declares one operation that maps a data string to its decrypted text form.
 */
package miui.globalbrowser.common_business.loader;

public interface Decoder {
    String decryptData(String data);
}
