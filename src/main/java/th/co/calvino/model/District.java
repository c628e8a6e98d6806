/*
 * Models a district as a Province subtype that declares no fields of its own, so its parcel form
 * and its id and name properties are the inherited ones; parse builds one from a JSON object with
 * the keys id, name_th and name_en.
 */
package th.co.calvino.model;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * A district of a province; it has the same id and Thai and English names.
 */
public class District extends Province {

    public District() {
    }

    protected District(Parcel in) {
        super(in);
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

    public static District parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        District object = new District();
        // optInt yields 0 when id is missing or not numeric.
        object.setId(json.optInt("id"));
        object.setName_th(getStringValue(json, "name_th"));
        object.setName_en(getStringValue(json, "name_en"));
        return object;
    }
}
