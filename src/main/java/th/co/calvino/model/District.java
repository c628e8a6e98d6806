package th.co.calvino.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class District extends ServiceObject implements Parcelable {

    private int mId;
    private String mName_th;
    private String mName_en;

    public District() {
    }

    protected District(Parcel in) {
        mId = in.readInt();
        mName_th = in.readString();
        mName_en = in.readString();
    }

    public static final Creator<District> CREATOR = new Creator<District>() {
        @Override
        public District createFromParcel(Parcel in) {
            return new District(in);
        }

        @Override
        public District[] newArray(int size) {
            return new District[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName_th);
        dest.writeString(mName_en);
    }

    public static District parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        District object = new District();
        object.setId(json.optInt("id"));
        object.setName_th(getStringValue(json, "name_th"));
        object.setName_en(getStringValue(json, "name_en"));
        return object;
    }

    public static ArrayList<District> parseList(JSONArray array) {
        ArrayList<District> list = new ArrayList<>();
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

    public String getName_th() {
        return mName_th;
    }

    public void setName_th(String name_th) {
        mName_th = name_th;
    }

    public String getName_en() {
        return mName_en;
    }

    public void setName_en(String name_en) {
        mName_en = name_en;
    }

}
