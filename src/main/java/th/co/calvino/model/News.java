/*
 * Models a news item (uuid, topic, detail, one image) parsed from service JSON, as
 * Ecosystem.getNewsList uses it; unlike Feed it is not Parcelable, so it cannot go into a Bundle
 * or Intent as is.
 */
package th.co.calvino.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends ServiceObject {

    private String mUuid;
    private String mTopic;
    private String mDetail;
    private CustomImage mImage;

    public News() {
    }

    public static News parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        News object = new News();
        object.setUuid(getStringValue(json, "uuid"));
        object.setTopic(getStringValue(json, "topic"));
        object.setDetail(getStringValue(json, "detail"));
        // optJSONObject yields null when the image key is missing or holds a non-object, and that
        // null is what CustomImage.parse receives.
        object.setImage(CustomImage.parse(json.optJSONObject("image")));
        return object;
    }

    public static ArrayList<News> parseList(JSONArray array) {
        ArrayList<News> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Non-object entries give null and are skipped, so the list may be shorter than
                // the array; a null array yields an empty list.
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

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public CustomImage getImage() {
        return mImage;
    }

    public void setImage(CustomImage image) {
        mImage = image;
    }

}
