package miui.globalbrowser.common.retrofit.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Observable<String> downloadStringWithDynamicUrlByGet(@Url String dynamicUrl);
}
