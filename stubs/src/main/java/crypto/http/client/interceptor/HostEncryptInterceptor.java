package crypto.http.client.interceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common.util.LogUtil;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Stands in for the maker's HTTP encryption library (not served), written plainly on CryptoUtil.
 * For a request to one of the configured hosts that does not carry X-MI-XFLAG (the header sent
 * when encryption is off), each query value but the excluded parameters is sent as
 * CryptoUtil.encrypt(KEY + timestamp, value), the body as CryptoUtil.encryptBody(KEY, timestamp,
 * body), and the timestamp in the X-MI-TS header. A server that encrypts its answer does so under
 * KEY + timestamp and echoes X-MI-TS; the app decrypts it (EncryptInterceptor).
 */
public class HostEncryptInterceptor implements Interceptor {
    public static final String KEY = "mint-transport";
    public static final String HEADER_TIMESTAMP = "X-MI-TS";
    public static final String HEADER_FLAG = "X-MI-XFLAG";

    private final List<String> hosts;
    private final List<String> excludedParams;
    private final boolean debug;

    private HostEncryptInterceptor(Builder builder) {
        hosts = builder.hosts;
        excludedParams = builder.excludedParams;
        debug = builder.debug;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!hosts.contains(request.url().host()) || request.header(HEADER_FLAG) != null) {
            return chain.proceed(request);
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        HttpUrl url = request.url();
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (String name : url.queryParameterNames()) {
            if (excludedParams.contains(name)) {
                continue;
            }
            urlBuilder.removeAllQueryParameters(name);
            for (String value : url.queryParameterValues(name)) {
                urlBuilder.addQueryParameter(name, CryptoUtil.encrypt(KEY + timestamp, value == null ? "" : value));
            }
        }
        Request.Builder builder = request.newBuilder().url(urlBuilder.build()).header(HEADER_TIMESTAMP, timestamp);
        RequestBody body = request.body();
        if (body != null) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            byte[] encrypted = CryptoUtil.encryptBody(KEY, timestamp, buffer.readString(StandardCharsets.UTF_8));
            // A network interceptor sees the length of the plain body already set.
            builder.method(request.method(), RequestBody.create(body.contentType(), encrypted))
                    .header("Content-Length", String.valueOf(encrypted.length));
        }
        Request encryptedRequest = builder.build();
        if (debug) {
            LogUtil.d("HostEncryptInterceptor", "encrypted " + encryptedRequest.url());
        }
        return chain.proceed(encryptedRequest);
    }

    public static class Builder {
        private List<String> hosts = new ArrayList<>();
        private List<String> excludedParams = new ArrayList<>();
        private boolean debug;

        public Builder setExcludedParams(String[] params) {
            excludedParams = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setHosts(List<String> hosts) {
            this.hosts = hosts == null ? new ArrayList<>() : new ArrayList<>(hosts);
            return this;
        }

        public HostEncryptInterceptor build() {
            return new HostEncryptInterceptor(this);
        }
    }
}
