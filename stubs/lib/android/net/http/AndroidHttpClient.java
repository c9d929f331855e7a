/*
 * Replacement for the platform's android.net.http.AndroidHttpClient, gone from the SDK since
 * API 23: the calls DownloadService makes, handed on to Apache httpclient 4.5.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

import java.io.IOException;

public final class AndroidHttpClient {

    private final DefaultHttpClient delegate = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        delegate.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    /**
     * The context is ignored, and unlike the platform client, no timeouts are set and requests
     * from the main thread are not refused.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
