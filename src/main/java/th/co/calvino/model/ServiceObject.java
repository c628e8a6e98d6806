/*
 * Sends the models' API calls through post and checks the type of the JSON they get back. post
 * builds the URL from the api_base_url resource, form-encodes the params, adds the stored session
 * token, and queues a single-try Volley request on the application's shared queue. The answer's
 * envelope is unpacked in onResponse and its "data" is passed to OnServiceData.onData. There
 * asObject, asArray and asBoolean throw JSONException on a type mismatch, which post turns into
 * onError. Every failure reaches the caller as a ServiceError.
 */
package th.co.calvino.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;

public class ServiceObject {

    /**
     * Returns "" rather than null when the key is missing, holds JSON null, or holds the text
     * "null". Any other value comes back in string form, so {"message":5} gives "5".
     */
    protected static String getStringValue(JSONObject json, String key) {
        String value = "";
        if (json.has(key) && !json.isNull(key)) {
            if (!json.optString(key).equals("null")) {
                value = json.optString(key);
            }
        }
        return value;
    }

    /**
     * Receives the "data" of a successful answer, or the error of a failed call.
     */
    protected interface OnServiceData {
        void onData(Object data) throws JSONException;
        void onError(ServiceError error);
    }

    /**
     * The one transport of the models: POST &lt;api_base_url&gt;api/&lt;path&gt; with the params
     * form-encoded and the session token in the "token" header. A body
     * {"status":200,"data":...} hands data on; any other answer ends in listener.onError.
     */
    protected static void post(Context context, String path, final Map<String, String> params,
                               final OnServiceData listener) {
        // A null context falls back to the application instance, so the URL and, on failure,
        // ServiceError's messages can still be read from resources.
        final Context ctx = context != null ? context : MyApplication.getInstance();
        String url = ctx.getString(R.string.api_base_url) + "api/" + path;

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing or non-numeric "status" reads as 0 and therefore counts as a
                    // failure.
                    int status = json.optInt("status");
                    if (status != 200) {
                        // The error keeps the body status as errorStatus and has headerStatus 0,
                        // because the HTTP call itself succeeded. For example,
                        // {"status":401,"message":"x"} gives errorStatus 401 and message "x".
                        ServiceError error = ServiceError.parse(getStringValue(json, "message"));
                        error.setErrorStatus(status);
                        listener.onError(error);
                        return;
                    }
                    // opt returns null when "data" is absent; asArray maps that to an empty list,
                    // while asObject and asBoolean throw.
                    listener.onData(json.opt("data"));
                } catch (JSONException e) {
                    listener.onError(ServiceError.parse(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP failure codes, timeouts and lost connections are turned into a ServiceError
                // here with the resolved context.
                listener.onError(ServiceError.parse(ctx, error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A LinkedHashMap keeps the caller's field order in the form body; null values are
                // sent as empty strings.
                Map<String, String> values = new LinkedHashMap<>();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        values.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                return values;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token header is left out entirely until MyApplication.API_TOKEN is set.
                if (MyApplication.API_TOKEN != null) {
                    headers.put("token", MyApplication.API_TOKEN);
                }
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The answer is JSON in UTF-8 unless the server names another charset.
                String parsed;
                try {
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name falls back to the platform default charset.
                    parsed = new String(response.data);
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // 15-second timeout, no retries and a backoff multiplier of 1: a slow call fails once as a
        // TimeoutError after 15 s instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // The shared tag lets all queued calls be cancelled together through the queue's
        // cancelAll(tag).
        request.setTag(MyApplication.TAG);
        MyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Builds the params of a call from key, value pairs.
     */
    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Reads the arguments in pairs and drops an odd trailing key, so params("a","1","b") gives
        // {a=1}. A repeated key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Accepts only a JSONObject; null, JSONObject.NULL, arrays and scalars all throw.
     */
    protected static JSONObject asObject(Object data) throws JSONException {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        throw new JSONException("Expected a JSON object but got " + data);
    }

    /**
     * A missing or null "data" is an empty list.
     */
    protected static JSONArray asArray(Object data) throws JSONException {
        if (data == null || data == JSONObject.NULL) {
            return new JSONArray();
        }
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        throw new JSONException("Expected a JSON array but got " + data);
    }

    protected static boolean asBoolean(Object data) throws JSONException {
        // Only a JSON boolean passes; the text "true" or the number 1 throws.
        if (data instanceof Boolean) {
            return (Boolean) data;
        }
        throw new JSONException("Expected a boolean but got " + data);
    }

}
