/*
 * Converts any Throwable from a network request into a ResponseThrowable carrying an error code
 * and a short message, so callers deal with one error type. The checks run in order and the first
 * matching type wins; anything left over becomes UNKNOWN.
 */
package miui.globalbrowser.common.retrofit;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import javax.net.ssl.SSLHandshakeException;

import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.retrofit.error.ServerException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * retrofit RxJava 统一封装的异常处理
 */
public class ExceptionHandle {

    public static ResponseThrowable handleException(Throwable e) {
        ResponseThrowable ex;
        // A NoNetworkException is already a ResponseThrowable, so it is returned unchanged with
        // its own code and message.
        if (e instanceof NoNetworkException) {
            ex = (NoNetworkException) e;
            return ex;
        }

        // An unresolvable host is reported under HTTP_ERROR with the message unknown host, not
        // under NETWORK_ERROR.
        if (e instanceof UnknownHostException) {
            ex = new ResponseThrowable(e, ERROR.HTTP_ERROR, "unknown host");
            return ex;
        }

        if (e instanceof HttpException) {
            //HTTP错误
            HttpException httpException = (HttpException) e;
            ex = new ResponseThrowable(e, ERROR.HTTP_ERROR);
            // The switch has only a default branch, so every HTTP status code gets the same
            // network-error message.
            switch (httpException.code()) {
                default:
                    ex.message = "网络错误";
                    break;
            }
            return ex;
        } else if (e instanceof ServerException) {
            //服务器返回的错误
            ServerException resultException = (ServerException) e;
            // Server errors keep the code and message the server reported instead of a fixed text.
            ex = new ResponseThrowable(resultException, resultException.error);
            ex.message = resultException.message;
            return ex;
        } else if (e instanceof JSONException
        || e instanceof ParseException) {
            //解析错误
            ex = new ResponseThrowable(e, ERROR.PARSE_ERROR);
            ex.message = "解析错误";
            return ex;
        } else if (e instanceof ConnectException) {
            //连接失败
            ex = new ResponseThrowable(e, ERROR.NETWORK_ERROR);
            ex.message = "连接失败";
            return ex;
        } else if (e instanceof SSLHandshakeException) {
            //证书验证失败
            ex = new ResponseThrowable(e, ERROR.SSL_ERROR);
            ex.message = "证书验证失败";
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            //连接超时
            ex = new ResponseThrowable(e, ERROR.SOCKET_TIMEOUT);
            ex.message = "服务器超时";
            return ex;
        } else {
            //未知错误
            ex = new ResponseThrowable(e, ERROR.UNKNOWN);
            ex.message = "未知错误";
            return ex;
        }
    }

}
