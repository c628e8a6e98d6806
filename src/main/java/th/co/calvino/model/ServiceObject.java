package th.co.calvino.model;

import org.json.JSONObject;

public class ServiceObject {

    /**
     * Returns "" when the key is missing, holds JSON null, or holds the literal text "null", so
     * callers never get null.
     */
    protected static String getStringValue(JSONObject json, String key) {
        String value = "";
        if (json.has(key) && !json.isNull(key)) {
            if (!json.optString(key).equals("null")) {
                value = json.optString(key);
            }
        }
        return value;
    }

}
