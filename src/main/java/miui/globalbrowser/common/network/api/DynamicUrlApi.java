/*
 * Retrofit service whose methods take an absolute URL through @Url; that URL replaces the
 * configured base URL for each call.
 */
package miui.globalbrowser.common.network.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Requests whose whole URL is given at call time; the Retrofit base URL is only a placeholder.
 */
public interface DynamicUrlApi {
    /**
     * Call<String> needs a String-producing converter on the Retrofit instance, and the whole body
     * is read into memory.
     */
    @GET
    Call<String> downloadStringWithDynamicUrlByGet(@Url String url);

    /**
     * The RequestBody is sent as given, so its content type and encoding are set by the caller.
     */
    @POST
    Call<String> downloadStringWithDynamicUrlByPost(@Url String url, @Body RequestBody body);

    /**
     * The body is streamed, not buffered: the caller reads and closes it.
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String url);
}
