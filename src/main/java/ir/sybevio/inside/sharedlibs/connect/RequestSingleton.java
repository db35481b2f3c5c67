package ir.sybevio.inside.sharedlibs.connect;

import android.os.SystemClock;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's one Volley queue, started on first use. Requests go out through HttpURLConnection:
 * Volley's own stacks (HurlStack, via BaseHttpStack) still name Apache HTTP classes, which the
 * Android 15 class path no longer has, so loading them fails on this host.
 */
public class RequestSingleton {
    private static RequestSingleton instance;

    private final RequestQueue queue;

    private RequestSingleton() {
        queue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
        queue.start();
    }

    public static synchronized RequestSingleton getInstance() {
        if (instance == null)
            instance = new RequestSingleton();
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        queue.add(request);
    }

    /**
     * GET, or POST with the request's body. Any status outside 2xx is a ServerError; failing to
     * connect or read is a NoConnectionError.
     */
    private static class UrlConnectionNetwork implements Network {
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setUseCaches(false);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                byte[] body = request.getBody();
                if (request.getMethod() == Request.Method.POST) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        if (body != null)
                            out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) > 0; )
                            data.write(buffer, 0, n);
                    }
                }
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if (header.getKey() != null)
                        for (String value : header.getValue())
                            headers.add(new Header(header.getKey(), value));
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), false,
                        SystemClock.elapsedRealtime() - start, headers);
                if (status < 200 || status > 299)
                    throw new ServerError(response);
                return response;
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
