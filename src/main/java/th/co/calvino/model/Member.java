/*
 * Holds a member's profile together with the id, uuid, name and profile image of the member's
 * shop, filled from service JSON by parse and carried between Android components as a Parcelable.
 * The static service methods each post to a member endpoint and, in onData, turn the reply into
 * the type their listener expects: a Member, a Shop, a Feed, a list of members, a follow id, a
 * boolean or a message. Sign-in is the one chained call: it waits for Core's master data and
 * stores it in MyApplication before reporting success. Every service's errors go straight to the
 * listener's onError.
 */
package th.co.calvino.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.calvino.app.MyApplication;
import th.co.calvino.helper.StringHelper;

public class Member extends ServiceObject implements Parcelable {

    /**
     * Numeric id from the id key, 0 when that key is absent; the uuid is kept separately as a
     * string.
     */
    private int mId;
    private String mUuid;
    private String mMember_code;
    private String mName;
    private String mLastname;
    private String mTelephone;
    private String mSession;
    /**
     * Point balance as an int; parse stores 0 when the point key is missing or not numeric.
     */
    private int mPoint;
    /**
     * The shop fields are flat copies taken from the member JSON (shop_id, shop_uuid, shop_name,
     * shop_profile_image), separate from the Shop object that sign-in returns.
     */
    private int mShopID;
    private String mShopUUID;
    private String mShopName;
    private CustomImage mShopProfileImage;

    public Member() {
    }

    /**
     * Reads in the order writeToParcel writes: id, uuid, code, name, last name, telephone,
     * session, point, shop id, shop uuid, shop name, then the image; reordering either side
     * corrupts every field after the change.
     */
    protected Member(Parcel in) {
        mId = in.readInt();
        mUuid = in.readString();
        mMember_code = in.readString();
        mName = in.readString();
        mLastname = in.readString();
        mTelephone = in.readString();
        mSession = in.readString();
        mPoint = in.readInt();
        mShopID = in.readInt();
        mShopUUID = in.readString();
        mShopName = in.readString();
        mShopProfileImage = in.readParcelable(CustomImage.class.getClassLoader());
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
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
        dest.writeString(mMember_code);
        dest.writeString(mName);
        dest.writeString(mLastname);
        dest.writeString(mTelephone);
        dest.writeString(mSession);
        dest.writeInt(mPoint);
        dest.writeInt(mShopID);
        dest.writeString(mShopUUID);
        dest.writeString(mShopName);
        // writeParcelable accepts a null image and records it so that readParcelable restores
        // null.
        dest.writeParcelable(mShopProfileImage, flags);
    }

    /**
     * Returns null for null input, so parseList only calls it with objects; each numeric key falls
     * back to 0 when absent.
     */
    public static Member parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Member object = new Member();
        object.setId(json.optInt("id"));
        object.setUuid(getStringValue(json, "uuid"));
        object.setMember_code(getStringValue(json, "member_code"));
        object.setName(getStringValue(json, "name"));
        object.setLastname(getStringValue(json, "lastname"));
        object.setTelephone(getStringValue(json, "telephone"));
        object.setSession(getStringValue(json, "session"));
        object.setPoint(json.optInt("point"));
        object.setShopID(json.optInt("shop_id"));
        object.setShopUUID(getStringValue(json, "shop_uuid"));
        object.setShopName(getStringValue(json, "shop_name"));
        object.setShopProfileImage(CustomImage.parse(json.optJSONObject("shop_profile_image")));
        return object;
    }

    public static ArrayList<Member> parseList(JSONArray array) {
        ArrayList<Member> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects come back null from optJSONObject and are
                // skipped, so the result may be shorter than the array, and it is empty rather
                // than null for a null array.
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(parse(json));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- services

    /**
     * Signs in, then loads the master data into MyApplication before handing over member and shop.
     */
    public static void signinWithMemberCode(final Context context, String memberCode, String password,
                                            final OnMemberAndShopInfoResultListener listener) {
        post(context, "member/signin", params("member_code", memberCode, "password", password), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // The reply bundles two objects; member and shop are parsed from their keys and
                // held final so the nested master-data callback can use them.
                JSONObject json = asObject(data);
                final Member member = parse(json.optJSONObject("member"));
                final Shop shop = Shop.parse(json.optJSONObject("shop"));
                // A successful sign-in is not reported yet: the listener hears of it only after
                // the master data arrives.
                Core.getMasterData(context, new Core.OnMasterDataListener() {
                    @Override
                    public void onResponse(List<ShopType> shopTypes, List<Category> categories, List<Province> provinces) {
                        // The three lists are stored on the application instance before the
                        // listener runs, so code triggered by onResponse can already read shop
                        // types, categories and provinces from it.
                        MyApplication.getInstance().setShopTypes(shopTypes);
                        MyApplication.getInstance().setCategoryList(categories);
                        MyApplication.getInstance().setProvinces(provinces);
                        listener.onResponse(member, shop);
                    }

                    @Override
                    public void onError(ServiceError e) {
                        // A master-data failure ends the sign-in with that error, and the parsed
                        // member and shop are dropped even though member/signin itself succeeded.
                        listener.onError(e);
                    }
                });
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void signout(Context context, final OnSignOutListener listener) {
        post(context, "member/signout", params(), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // The reply data itself is the result; asBoolean converts it and the listener gets
                // it as is.
                listener.onResponse(asBoolean(data));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void forgotPassword(Context context, String memberCode, final OnMessageListener listener) {
        post(context, "member/forgot_password", params("member_code", memberCode), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // Expects an object reply and passes on only the value under its message key.
                listener.onResponse(getStringValue(asObject(data), "message"));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Takes the passwords as typed; both are sent hashed like the sign-in password.
     */
    public static void changePassword(String oldPassword, String newPassword, Context context,
                                      final OnMemberInfoResultListener listener) {
        // Each password gets the literal prefix BS and is hashed with StringHelper.SHA1 before
        // sending, so the typed text never leaves the device; the reply is parsed as a Member. The
        // Context comes third in the argument list here, unlike the other calls in this class.
        post(context, "member/change_password",
                params("old_password", StringHelper.SHA1("BS" + oldPassword),
                        "new_password", StringHelper.SHA1("BS" + newPassword)),
                new OnServiceData() {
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

    public static void transferPoint(Context context, String memberCode, int point,
                                     final OnMemberInfoResultListener listener) {
        // The point count goes out as its decimal string, so 150 becomes "150"; the reply is
        // parsed as a Member.
        post(context, "member/transfer_point", params("member_code", memberCode, "point", String.valueOf(point)),
                new OnServiceData() {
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

    public static void likeShop(Context context, String shopUuid, final OnShopLikeResultListener listener) {
        post(context, "member/like_shop", params("shop_uuid", shopUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // optInt returns 0 when shop_follow_id is absent, so a 0 here means the reply had
                // no usable id.
                listener.onResponse(asObject(data).optInt("shop_follow_id"));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void dislikeShop(Context context, String shopUuid, final OnShopDislikeResultListener listener) {
        post(context, "member/dislike_shop", params("shop_uuid", shopUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // Unlike likeShop, which yields a follow id, this reads the reply as a boolean.
                listener.onResponse(asBoolean(data));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void likeProduct(Context context, String productUuid, final OnProductLikeResultListener listener) {
        post(context, "member/like_product", params("product_uuid", productUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // Same shape as likeShop: the product_follow_id value, or 0 if it is missing or
                // not numeric.
                listener.onResponse(asObject(data).optInt("product_follow_id"));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void dislikeProduct(Context context, String productUuid, final OnProductDislikeResultListener listener) {
        post(context, "member/dislike_product", params("product_uuid", productUuid), new OnServiceData() {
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

    public static void shareFeed(Context context, String productUuid, final OnFeedListener listener) {
        post(context, "member/share_feed", params("product_uuid", productUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // The reply object becomes a Feed; Feed.parse turns a null object into a null
                // feed.
                listener.onResponse(Feed.parse(asObject(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void findFriend(Context context, int searchType, String keyword, String lastUuid,
                                  final OnFindFriendsResultListener listener) {
        // searchType is sent as its decimal string, lastUuid is forwarded as last_uuid next to the
        // keyword, and the array reply goes through parseList, so non-object entries are dropped.
        post(context, "member/find_friends",
                params("search_type", String.valueOf(searchType), "keyword", keyword, "last_uuid", lastUuid),
                new OnServiceData() {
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

    public static void updateShopLocation(Context context, double latitude, double longitude,
                                          final Shop.OnGetShopInfoListener listener) {
        // Coordinates are sent with String.valueOf, so 13.75 becomes "13.75" and whole numbers
        // keep a trailing .0 (100 becomes "100.0"); the reply is parsed as a Shop and reported
        // through Shop's listener type.
        post(context, "member/update_shop_location",
                params("latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)),
                new OnServiceData() {
                    @Override
                    public void onData(Object data) throws JSONException {
                        listener.onResponse(Shop.parse(asObject(data)));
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

    public String getMember_code() {
        return mMember_code;
    }

    public void setMember_code(String member_code) {
        mMember_code = member_code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public String getTelephone() {
        return mTelephone;
    }

    public void setTelephone(String telephone) {
        mTelephone = telephone;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session;
    }

    public int getPoint() {
        return mPoint;
    }

    public void setPoint(int point) {
        mPoint = point;
    }

    public int getShopID() {
        return mShopID;
    }

    public void setShopID(int shopID) {
        mShopID = shopID;
    }

    public void setShopUUID(String shopUUID) {
        mShopUUID = shopUUID;
    }

    public String getShopName() {
        return mShopName;
    }

    public void setShopName(String shopName) {
        mShopName = shopName;
    }

    public CustomImage getShopProfileImage() {
        return mShopProfileImage;
    }

    public void setShopProfileImage(CustomImage shopProfileImage) {
        mShopProfileImage = shopProfileImage;
    }

    // ---------------------------------------------------------------- listeners

    public interface OnMemberAndShopInfoResultListener {
        /**
         * Called by signinWithMemberCode only after the master data has been stored in
         * MyApplication.
         */
        void onResponse(Member member, Shop shop);
        void onError(ServiceError e);
    }

    public interface OnShopLikeResultListener {
        /**
         * Receives the shop_follow_id from likeShop, or 0 when the reply lacked it.
         */
        void onResponse(int result);
        void onError(ServiceError e);
    }

    public interface OnShopDislikeResultListener {
        void onResponse(boolean result);
        void onError(ServiceError e);
    }

    public interface OnProductLikeResultListener {
        void onResponse(int followID);
        void onError(ServiceError e);
    }

    public interface OnProductDislikeResultListener {
        void onResponse(boolean result);
        void onError(ServiceError e);
    }

    public interface OnFeedListener {
        /**
         * Used by shareFeed; feed can be null when Feed.parse is given no object.
         */
        void onResponse(Feed feed);
        void onError(ServiceError e);
    }

    public interface OnSignOutListener {
        void onResponse(boolean res);
        void onError(ServiceError e);
    }

    public interface OnMemberInfoResultListener {
        /**
         * Shared by changePassword and transferPoint, both of which parse the reply as a Member.
         */
        void onResponse(Member member);
        void onError(ServiceError e);
    }

    public interface OnFindFriendsResultListener {
        void onResponse(List<Member> members);
        void onError(ServiceError e);
    }

    public interface OnMessageListener {
        /**
         * Used by forgotPassword with the value of the reply's message key.
         */
        void onResponse(String message);
        void onError(ServiceError e);
    }

}
