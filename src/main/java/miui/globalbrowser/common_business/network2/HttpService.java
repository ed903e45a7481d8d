/*
 * Retrofit interface whose methods all take a complete URL through @Url, so one service instance
 * can call any host. Retrofit builds each request from the annotations on the method.
 */
package miui.globalbrowser.common_business.network2;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface HttpService {

    @GET
    Call<String> getText(@Url String url);

    @GET
    Call<String> getWithHeaders(@Url String url, @HeaderMap Map<String, String> headers);

    @GET
    @Streaming
    Call<ResponseBody> downloadStream(@Url String url);

    /**
     * Parameters are sent as form-encoded fields, and headers are given per call.
     */
    @FormUrlEncoded
    @POST
    Call<String> postForm(@Url String url, @FieldMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * Sends fixed JSON Content-Type and Accept headers; the caller supplies the body already
     * serialised.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Call<String> postJson(@Url String url, @Body RequestBody requestBody);

}
