/*
 * Runs each request through a short-lived HttpClient built on a background thread with the shared
 * cookie store and this instance's timeout, then hands the outcome to the subclass through a
 * Handler on the main looper. get, put and delete send no body; post attaches the given entity.
 * The static cookie store is the only state shared between instances, and getCookies and
 * setCookies read and seed it.
 */
package com.ixvorix.pacer.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends one HTTP request on its own thread and reports on the main thread: a 2xx answer goes to
 * onSuccess(body, body), an error status or a transport error to onFailed(reason). Every WebApi
 * shares one cookie store, so the session cookie of a login goes with the later requests.
 */
public abstract class WebApi {
    /**
     * Static, so cookies outlive any single instance for the life of the process.
     */
    private static final BasicCookieStore COOKIES = new BasicCookieStore();

    private final String url;
    // Timeout in seconds for connecting and for waiting on the answer.
    private final long timeout;

    public WebApi(Context context, String url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public abstract void onSuccess(Object response, String rawResponse);

    public abstract void onFailed(String reason);

    public void get() {
        execute(new HttpGet(url));
    }

    public void post(HttpEntity entity) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        execute(post);
    }

    public void put() {
        execute(new HttpPut(url));
    }

    public void delete() {
        execute(new HttpDelete(url));
    }

    public List<Cookie> getCookies() {
        return COOKIES.getCookies();
    }

    /**
     * Adds the cookies to the shared store, replacing those of the same name, domain and path.
     */
    public void setCookies(List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            COOKIES.addCookie(cookie);
        }
    }

    private void execute(final HttpRequestBase request) {
        // Bound to the main looper, so callbacks land on the main thread whichever thread called
        // get, post, put or delete.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                // Example: a timeout of 30 becomes 30000 ms, applied to getting a connection, to
                // connecting and to each socket read.
                int millis = (int) (timeout * 1000);
                RequestConfig config = RequestConfig.custom().setConnectTimeout(millis)
                        .setConnectionRequestTimeout(millis).setSocketTimeout(millis).build();
                // useSystemProperties lets the JVM's proxy and SSL settings apply; each call
                // builds its own client and closes it.
                CloseableHttpClient client = HttpClients.custom().useSystemProperties()
                        .setDefaultCookieStore(COOKIES).setDefaultRequestConfig(config).build();
                try {
                    CloseableHttpResponse response = client.execute(request);
                    try {
                        int status = response.getStatusLine().getStatusCode();
                        // The body is read even for an error status, but only a success passes it
                        // on; a response without an entity counts as an empty string.
                        body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Example: a 404 answer whose status line says Not Found is reported as
                        // "HTTP 404 Not Found".
                        if (status < 200 || status >= 300)
                            error = "HTTP " + status + " " + response.getStatusLine().getReasonPhrase();
                    } finally {
                        response.close();
                    }
                } catch (IOException e) {
                    // Timeouts, refused connections and errors while reading the body all land
                    // here and are reported as the exception's text.
                    error = e.toString();
                } finally {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Copied into final variables so the main-thread Runnable can read them.
                final String result = body;
                final String reason = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null)
                            onSuccess(result, result);
                        else
                            onFailed(reason);
                    }
                });
            }
        }).start();
    }
}
