/*
 * Checks how ExceptionHandle.handleException maps failures to codes from ERROR. HTTP errors and
 * unknown hosts both give HTTP_ERROR, JSON failures give PARSE_ERROR, refused connections give
 * NETWORK_ERROR, timeouts give SOCKET_TIMEOUT, and any other exception gives UNKNOWN. A
 * ServerException keeps the server's own code and message, and a NoNetworkException is returned as
 * the very same object. This test uses the plain JUnit runner with no Robolectric.
 */
package miui.globalbrowser.common.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.retrofit.error.ServerException;

import org.json.JSONException;
import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

public class ExceptionHandleTest {

    @Test
    public void eachFailureGetsItsCode() {
        // Response.error builds a failed retrofit response with status 503 and an empty body,
        // which HttpException then wraps.
        HttpException http = new HttpException(Response.error(503, ResponseBody.create(MediaType.parse("text/plain"), "")));
        assertEquals(ERROR.HTTP_ERROR, ExceptionHandle.handleException(http).code);
        // An unknown host is reported as HTTP_ERROR, not as NETWORK_ERROR.
        assertEquals(ERROR.HTTP_ERROR, ExceptionHandle.handleException(new UnknownHostException("h")).code);
        assertEquals(ERROR.PARSE_ERROR, ExceptionHandle.handleException(new JSONException("x")).code);
        assertEquals(ERROR.NETWORK_ERROR, ExceptionHandle.handleException(new ConnectException()).code);
        assertEquals(ERROR.SOCKET_TIMEOUT, ExceptionHandle.handleException(new SocketTimeoutException()).code);
        assertEquals(ERROR.UNKNOWN, ExceptionHandle.handleException(new IllegalStateException()).code);
    }

    @Test
    public void serverErrorsKeepTheServersCodeAndMessage() {
        ServerException server = new ServerException(42, "quota");
        ResponseThrowable t = ExceptionHandle.handleException(server);
        assertEquals(42, t.code);
        assertEquals("quota", t.message);
        NoNetworkException none = new NoNetworkException();
        assertSame(none, ExceptionHandle.handleException(none));
    }
}
