/*
 * Runs a GraphServer, points the facebook library at it, and builds the login answer that the
 * library expects back from its login activity. Call start() before login(), because login() asks
 * the running server for a grant. stop() undoes start() in reverse order: it first drops the
 * shared socket factory so new https connections go to the JVM's handler again, then restores the
 * domain and shuts the server down. The static sTls is the switch that every https connection in
 * the JVM reads, because the handler factory, once installed, stays for the JVM's lifetime.
 */
package com.mi.globalbrowser.mini;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stub.facebook.GraphServer;

/**
 * The phone's side of the Graph API's stand-in (stub.facebook.GraphServer), for the start command's -Dfacebook and
 * the tests. start() starts the stand-in and points the facebook library's Graph address at it by the library's
 * domain setting: the library asks https://graph.DOMAIN/..., and the domain facebook.com@127.0.0.1:PORT makes that
 * the stand-in's address, with no name to look up. Until stop(), https connections are the phone's own: Android's
 * URL handler (android-all's com.android.okhttp), trusting the stand-in's certificate beside the system's, as one
 * that the phone's user installed. The JVM's connection takes the library's GET requests, which set a streaming
 * mode, for requests with a body to send, and fails them; after stop() https is the JVM's again.
 */
public final class PhoneGraph {
    /** An https address whose handler is the JVM's, made before the phone's handler is installed. */
    private static URL sJvm;
    /** The phone's TLS while the stand-in runs, else null. */
    private static volatile SSLSocketFactory sTls;

    private PhoneGraph() {
    }

    public static synchronized GraphServer start() throws Exception {
        GraphServer graph = new GraphServer();
        graph.start();
        FacebookSdk.setFacebookDomain("facebook.com@" + graph.baseUrl().substring("https://".length()));
        // The JVM's bundled cacerts are loaded with a null password, so no integrity check is
        // made. The server's certificate is then added under its own alias, and the socket factory
        // built from this store accepts both.
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        trusted.setCertificateEntry("graph stand-in", graph.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Assigned last, through the volatile field, so a connection sees either null or a fully
        // built factory.
        sTls = tls.getSocketFactory();
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call. A repeated start() therefore skips this block and only swaps sTls. sJvm is
        // made first, while https still resolves to the JVM's handler, and it keeps that handler.
        if (sJvm == null) {
            sJvm = new URL("https://127.0.0.1/");
            // Returning null for any other protocol leaves it with the JVM's own handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Read once, so the null check and the use see the same factory even if stop()
                    // runs in between.
                    SSLSocketFactory phone = sTls;
                    if (phone == null) {
                        // With sJvm as context and the same protocol, java.net.URL reuses the
                        // context's handler, so this opens the JVM's https connection.
                        return new URL(sJvm, url.toString()).openConnection();
                    }
                    // Passing the handler explicitly bypasses the factory; going through the
                    // factory here would call this method again.
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(null, url.toString(), new com.android.okhttp.HttpsHandler()).openConnection();
                    connection.setSSLSocketFactory(phone);
                    return connection;
                }
            });
        }
        return graph;
    }

    /**
     * Facebook's login answer to the library's login request (the FacebookActivity intent): the person is signed in
     * with the permissions that the request asks for, under an access token that the stand-in issued for them.
     */
    @SuppressWarnings("unchecked")
    public static Intent login(GraphServer graph, Intent intent, String name, String email) throws Exception {
        // The request comes from the extras that the library put on the FacebookActivity intent;
        // if that bundle is absent, this line throws a NullPointerException.
        Object request = intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method appId = request.getClass().getDeclaredMethod("getApplicationId");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        // The request's getters and the Result factory are not public, hence the reflection and
        // setAccessible. createTokenResult is static and is invoked with a null receiver.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        appId.setAccessible(true);
        permissions.setAccessible(true);
        result.setAccessible(true);
        GraphServer.Grant grant = graph.issue((String) appId.invoke(request), name, email, (Collection<String>) permissions.invoke(request));
        // Built from the grant: no declined or expired permissions, expiry from grant.expires in
        // milliseconds, last refreshed now.
        AccessToken token = new AccessToken(grant.token, grant.appId, grant.userId, grant.permissions, null, null,
                AccessTokenSource.WEB_VIEW, new Date(grant.expires), new Date(), null, "facebook");
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
    }

    public static synchronized void stop(GraphServer graph) {
        // Cleared first, so connections opened from here on use the JVM's handler even though the
        // factory stays installed.
        sTls = null;
        FacebookSdk.setFacebookDomain("facebook.com");
        graph.shutdown();
    }
}
