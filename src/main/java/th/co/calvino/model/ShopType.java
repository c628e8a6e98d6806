/*
 * Holds a shop type's id, uuid, name and image string, built from server JSON by parse and
 * parseList or passed between screens through a Parcel.
 */
package th.co.calvino.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopType extends ServiceObject implements Parcelable {

    private int mId;
    private String mUuid;
    private String mName;
    private String mImage;

    public ShopType() {
    }

    /**
     * Reads the four fields in the same order writeToParcel writes them. Changing one side alone
     * would misread the rest.
     */
    protected ShopType(Parcel in) {
        mId = in.readInt();
        mUuid = in.readString();
        mName = in.readString();
        mImage = in.readString();
    }

    /**
     * Lets Android recreate shop types from a Parcel and size typed arrays of them.
     */
    public static final Creator<ShopType> CREATOR = new Creator<ShopType>() {
        @Override
        public ShopType createFromParcel(Parcel in) {
            return new ShopType(in);
        }

        @Override
        public ShopType[] newArray(int size) {
            return new ShopType[size];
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
        dest.writeString(mName);
        dest.writeString(mImage);
    }

    /**
     * A null object gives null. A missing "id" becomes 0 through optInt, and the image stays
     * whatever string getStringValue returns.
     */
    public static ShopType parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ShopType object = new ShopType();
        object.setId(json.optInt("id"));
        object.setUuid(getStringValue(json, "uuid"));
        object.setName(getStringValue(json, "name"));
        object.setImage(getStringValue(json, "image"));
        return object;
    }

    /**
     * Never returns null. A null array gives an empty list, and entries that are not objects are
     * skipped, so the result can be shorter than the array.
     */
    public static ArrayList<ShopType> parseList(JSONArray array) {
        ArrayList<ShopType> list = new ArrayList<>();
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

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

}
