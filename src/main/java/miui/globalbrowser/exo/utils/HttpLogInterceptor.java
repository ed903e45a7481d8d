/*
 * Wraps OkHttp's HttpLoggingInterceptor so that HTTP traffic is written to the Android log under a
 * tag. Full bodies are logged only when the app config is in debug mode or the tag is loggable at
 * VERBOSE. The constructor fixes the tag and the line-splitting logger once. intercept re-reads
 * the level on every request, so a change of debug mode applies to the next request without
 * rebuilding the client.
 */
package miui.globalbrowser.exo.utils;

import android.util.Log;

import java.io.IOException;

import miui.globalbrowser.exo.base.config.ExoPlayerConfig;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogInterceptor implements Interceptor {
    private final String TAG;
    private final HttpLoggingInterceptor mHttpLoggingInterceptor;

    public HttpLogInterceptor() {
        this("XMOKHttpHelper");
    }

    public HttpLogInterceptor(String tag) {
        // The logger below splits a message on newlines (char 10). Each line goes out in pieces of
        // at most 400 chars at VERBOSE. For example, a 900-char line logs as 400, 400 and 100.
        this.TAG = tag;
        this.mHttpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            public void log(String message) {
                int i = 0;
                for(int length = message.length(); i < length; ++i) {
                    int newline = message.indexOf(10, i);
                    // A line with no further newline runs to the end of the message. After the
                    // inner loop, i rests on the newline, and the outer ++i then steps past it.
                    newline = newline == -1?length:newline;

                    int end;
                    do {
                        end = Math.min(newline, i + 400);
                        Log.println(Log.VERBOSE, HttpLogInterceptor.this.TAG, message.substring(i, end));
                        i = end;
                    } while(end < newline);
                }

            }
        });
    }

    public Response intercept(Chain chain) throws IOException {
        // The level is recomputed on each call. At NONE the wrapped interceptor just proceeds with
        // the chain, and at BODY it logs headers and bodies through the logger above.
        this.mHttpLoggingInterceptor.setLevel(!ExoPlayerConfig.getInstance().isDebug() && !Log.isLoggable(this.TAG, Log.VERBOSE)?HttpLoggingInterceptor.Level.NONE:HttpLoggingInterceptor.Level.BODY);
        return this.mHttpLoggingInterceptor.intercept(chain);
    }
}
