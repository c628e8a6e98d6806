/*
 * Holds a video's uuid, thumbnail URL and reference, built only from server JSON. Unlike the other
 * models here it is not Parcelable.
 */
package th.co.calvino.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video extends ServiceObject {

    private String mUuid;
    private String mThumbnail_url;
    private String mVideo_ref;

    public Video() {
    }

    /**
     * A null object gives null. The three string fields are read with getStringValue under their
     * JSON keys.
     */
    public static Video parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Video object = new Video();
        object.setUuid(getStringValue(json, "uuid"));
        object.setThumbnail_url(getStringValue(json, "thumbnail_url"));
        object.setVideo_ref(getStringValue(json, "video_ref"));
        return object;
    }

    /**
     * A null array gives an empty list. Entries that are not objects are skipped, and the others
     * keep their order.
     */
    public static ArrayList<Video> parseList(JSONArray array) {
        ArrayList<Video> list = new ArrayList<>();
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

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getThumbnail_url() {
        return mThumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        mThumbnail_url = thumbnail_url;
    }

    public String getVideo_ref() {
        return mVideo_ref;
    }

    public void setVideo_ref(String video_ref) {
        mVideo_ref = video_ref;
    }

}
