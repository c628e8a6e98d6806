/*
 * Turns a failed service call into one value that is handed to OnServiceData.onError.
 * parse(String) wraps a plain message and leaves both statuses at 0. parse(Context, VolleyError)
 * takes the HTTP status and the JSON body when the server answered, or picks a localized message
 * by error class when it did not. Callers tell these cases apart by headerStatus and errorStatus.
 */
package th.co.calvino.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.calvino.R;

public class ServiceError extends ServiceObject {

    public static final int ERROR_INVALID_SESSION 	= 9000;
    public static final int ERROR_SESSION_TIMEOUT 	= 1;

    /**
     * HTTP status code of the failed answer; stays 0 when no response arrived or the error came
     * from parse(String).
     */
    private int headerStatus;
    /**
     * The body's "status" value, 1000 when no response arrived, or 0 when the body gave none or
     * could not be read.
     */
    private int errorStatus;
    private String message;

    public static ServiceError parse(String message) {
        ServiceError object = new ServiceError();
        object.setHeaderStatus(0);
        object.setErrorStatus(0);
        object.setMessage(message);
        return object;
    }

    public static ServiceError parse(Context context, VolleyError volleyError) {
        ServiceError serviceError = new ServiceError();
        if (volleyError.networkResponse == null) {
            // 1000 marks a failure with no HTTP answer at all; headerStatus stays 0 in this
            // branch.
            serviceError.setErrorStatus(1000);
            // In Volley NoConnectionError is a subclass of NetworkError, so it must be tested
            // before the NetworkError branch or it would get the generic network message. An error
            // class that matches no branch leaves the message null.
            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                serviceError.setMessage(context.getString(R.string.error_network_timeout));
            } else if (volleyError instanceof AuthFailureError) {
                serviceError.setMessage(context.getString(R.string.error_auth_failure));
            } else if (volleyError instanceof ServerError) {
                serviceError.setMessage(context.getString(R.string.error_server));
            } else if (volleyError instanceof NetworkError) {
                serviceError.setMessage(context.getString(R.string.error_network));
            } else if (volleyError instanceof ParseError) {
                serviceError.setMessage(context.getString(R.string.error_json_parse));
            }
        } else {
            serviceError.setHeaderStatus(volleyError.networkResponse.statusCode);
            String json = null;
            try {
                json = new String(volleyError.networkResponse.data, "utf-8");
                JSONObject response = new JSONObject(json);
                serviceError.setErrorStatus(response.optInt("status"));
                // getStringValue is inherited from ServiceObject and gives "" for a missing or
                // JSON-null message.
                serviceError.setMessage(getStringValue(response, "message"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serviceError;
    }

    public int getHeaderStatus() {
        return headerStatus;
    }

    public void setHeaderStatus(int headerStatus) {
        this.headerStatus = headerStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
