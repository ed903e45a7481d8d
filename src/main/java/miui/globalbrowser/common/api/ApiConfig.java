/*
 * Holds one mutable, publicly writable base URL string for callers.
 */
package miui.globalbrowser.common.api;

public class ApiConfig {
    public static String baseUrl = "https://backend.example";
}
