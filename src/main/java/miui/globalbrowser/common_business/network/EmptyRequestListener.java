/*
 * A RequestListener with nothing to implement, usable wherever a listener value is needed.
 */
package miui.globalbrowser.common_business.network;

public class EmptyRequestListener implements ApiRequest.RequestListener {
}
