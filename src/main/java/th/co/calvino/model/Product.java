/*
 * Holds one product record and moves it between three forms: server JSON through parse and
 * parseList, an Android Parcel through the Parcel constructor and writeToParcel, and remote calls
 * whose replies are parsed back into products. Each service method builds a string parameter map
 * with the inherited params helper and passes it to postForProduct, postForProducts or, for
 * delete, its own callback. That callback converts the reply with asObject, asArray or asBoolean
 * and hands it to one of the listener interfaces at the end, while errors pass through unchanged.
 * Nested shop and province objects are parsed by their own classes, and the parcel read and write
 * orders must stay in step. Detail and images are kept non-null by their setters, which both the
 * JSON and the Parcel paths go through.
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

/**
 * The unqualified helpers used below (getStringValue, params, post, asObject, asArray, asBoolean)
 * are not declared here and come from ServiceObject.
 */
public class Product extends ServiceObject implements Parcelable {

    private int mId;
    private String mUuid;
    private String mPage_uuid;
    private String mName;
    /**
     * Starts as "" so getDetail is non-null even on a product built with the no-argument
     * constructor and never parsed.
     */
    private String mDetail = "";
    private int mPoint;
    private String mCreated;
    /**
     * Starts empty and is replaced only by setImages, which always stores a fresh ArrayList, so
     * writeTypedList and callers never meet null.
     */
    private ArrayList<CustomImage> mImages = new ArrayList<>();
    private Shop mShop;
    private int mShopID;
    private Member mMember;
    private String mCategory_uuid;
    private District mDistrict;
    private Province mProvince;
    private String mProduct_follow_id;
    private int mIsValid;

    public Product() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or moving a field on one side only shifts every later value.
     * Detail and images go through their setters, so a null read back becomes "" or an empty list.
     */
    protected Product(Parcel in) {
        mId = in.readInt();
        mUuid = in.readString();
        mPage_uuid = in.readString();
        mName = in.readString();
        setDetail(in.readString());
        mPoint = in.readInt();
        mCreated = in.readString();
        setImages(in.createTypedArrayList(CustomImage.CREATOR));
        mShop = in.readParcelable(Shop.class.getClassLoader());
        mShopID = in.readInt();
        mMember = in.readParcelable(Member.class.getClassLoader());
        mCategory_uuid = in.readString();
        mDistrict = in.readParcelable(District.class.getClassLoader());
        mProvince = in.readParcelable(Province.class.getClassLoader());
        mProduct_follow_id = in.readString();
        mIsValid = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild a product from a Parcel, for instance when one is
     * passed in an Intent or Bundle, and newArray to size typed arrays of products.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mUuid);
        dest.writeString(mPage_uuid);
        dest.writeString(mName);
        dest.writeString(mDetail);
        dest.writeInt(mPoint);
        dest.writeString(mCreated);
        // Written as a typed list so the read side can rebuild it with createTypedArrayList and
        // CustomImage.CREATOR.
        dest.writeTypedList(mImages);
        // A null nested object is written as a null marker, and readParcelable on the read side
        // gives null back, so products without a shop, member, district or province still
        // round-trip.
        dest.writeParcelable(mShop, flags);
        dest.writeInt(mShopID);
        dest.writeParcelable(mMember, flags);
        dest.writeString(mCategory_uuid);
        dest.writeParcelable(mDistrict, flags);
        dest.writeParcelable(mProvince, flags);
        dest.writeString(mProduct_follow_id);
        dest.writeInt(mIsValid);
    }

    /**
     * A null object gives null. Missing numeric keys become 0 through optInt, so a reply with no
     * "point" yields point 0. Shop.parse and Province.parse return null for a missing nested
     * object, leaving those fields null.
     */
    public static Product parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Product object = new Product();
        object.setId(json.optInt("id"));
        object.setUuid(getStringValue(json, "uuid"));
        object.setPage_uuid(getStringValue(json, "page_uuid"));
        object.setName(getStringValue(json, "name"));
        object.setDetail(getStringValue(json, "detail"));
        object.setPoint(json.optInt("point"));
        object.setCreated(getStringValue(json, "created"));
        // A missing "images" array reaches setImages, which replaces a null list with an empty
        // one.
        object.setImages(CustomImage.parseList(json.optJSONArray("images")));
        object.setShop(Shop.parse(json.optJSONObject("shop")));
        object.setShopID(json.optInt("shop_id"));
        object.setMember(Member.parse(json.optJSONObject("member")));
        object.setCategory_uuid(getStringValue(json, "category_uuid"));
        object.setDistrict(District.parse(json.optJSONObject("district")));
        object.setProvince(Province.parse(json.optJSONObject("province")));
        object.setProduct_follow_id(getStringValue(json, "product_follow_id"));
        object.setIsValid(json.optInt("is_valid"));
        return object;
    }

    /**
     * The result is never null: a null array gives an empty list. Entries that are not JSON
     * objects are skipped, so an array of an object, the number 5 and another object yields two
     * products in their original order.
     */
    public static ArrayList<Product> parseList(JSONArray array) {
        ArrayList<Product> list = new ArrayList<>();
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

    public static void getInfo(Context context, String productUuid, OnGetProductInfoListener listener) {
        // The info, enable and disable calls share postForProduct and differ only in the path they
        // post to.
        postForProduct(context, "product/info", params("product_uuid", productUuid), listener);
    }

    public static void enable(Context context, String productUuid, OnGetProductInfoListener listener) {
        postForProduct(context, "product/enable", params("product_uuid", productUuid), listener);
    }

    public static void disable(Context context, String productUuid, OnGetProductInfoListener listener) {
        postForProduct(context, "product/disable", params("product_uuid", productUuid), listener);
    }

    /**
     * Uses its own callback because this reply is a boolean rather than a product, converted by
     * asBoolean.
     */
    public static void delete(Context context, String productUuid, final OnDeleteListener listener) {
        post(context, "product/delete", params("product_uuid", productUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResponse(asBoolean(data));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void getList(Context context, String categoryUuid, String filter, String lastUuid,
                               OnGetProductsListener listener) {
        // All three values are sent under their own keys. The test in this document passes "" for
        // the category and null for lastUuid.
        postForProducts(context, "product/list",
                params("category_uuid", categoryUuid, "filter", filter, "last_uuid", lastUuid), listener);
    }

    public static void getListByShop(Context context, String shopUuid, OnGetProductsListener listener) {
        postForProducts(context, "product/list_by_shop", params("shop_uuid", shopUuid), listener);
    }

    public static void findLikeByMe(Context context, String lastUuid, OnGetProductsListener listener) {
        postForProducts(context, "product/find_like_by_me", params("last_uuid", lastUuid), listener);
    }

    public static void getFeed(Context context, String lastUuid, OnGetProductsListener listener) {
        postForProducts(context, "product/feed", params("last_uuid", lastUuid), listener);
    }

    /**
     * uuid null or "" creates a new product of the signed-in member's shop.
     */
    public static void save(Context context, String uuid, String name, String detail, int point,
                            String categoryUuid, List<CustomImage> images, OnGetProductInfoListener listener) {
        // The images are serialized before anything is sent. If that throws, the error message
        // goes to listener.onError and the method returns without posting.
        String imagesJson;
        try {
            imagesJson = CustomImage.toJSONArray(images).toString();
        } catch (JSONException e) {
            listener.onError(ServiceError.parse(e.getMessage()));
            return;
        }
        // The point goes as a decimal string, so 180 is sent as "180". The whole image list
        // travels as one JSON text under "images".
        postForProduct(context, "product/save",
                params("uuid", uuid, "name", name, "detail", detail, "point", String.valueOf(point),
                        "category_uuid", categoryUuid, "images", imagesJson),
                listener);
    }

    /**
     * Turns a single-object reply into a product with parse. If asObject yields null, the listener
     * receives null, because parse returns null for a null object.
     */
    private static void postForProduct(Context context, String path, Map<String, String> params,
                                       final OnGetProductInfoListener listener) {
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
     * Turns an array reply into products with parseList, so a successful reply always reaches the
     * listener as a list, empty when asArray yields null.
     */
    private static void postForProducts(Context context, String path, Map<String, String> params,
                                        final OnGetProductsListener listener) {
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

    /**
     * Never null.
     */
    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        // Mapping null to "" keeps the promise of getDetail. Any other value, including "", is
        // stored as given.
        mDetail = detail == null ? "" : detail;
    }

    public int getPoint() {
        return mPoint;
    }

    public void setPoint(int point) {
        mPoint = point;
    }

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    /**
     * Never null; always an ArrayList (callers cast it for putParcelableArrayListExtra).
     */
    public List<CustomImage> getImages() {
        // Returns the stored list itself, so changes made through it change this product.
        return mImages;
    }

    public void setImages(List<CustomImage> images) {
        // Copies into a new ArrayList, so later changes to the caller's list do not reach this
        // product, and the field is always an ArrayList.
        mImages = images == null ? new ArrayList<CustomImage>() : new ArrayList<>(images);
    }

    public Shop getShop() {
        return mShop;
    }

    public void setShop(Shop shop) {
        mShop = shop;
    }

    public int getShopID() {
        return mShopID;
    }

    public void setShopID(int shopID) {
        mShopID = shopID;
    }

    public Member getMember() {
        return mMember;
    }

    public void setMember(Member member) {
        mMember = member;
    }

    public String getCategory_uuid() {
        return mCategory_uuid;
    }

    public void setCategory_uuid(String category_uuid) {
        mCategory_uuid = category_uuid;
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

    public String getProduct_follow_id() {
        return mProduct_follow_id;
    }

    public void setProduct_follow_id(String product_follow_id) {
        mProduct_follow_id = product_follow_id;
    }

    public int getIsValid() {
        return mIsValid;
    }

    public void setIsValid(int isValid) {
        mIsValid = isValid;
    }

    // ---------------------------------------------------------------- listeners

    public interface OnGetProductsListener {
        /**
         * postForProducts sends successful replies to onResponse and service errors to onError.
         */
        void onResponse(List<Product> products);
        void onError(ServiceError e);
    }

    /**
     * Used by the info, enable, disable and save calls through postForProduct.
     */
    public interface OnGetProductInfoListener {
        void onResponse(Product product);
        void onError(ServiceError e);
    }

    /**
     * onResponse receives the boolean that asBoolean reads from the delete reply.
     */
    public interface OnDeleteListener {
        void onResponse(boolean result);
        void onError(ServiceError e);
    }

}
