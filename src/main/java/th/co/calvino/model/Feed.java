/*
 * Represents a feed post with its shop and images, built from service JSON by parse and parseList
 * and passed between Android components as a Parcelable. The service methods post to feed
 * endpoints and hand the parsed result to a listener: getListByShop yields a list, and update
 * yields the single updated post. Images live in a private ArrayList that setImages replaces with
 * a copy, and both the parcel constructor and parse go through that setter, so mImages is never
 * null after either.
 */
package th.co.calvino.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed extends ServiceObject implements Parcelable {

    private String mUuid;
    private String mTopic;
    private String mCreated;
    private Shop mShop;
    /**
     * Initialised non-null, so a Feed made with the no-arg constructor already has an empty image
     * list before any setter runs.
     */
    private ArrayList<CustomImage> mImages = new ArrayList<>();

    public Feed() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (uuid, topic, created, shop,
     * images); changing one side without the other misaligns every later field.
     */
    protected Feed(Parcel in) {
        mUuid = in.readString();
        mTopic = in.readString();
        mCreated = in.readString();
        mShop = in.readParcelable(Shop.class.getClassLoader());
        setImages(in.createTypedArrayList(CustomImage.CREATOR));
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUuid);
        dest.writeString(mTopic);
        dest.writeString(mCreated);
        // A null shop is written as a null marker and comes back as null through readParcelable.
        dest.writeParcelable(mShop, flags);
        dest.writeTypedList(mImages);
    }

    public static Feed parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Feed object = new Feed();
        object.setUuid(getStringValue(json, "uuid"));
        object.setTopic(getStringValue(json, "topic"));
        object.setCreated(getStringValue(json, "created"));
        object.setShop(Shop.parse(json.optJSONObject("shop")));
        object.setImages(CustomImage.parseList(json.optJSONArray("images")));
        return object;
    }

    public static ArrayList<Feed> parseList(JSONArray array) {
        ArrayList<Feed> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, so those entries are
                // skipped and the list can be shorter than the array; a null array yields an empty
                // list.
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(parse(json));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- services

    public static void getListByShop(Context context, String shopUuid, String lastUuid,
                                     final OnGetFeedsListener listener) {
        // The shop uuid and lastUuid both go out as parameters; the data is treated as an array
        // and parsed with parseList, so non-object entries are dropped.
        post(context, "feed/list_by_shop", params("shop_uuid", shopUuid, "last_uuid", lastUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResponse(parseList(asArray(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * images null keeps the post's pictures.
     */
    public static void update(Context context, String feedUuid, String topic, List<CustomImage> images,
                              final OnGetFeedListener listener) {
        Map<String, String> params = params("feed_uuid", feedUuid, "topic", topic);
        // Only a non-null list adds an images parameter; an empty list still sends one, holding
        // its JSON array string, whereas null leaves the parameter out.
        if (images != null) {
            try {
                params.put("images", CustomImage.toJSONArray(images).toString());
            } catch (JSONException e) {
                // If the images cannot be serialised, the error is reported through the listener
                // and no request is posted.
                listener.onError(ServiceError.parse(e.getMessage()));
                return;
            }
        }
        post(context, "feed/update", params, new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResponse(parse(asObject(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    // ---------------------------------------------------------------- accessors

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

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    public Shop getShop() {
        return mShop;
    }

    public void setShop(Shop shop) {
        mShop = shop;
    }

    /**
     * Never null; always an ArrayList.
     */
    public List<CustomImage> getImages() {
        // Returns the internal list itself, so changes made through it alter this feed and what
        // writeToParcel writes.
        return mImages;
    }

    public void setImages(List<CustomImage> images) {
        // Copies the given list, so later changes to the caller's list do not reach this feed.
        mImages = images == null ? new ArrayList<CustomImage>() : new ArrayList<>(images);
    }

    // ---------------------------------------------------------------- listeners

    public interface OnGetFeedsListener {
        void onResponse(List<Feed> feeds);
        void onError(ServiceError e);
    }

    public interface OnGetFeedListener {
        void onResponse(Feed feed);
        void onError(ServiceError e);
    }

}
