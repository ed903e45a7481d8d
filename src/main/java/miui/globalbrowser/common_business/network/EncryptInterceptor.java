/*
 * Acts on the response after the network call. When it carries the timestamp header, the whole
 * body is read as text, decrypted with CryptoUtil and put back under the same content type.
 */
package miui.globalbrowser.common_business.network;

import java.io.IOException;

import crypto.http.client.interceptor.HostEncryptInterceptor;
import miui.globalbrowser.common.util.CryptoUtil;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's side of the transport encryption: a response that the server encrypted (it echoes the
 * request's X-MI-TS header) is decrypted under HostEncryptInterceptor.KEY + timestamp. It runs as
 * an app interceptor, so it reads the body after OkHttp has undone any gzip. A body that does not
 * decrypt is passed on as it came.
 */
public class EncryptInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String timestamp = response.header(HostEncryptInterceptor.HEADER_TIMESTAMP);
        ResponseBody body = response.body();
        // Without the header the response is returned untouched, with its body unread.
        if (timestamp == null || body == null) {
            return response;
        }
        // string() reads the whole body into memory and closes it, so a new body has to be built
        // below.
        String content = body.string();
        String plain = CryptoUtil.decrypt(HostEncryptInterceptor.KEY + timestamp, content);
        // Once the header is removed, code receiving this response no longer sees the timestamp.
        return response.newBuilder()
                .removeHeader(HostEncryptInterceptor.HEADER_TIMESTAMP)
                .body(ResponseBody.create(body.contentType(), plain != null ? plain : content))
                .build();
    }
}
