/*
 * Sends backend calls as form POSTs through one Volley queue, made on first use, and keeps the
 * last parsed answers in static fields that the callers' parsers fill. A caller gives a path,
 * which is appended to the backend_url string resource, plus the form params, a Parser and a
 * callback. The callback's onSuccess runs only after the parser has finished without a
 * JSONException.
 */
package app.global;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.lanvebex.R;

/** What the backend last answered, and the one way the app asks it. */
public class Global {
    public static User user;
    public static Server servers;
    public static UserAuth userAuth;

    private static RequestQueue queue;

    interface Parser {
        void parse(JSONObject json) throws JSONException;
    }

    /** Posts params to the backend's path; parser stores the answer before cb hears of it. */
    static void post(Context context, String path, final Map<String, String> params, final Parser parser, final VolleyCallback cb) {
        // The queue is built from the application context, so this long-lived static holds no
        // activity; every later call reuses it.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.backend_url) + path,
                response -> {
                    // A JSONException from the parser, such as a missing required key, goes to
                    // onError and skips onSuccess. The static the parser would have set keeps its
                    // previous value.
                    try {
                        parser.parse(new JSONObject(response));
                    } catch (JSONException e) {
                        cb.onError(e.toString());
                        return;
                    }
                    cb.onSuccess(response);
                },
                error -> cb.onError(String.valueOf(error))) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // With caching off, Volley never answers a call from its cache, so each call reaches the
        // backend again.
        request.setShouldCache(false);
        queue.add(request);
    }
}
