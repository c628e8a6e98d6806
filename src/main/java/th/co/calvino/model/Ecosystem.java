/*
 * Wraps two ecosystem service calls, videos and news. Each posts to its endpoint through the
 * inherited post helper and turns the data given to onData into a list before calling the caller's
 * listener, and service errors go unchanged to the listener's onError.
 */
package th.co.calvino.model;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

public class Ecosystem extends ServiceObject {

    public static void getVideos(Context context, final OnGetVideosListener listener) {
        post(context, "ecosystem/videos", params(), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResult(Video.parseList(asArray(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void getNewsList(Context context, String lastUuid, final OnGetNewsListener listener) {
        // Unlike getVideos, this takes a lastUuid, which is forwarded as the last_uuid parameter;
        // onData expects an array, which asArray extracts before News.parseList turns each object
        // entry into a News.
        post(context, "ecosystem/news", params("last_uuid", lastUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResult(News.parseList(asArray(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public interface OnGetVideosListener {
        void onResult(List<Video> videos);
        void onError(ServiceError error);
    }

    public interface OnGetNewsListener {
        void onResult(List<News> news);
        void onError(ServiceError error);
    }

}
