package ir.sybevio.inside.sharedlibs.connect;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import ir.sybevio.inside.sharedlibs.AppBase;

/**
 * The app's one Volley queue, started on first use with the application context.
 */
public class RequestSingleton {
    private static RequestSingleton instance;

    private final RequestQueue queue;

    private RequestSingleton() {
        queue = Volley.newRequestQueue(AppBase.getAppContext());
    }

    public static synchronized RequestSingleton getInstance() {
        if (instance == null)
            instance = new RequestSingleton();
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        queue.add(request);
    }
}
