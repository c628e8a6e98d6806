/*
 * Holds one shop record and converts it between server JSON, an Android Parcel and the results of
 * shop service calls. Each service method builds a string parameter map, posts it through
 * postForShop or postForShops, and hands the parsed shop or shop list, or the service error, to a
 * listener. Nested images, member, district and province are handled by their own classes. The
 * parcel read and write orders must match field for field. Unlike Product, the detail text here is
 * stored as given and may be null, while the image list is kept non-null by setImages.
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

public class Shop extends ServiceObject implements Parcelable {

    private int mId;
    private String mUuid;
    private String mPage_uuid;
    private String mName;
    /**
     * Unlike Product's detail, this field has no default and its setter stores null as given.
     */
    private String mDetail;
    private String mShopCondition;
    private int mShopType;
    private String mShopTypeName;
    /**
     * The single profile picture, separate from the list of images below, and parsed from its own
     * JSON key.
     */
    private CustomImage mProfileImage;
    private ArrayList<CustomImage> mImages = new ArrayList<>();
    private Member mMember;
    private String mShop_follow_id;
    private int mIsOpen;
    private int mIs_start;
    private String mLatitude;
    private String mLongitude;
    private District mDistrict;
    private Province mProvince;
    private String mLastActive;

    public Shop() {
    }

    /**
     * Must read in the exact order writeToParcel writes. Parcel values are unnamed, so a one-sided
     * change misreads every later field. Images go through setImages, so a null list becomes
     * empty.
     */
    protected Shop(Parcel in) {
        mId = in.readInt();
        mUuid = in.readString();
        mPage_uuid = in.readString();
        mName = in.readString();
        mDetail = in.readString();
        mShopCondition = in.readString();
        mShopType = in.readInt();
        mShopTypeName = in.readString();
        mProfileImage = in.readParcelable(CustomImage.class.getClassLoader());
        setImages(in.createTypedArrayList(CustomImage.CREATOR));
        mMember = in.readParcelable(Member.class.getClassLoader());
        mShop_follow_id = in.readString();
        mIsOpen = in.readInt();
        mIs_start = in.readInt();
        mLatitude = in.readString();
        mLongitude = in.readString();
        mDistrict = in.readParcelable(District.class.getClassLoader());
        mProvince = in.readParcelable(Province.class.getClassLoader());
        mLastActive = in.readString();
    }

    /**
     * Android uses this to rebuild shops from a Parcel, including the shop nested in a product
     * parcel.
     */
    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel in) {
            return new Shop(in);
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mUuid);
        dest.writeString(mPage_uuid);
        dest.writeString(mName);
        dest.writeString(mDetail);
        dest.writeString(mShopCondition);
        dest.writeInt(mShopType);
        dest.writeString(mShopTypeName);
        // A null profile image is written as a null marker and read back as null.
        dest.writeParcelable(mProfileImage, flags);
        dest.writeTypedList(mImages);
        dest.writeParcelable(mMember, flags);
        dest.writeString(mShop_follow_id);
        dest.writeInt(mIsOpen);
        dest.writeInt(mIs_start);
        dest.writeString(mLatitude);
        dest.writeString(mLongitude);
        dest.writeParcelable(mDistrict, flags);
        dest.writeParcelable(mProvince, flags);
        dest.writeString(mLastActive);
    }

    /**
     * A null object gives null. Numeric keys that are missing become 0 through optInt, so a reply
     * without "is_open" reads as 0.
     */
    public static Shop parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Shop object = new Shop();
        object.setId(json.optInt("id"));
        object.setUuid(getStringValue(json, "uuid"));
        object.setPage_uuid(getStringValue(json, "page_uuid"));
        object.setName(getStringValue(json, "name"));
        object.setDetail(getStringValue(json, "detail"));
        object.setShopCondition(getStringValue(json, "shop_condition"));
        object.setShopType(json.optInt("shop_type"));
        object.setShopTypeName(getStringValue(json, "shop_type_name"));
        // The profile image comes from the object "profile_image" and the gallery from the array
        // "images", so one does not fill the other.
        object.setProfileImage(CustomImage.parse(json.optJSONObject("profile_image")));
        object.setImages(CustomImage.parseList(json.optJSONArray("images")));
        object.setMember(Member.parse(json.optJSONObject("member")));
        object.setShop_follow_id(getStringValue(json, "shop_follow_id"));
        object.setIsOpen(json.optInt("is_open"));
        object.setIs_start(json.optInt("is_start"));
        // Coordinates stay as the strings the server sent, the same form nearby sends them in.
        object.setLatitude(getStringValue(json, "latitude"));
        object.setLongitude(getStringValue(json, "longitude"));
        object.setDistrict(District.parse(json.optJSONObject("district")));
        object.setProvince(Province.parse(json.optJSONObject("province")));
        object.setLastActive(getStringValue(json, "last_active"));
        return object;
    }

    /**
     * A null array gives an empty list. Non-object entries are skipped, so the result can be
     * shorter than the array.
     */
    public static ArrayList<Shop> parseList(JSONArray array) {
        ArrayList<Shop> list = new ArrayList<>();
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

    // ---------------------------------------------------------------- services

    public static void info(Context context, String shopUuid, OnGetShopInfoListener listener) {
        postForShop(context, "shop/info", params("shop_uuid", shopUuid), listener);
    }

    /**
     * province_id is sent only when a province filter is given.
     */
    public static void find(Context context, String shopTypeUuid, Province province, String lastUuid,
                            OnGetShopsListener listener) {
        // The map is built first so that province_id can be added afterwards. For a province whose
        // id is 10, the request carries "10".
        Map<String, String> params = params("shop_type_uuid", shopTypeUuid, "last_uuid", lastUuid);
        if (province != null) {
            params.put("province_id", String.valueOf(province.getId()));
        }
        postForShops(context, "shop/find", params, listener);
    }

    public static void findLikeByMe(Context context, String lastUuid, OnGetShopsListener listener) {
        postForShops(context, "shop/find_like_by_me", params("last_uuid", lastUuid), listener);
    }

    public static void nearby(Context context, String latitude, String longitude, OnGetShopsListener listener) {
        // Latitude and longitude are posted unchanged as strings.
        postForShops(context, "shop/nearby", params("latitude", latitude, "longitude", longitude), listener);
    }

    public static void doActive(Context context, boolean isOpen, OnGetShopInfoListener listener) {
        // The flag is sent as a digit: true becomes "1" and false becomes "0".
        postForShop(context, "shop/do_active", params("is_open", isOpen ? "1" : "0"), listener);
    }

    public static void updateCondition(Context context, String condition, OnGetShopInfoListener listener) {
        // Sends the text under "condition", whereas update sends it under "shop_condition".
        postForShop(context, "shop/update_condition", params("condition", condition), listener);
    }

    public static void update(Context context, String name, String detail, int shopType, String condition,
                              OnGetShopInfoListener listener) {
        // The shop type goes as a decimal string, so 2 is sent as "2".
        postForShop(context, "shop/update",
                params("name", name, "detail", detail, "shop_type", String.valueOf(shopType),
                        "shop_condition", condition),
                listener);
    }

    /**
     * Turns a single-object reply into a shop with parse. The listener gets null if asObject
     * yields null.
     */
    private static void postForShop(Context context, String path, Map<String, String> params,
                                    final OnGetShopInfoListener listener) {
        post(context, path, params, new OnServiceData() {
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

    /**
     * Turns an array reply into shops with parseList, so a successful reply reaches the listener
     * as a non-null list.
     */
    private static void postForShops(Context context, String path, Map<String, String> params,
                                     final OnGetShopsListener listener) {
        post(context, path, params, new OnServiceData() {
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

    // ---------------------------------------------------------------- accessors

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getPage_uuid() {
        return mPage_uuid;
    }

    public void setPage_uuid(String page_uuid) {
        mPage_uuid = page_uuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getShopCondition() {
        return mShopCondition;
    }

    public void setShopCondition(String shopCondition) {
        mShopCondition = shopCondition;
    }

    public int getShopType() {
        return mShopType;
    }

    public void setShopType(int shopType) {
        mShopType = shopType;
    }

    public String getShopTypeName() {
        return mShopTypeName;
    }

    public void setShopTypeName(String shopTypeName) {
        mShopTypeName = shopTypeName;
    }

    public CustomImage getProfileImage() {
        return mProfileImage;
    }

    public void setProfileImage(CustomImage profileImage) {
        mProfileImage = profileImage;
    }

    /**
     * Never null; always an ArrayList (callers cast it for putParcelableArrayListExtra).
     */
    public List<CustomImage> getImages() {
        // Returns the stored list itself, so edits through it change this shop.
        return mImages;
    }

    public void setImages(List<CustomImage> images) {
        // Copies into a fresh ArrayList, so the caller's list stays separate and the field never
        // holds null.
        mImages = images == null ? new ArrayList<CustomImage>() : new ArrayList<>(images);
    }

    public Member getMember() {
        return mMember;
    }

    public void setMember(Member member) {
        mMember = member;
    }

    public String getShop_follow_id() {
        return mShop_follow_id;
    }

    public void setShop_follow_id(String shop_follow_id) {
        mShop_follow_id = shop_follow_id;
    }

    public int getIsOpen() {
        return mIsOpen;
    }

    public void setIsOpen(int isOpen) {
        mIsOpen = isOpen;
    }

    public int getIs_start() {
        return mIs_start;
    }

    public void setIs_start(int is_start) {
        mIs_start = is_start;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public District getDistrict() {
        return mDistrict;
    }

    public void setDistrict(District district) {
        mDistrict = district;
    }

    public Province getProvince() {
        return mProvince;
    }

    public void setProvince(Province province) {
        mProvince = province;
    }

    public String getLastActive() {
        return mLastActive;
    }

    public void setLastActive(String lastActive) {
        mLastActive = lastActive;
    }

    // ---------------------------------------------------------------- listeners

    public interface OnGetShopsListener {
        /**
         * Receives the result of find, findLikeByMe and nearby.
         */
        void onResponse(List<Shop> shops);
        void onError(ServiceError e);
    }

    /**
     * Receives the shop returned by info, doActive, updateCondition and update.
     */
    public interface OnGetShopInfoListener {
        void onResponse(Shop shop);
        void onError(ServiceError e);
    }

}
