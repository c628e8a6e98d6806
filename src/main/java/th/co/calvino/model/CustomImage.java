/*
 * Holds the small, medium and large URLs of one server image and uploads a local image file to the
 * API. Images arrive from JSON through parse or parseList, return to JSON through toJSON or
 * toJSONArray, and move between screens as a Parcelable. upload builds a multipart request, wraps
 * it in CountingRequestBody for progress and sends it on a shared OkHttp client, then decodes the
 * JSON reply. OkHttp calls back on its own threads, so upload reposts every progress report,
 * result and error to the main thread through one Handler.
 */
package th.co.calvino.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.utils.CountingRequestBody;

public class CustomImage extends ServiceObject implements Parcelable {

    private static OkHttpClient sClient;

    private String mSmall;
    private String mMedium;
    private String mLarge;

    public CustomImage() {
    }

    /**
     * The read order must match writeToParcel: small, medium, large.
     */
    protected CustomImage(Parcel in) {
        mSmall = in.readString();
        mMedium = in.readString();
        mLarge = in.readString();
    }

    public static final Creator<CustomImage> CREATOR = new Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel in) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSmall);
        dest.writeString(mMedium);
        dest.writeString(mLarge);
    }

    public static CustomImage parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        CustomImage object = new CustomImage();
        object.setSmall(getStringValue(json, "small"));
        object.setMedium(getStringValue(json, "medium"));
        object.setLarge(getStringValue(json, "large"));
        return object;
    }

    public static ArrayList<CustomImage> parseList(JSONArray array) {
        ArrayList<CustomImage> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(parse(json));
                }
            }
        }
        return list;
    }

    /**
     * JSONObject.put drops a key whose value is null, so a size with no URL is left out of the
     * object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("small", mSmall);
        json.put("medium", mMedium);
        json.put("large", mLarge);
        return json;
    }

    public static JSONArray toJSONArray(List<CustomImage> images) throws JSONException {
        JSONArray array = new JSONArray();
        if (images != null) {
            for (CustomImage image : images) {
                // A null list gives an empty array rather than an exception.
                array.put(image.toJSON());
            }
        }
        return array;
    }

    /**
     * Multipart POST of one image (part "file") to &lt;api_base_url&gt;api/upload. Progress and
     * the result arrive on the main thread.
     */
    public static void upload(Context context, File file, int currentImage,
                              final CountingRequestBody.Listener progress,
                              final OnUploadListener listener) {
        // A null context falls back to the application instance, so the base URL can still be
        // resolved.
        final Context ctx = context != null ? context : MyApplication.getInstance();
        final Handler handler = new Handler(Looper.getMainLooper());
        String url = ctx.getString(R.string.api_base_url) + "api/upload";

        // Only a .png suffix, in any letter case, is sent as image/png; every other name is
        // labelled image/jpeg.
        String name = file.getName().toLowerCase();
        MediaType mediaType = MediaType.parse(name.endsWith(".png") ? "image/png" : "image/jpeg");
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                .build();
        // The counting wrapper reports bytes written. This inner listener reposts each report to
        // the main thread, and drops reports when no progress listener was given. currentImage is
        // passed through unchanged, so a caller uploading several files can tell their reports
        // apart.
        CountingRequestBody countingBody = new CountingRequestBody(body, new CountingRequestBody.Listener() {
            @Override
            public void onRequestProgress(final long bytesWritten, final long contentLength, final int image) {
                if (progress != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.onRequestProgress(bytesWritten, contentLength, image);
                        }
                    });
                }
            }
        }, currentImage);

        Request.Builder builder = new Request.Builder().url(url).post(countingBody);
        // The token header is sent only when a token has been set.
        if (MyApplication.API_TOKEN != null) {
            builder.header("token", MyApplication.API_TOKEN);
        }

        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(handler, listener, ServiceError.parse(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read in full before close runs in finally, so the response is
                // released on every path, including a read failure.
                String text = "";
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        text = responseBody.string();
                    }
                } catch (IOException e) {
                    deliverError(handler, listener, ServiceError.parse(e.getMessage()));
                    return;
                } finally {
                    response.close();
                }

                try {
                    JSONObject json = new JSONObject(text);
                    int status = json.optInt("status");
                    // Success needs both a 2xx HTTP code and status 200 in the JSON. For example,
                    // HTTP 200 with JSON status 401 is still an error carrying both codes and the
                    // reply's "message".
                    if (!response.isSuccessful() || status != 200) {
                        ServiceError error = ServiceError.parse(getStringValue(json, "message"));
                        error.setHeaderStatus(response.code());
                        error.setErrorStatus(status);
                        deliverError(handler, listener, error);
                        return;
                    }
                    final CustomImage image = parse(asObject(json.opt("data")));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(image);
                        }
                    });
                } catch (JSONException e) {
                    // The reply was not valid JSON. On a 2xx, the parser's message is used with
                    // header status 0; otherwise the text is the HTTP code and reason, such as
                    // "502 Bad Gateway", with that code as header status.
                    ServiceError error = ServiceError.parse(response.isSuccessful()
                            ? e.getMessage() : response.code() + " " + response.message());
                    error.setHeaderStatus(response.isSuccessful() ? 0 : response.code());
                    deliverError(handler, listener, error);
                }
            }
        });
    }

    /**
     * Builds the client on first use and reuses it for every upload. Being synchronized keeps two
     * uploads started on different threads from each creating a client.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    /**
     * Posts the error to the main thread so the listener may touch views directly.
     */
    private static void deliverError(Handler handler, final OnUploadListener listener, final ServiceError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    public String getSmall() {
        return mSmall;
    }

    public void setSmall(String small) {
        mSmall = small;
    }

    public String getMedium() {
        return mMedium;
    }

    public void setMedium(String medium) {
        mMedium = medium;
    }

    public String getLarge() {
        return mLarge;
    }

    public void setLarge(String large) {
        mLarge = large;
    }

    /**
     * Both methods are called on the main thread, through the Handler in upload.
     */
    public interface OnUploadListener {
        void onResponse(CustomImage image);
        void onError(ServiceError e);
    }

}
