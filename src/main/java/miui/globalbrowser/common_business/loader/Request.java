/*
 * Declares one operation that requests a URI and emits its typed result as an Observable.
 */
package miui.globalbrowser.common_business.loader;

import io.reactivex.Observable;

public interface Request<T> {

    Observable<T> performRequest(String uri);
}
