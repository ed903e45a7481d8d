/*
 * Retrofit endpoints that fetch a response body as a String from a per-call URL, by GET or by POST
 * with a body.
 */
package miui.globalbrowser.common.retrofit.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Observable<String> downloadStringWithDynamicUrlByGet(@Url String dynamicUrl);

    @POST
    Observable<String> downloadStringWithDynamicUrlByPost(@Url String dynamicUrl, @Body RequestBody body);
}
