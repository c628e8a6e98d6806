/*
 * Fetches personalised product suggestions from two personalize endpoints and delivers the parsed
 * lists to listeners; errors pass through unchanged.
 */
package th.co.calvino.model;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Personalize extends ServiceObject {

    public static void productMaybeLike(Context context, String lastUuid, final OnProductListListener listener) {
        // lastUuid goes out as last_uuid; the reply is handled as an array and handed whole to
        // Product.parseList.
        post(context, "personalize/maybe_like", params("last_uuid", lastUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                listener.onResult(Product.parseList(asArray(data)));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public static void recommend(Context context, final OnRecommendListener listener) {
        post(context, "personalize/recommend", params(), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // One reply object carries both lists, products under products and categories
                // under categories; optJSONArray yields null for a missing or non-array key, and
                // that null is what the matching parseList receives.
                JSONObject json = asObject(data);
                listener.onResult(Product.parseList(json.optJSONArray("products")),
                        Category.parseList(json.optJSONArray("categories")));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public interface OnProductListListener {
        void onResult(List<Product> products);
        void onError(ServiceError error);
    }

    public interface OnRecommendListener {
        void onResult(List<Product> recommendProducts, List<Category> categories);
        void onError(ServiceError error);
    }

}
