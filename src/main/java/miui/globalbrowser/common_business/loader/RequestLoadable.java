/*
 * Turns a built ApiRequest into a stream of loaded results.
 */
package miui.globalbrowser.common_business.loader;

import io.reactivex.Observable;

import miui.globalbrowser.common_business.network.ApiRequest;

public interface RequestLoadable<T> {
   Observable<T> loadRequest(ApiRequest request);
}
