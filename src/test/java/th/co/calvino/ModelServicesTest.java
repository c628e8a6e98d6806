/*
 * Calls the model classes' static service methods directly, without any screen, and checks what
 * their listeners deliver. Each call gets a fresh Result, and both its success and error callbacks
 * store into the single value field. await then waits until that field is set, so each test casts
 * the outcome to the type it expects; a ClassCastException means the other callback ran. Most
 * tests sign in first; one clears the API token to get the session error instead.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.app.MyApplication;
import th.co.calvino.helper.StringHelper;
import th.co.calvino.model.Member;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

/** The models' own service calls against the stub server. */
public class ModelServicesTest extends AppTestBase {

    /**
     * Ids of one product and one shop held by the server. The like test and the productInfo and
     * shopInfo helpers all look up these same two records.
     */
    private static final String PRODUCT_OF_SHOP_2 = "30000000-0000-4000-8000-000000000006";
    private static final String SHOP_3 = "20000000-0000-4000-8000-000000000003";

    /** Holds what a listener delivered: a value or a ServiceError. */
    private static class Result {
        /**
         * Set from a listener callback and read only through await, which waits until it is
         * non-null. A callback that delivered null would therefore leave await waiting.
         */
        Object value;
    }

    private static Object await(Result result) {
        waitFor(() -> result.value != null);
        return result.value;
    }

    @Test
    public void signInChecksThePassword() {
        Member member = signIn("100001", "pass1001");
        // The Member returned by signIn must carry a session and echo back the member code that
        // was used.
        assertNotNull(member.getSession());
        assertEquals("100001", member.getMember_code());

        Result result = new Result();
        // The wrong password is passed through StringHelper.SHA1 before the call, as
        // signinWithMemberCode is given here. Its result must come back through onError.
        Member.signinWithMemberCode(MyApplication.getInstance(), "100001", StringHelper.SHA1("BSwrong"),
                new Member.OnMemberAndShopInfoResultListener() {
                    public void onResponse(Member m, Shop shop) { result.value = m; }
                    public void onError(ServiceError e) { result.value = e; }
                });
        ServiceError error = (ServiceError) await(result);
        // The error carries the HTTP status and the service's own error code as separate values,
        // and both are checked, along with the message text.
        assertEquals(400, error.getHeaderStatus());
        assertEquals(1001, error.getErrorStatus());
        assertTrue(error.getMessage().contains("incorrect"));
    }

    @Test
    public void callWithoutSessionGetsInvalidSession() {
        // Clearing the static API_TOKEN before the call means even a plain product read must end
        // in ERROR_INVALID_SESSION.
        MyApplication.API_TOKEN = null;
        Result result = new Result();
        Product.getInfo(MyApplication.getInstance(), PRODUCT_OF_SHOP_2, new Product.OnGetProductInfoListener() {
            public void onResponse(Product product) { result.value = product; }
            public void onError(ServiceError e) { result.value = e; }
        });
        assertEquals(ServiceError.ERROR_INVALID_SESSION, ((ServiceError) await(result)).getErrorStatus());
    }

    @Test
    public void likeThenDislikeProductAndShop() {
        signIn("100001", "pass1001");
        Result liked = new Result();
        Member.likeProduct(MyApplication.getInstance(), PRODUCT_OF_SHOP_2, new Member.OnProductLikeResultListener() {
            public void onResponse(int followID) { liked.value = followID; }
            public void onError(ServiceError e) { liked.value = e; }
        });
        // likeProduct hands back the new follow id as an int, while Product keeps it as a String,
        // hence String.valueOf. The product info fetched afterwards must carry that same id.
        assertEquals(String.valueOf(await(liked)), productInfo().getProduct_follow_id());
        Result disliked = new Result();
        Member.dislikeProduct(MyApplication.getInstance(), PRODUCT_OF_SHOP_2, new Member.OnProductDislikeResultListener() {
            public void onResponse(boolean ok) { disliked.value = ok; }
            public void onError(ServiceError e) { disliked.value = e; }
        });
        assertEquals(true, await(disliked));
        // After a dislike, the follow id reads as an empty string, not null.
        assertEquals("", productInfo().getProduct_follow_id());

        Result followed = new Result();
        Member.likeShop(MyApplication.getInstance(), SHOP_3, new Member.OnShopLikeResultListener() {
            public void onResponse(int id) { followed.value = id; }
            public void onError(ServiceError e) { followed.value = e; }
        });
        // The shop half repeats the same like, check, dislike, check sequence on SHOP_3, using
        // Shop.info.
        assertEquals(String.valueOf(await(followed)), shopInfo().getShop_follow_id());
        Result unfollowed = new Result();
        Member.dislikeShop(MyApplication.getInstance(), SHOP_3, new Member.OnShopDislikeResultListener() {
            public void onResponse(boolean ok) { unfollowed.value = ok; }
            public void onError(ServiceError e) { unfollowed.value = e; }
        });
        assertEquals(true, await(unfollowed));
        assertEquals("", shopInfo().getShop_follow_id());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pagingEndsWithAnEmptyPage() {
        signIn("100001", "pass1001");
        List<Product> all = new ArrayList<>();
        String last = null;
        while (true) {
            Result page = new Result();
            // last is null for the first page. After that it is the uuid of the previous page's
            // final product, so each call continues from there. The empty string and the null
            // argument are passed unchanged on every call.
            Product.getList(MyApplication.getInstance(), "", null, last, new Product.OnGetProductsListener() {
                public void onResponse(List<Product> products) { page.value = products; }
                public void onError(ServiceError e) { page.value = e; }
            });
            List<Product> products = (List<Product>) await(page);
            // Only an empty page ends the loop; a short page does not.
            if (products.isEmpty()) {
                break;
            }
            all.addAll(products);
            last = products.get(products.size() - 1).getUuid();
        }
        assertEquals(12, all.size());
        // Twelve products and twelve distinct uuids, so no product came back on two pages.
        assertEquals(12, all.stream().map(Product::getUuid).distinct().count());
    }

    /**
     * Fetches the product from the server each time, so the follow id reflects the latest like or
     * dislike.
     */
    private Product productInfo() {
        Result result = new Result();
        Product.getInfo(MyApplication.getInstance(), PRODUCT_OF_SHOP_2, new Product.OnGetProductInfoListener() {
            public void onResponse(Product product) { result.value = product; }
            public void onError(ServiceError e) { result.value = e; }
        });
        return (Product) await(result);
    }

    private Shop shopInfo() {
        Result result = new Result();
        Shop.info(MyApplication.getInstance(), SHOP_3, new Shop.OnGetShopInfoListener() {
            public void onResponse(Shop shop) { result.value = shop; }
            public void onError(ServiceError e) { result.value = e; }
        });
        return (Shop) await(result);
    }
}
