/*
 * Holds a category and its nested subcategories. It is built from JSON and passed between screens
 * as a Parcelable. parse reads the fields and recurses through parseList for "subcategories", so a
 * tree of any depth is built. The parcel constructor and writeToParcel handle the same fields in
 * the same order.
 */
package th.co.calvino.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends ServiceObject implements Parcelable {

    private int mId;
    private String mUuid;
    private String mName;
    private String mImage;
    /**
     * Never null: only the initializer and setSubcategories assign it, and the setter turns null
     * into an empty list.
     */
    private ArrayList<Category> mSubcategories = new ArrayList<>();

    public Category() {
    }

    protected Category(Parcel in) {
        mId = in.readInt();
        mUuid = in.readString();
        mName = in.readString();
        mImage = in.readString();
        // The read order must match writeToParcel exactly. Subcategories come last and are rebuilt
        // with this class's own CREATOR, one level of recursion per depth.
        setSubcategories(in.createTypedArrayList(CREATOR));
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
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
        dest.writeTypedList(mSubcategories);
    }

    public static Category parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Category object = new Category();
        // optInt yields 0 when "id" is missing or not a number.
        object.setId(json.optInt("id"));
        object.setUuid(getStringValue(json, "uuid"));
        object.setName(getStringValue(json, "name"));
        object.setImage(getStringValue(json, "image"));
        // A missing or non-array "subcategories" value passes null to parseList, which yields an
        // empty list.
        object.setSubcategories(parseList(json.optJSONArray("subcategories")));
        return object;
    }

    public static ArrayList<Category> parseList(JSONArray array) {
        ArrayList<Category> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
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

    public List<Category> getSubcategories() {
        return mSubcategories;
    }

    public void setSubcategories(List<Category> subcategories) {
        // The list is copied, so later changes to the caller's list do not reach this category.
        mSubcategories = subcategories == null ? new ArrayList<Category>() : new ArrayList<>(subcategories);
    }

}
