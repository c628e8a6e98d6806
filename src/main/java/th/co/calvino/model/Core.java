/*
 * Groups server calls that belong to no single model. They send and check a one-time password for
 * a telephone number, and load the master lists of shop types, categories and provinces. Each call
 * posts to its endpoint through ServiceObject.post. It forwards either the decoded data or the
 * ServiceError to its listener.
 */
package th.co.calvino.model;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Core extends ServiceObject {

    public static void sendOTP(Context context, String telephone, final OnRequestOTPListener listener) {
        post(context, "core/send_otp", params("telephone", telephone), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // The reply data is read as a boolean and passed on as the success flag.
                listener.onResponse(asBoolean(data));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void verifyOTP(Context context, String telephone, String otp, final OnRequestOTPListener listener) {
        // Uses the same listener type as sendOTP, which reports the boolean result of the check.
        post(context, "core/verify_otp", params("telephone", telephone, "otp", otp), new OnServiceData() {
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

    /**
     * Shop types, categories (with subcategories) and provinces.
     */
    public static void getMasterData(Context context, final OnMasterDataListener listener) {
        post(context, "master", params(), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // Each list is read from its own key. Category.parseList turns a missing
                // "categories" key into an empty list rather than failing.
                JSONObject json = asObject(data);
                listener.onResponse(ShopType.parseList(json.optJSONArray("shop_types")),
                        Category.parseList(json.optJSONArray("categories")),
                        Province.parseList(json.optJSONArray("provinces")));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Shared by sendOTP and verifyOTP.
     */
    public interface OnRequestOTPListener {
        void onResponse(boolean success);
        void onError(ServiceError e);
    }

    public interface OnMasterDataListener {
        void onResponse(List<ShopType> shopTypes, List<Category> categories, List<Province> provinces);
        void onError(ServiceError e);
    }

}
