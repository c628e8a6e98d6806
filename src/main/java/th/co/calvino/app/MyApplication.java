/*
 * Process-wide singleton set in onCreate, holding the session in memory (member, shop, lists
 * loaded at sign-in) plus the static API_TOKEN. The language is stored in the "Calvino"
 * preferences under "lang", default "th", and applied twice: to the application's resources at
 * start and to each activity's context through wrapLanguage. clearSession wipes the in-memory
 * session and the token, removes the "session" preference and deletes stored chat rooms and
 * messages. The reload flags are plain booleans that one screen sets and another reads.
 */
package th.co.calvino.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import th.co.calvino.model.Category;
import th.co.calvino.model.Member;
import th.co.calvino.model.Province;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;
import th.co.calvino.model.da.ChatMessageDA;
import th.co.calvino.model.da.ChatRoomDA;

/**
 * The application: the session (member, shop, token), the lists loaded at sign-in, the language
 * and the flags that tell screens to reload.
 */
public class MyApplication extends Application {

    public static final String TAG = "Calvino";
    /**
     * Static and public, readable without the instance; clearSession sets it to null.
     */
    public static String API_TOKEN;

    /**
     * Assigned in onCreate; getInstance returns null before the application has been created.
     */
    private static MyApplication mInstance;

    /**
     * Created on first use by getRequestQueue.
     */
    private RequestQueue mRequestQueue;
    private Member mMember;
    private Shop mShop;
    /**
     * Starts as an empty list so screens can iterate it before sign-in loads the types;
     * setShopTypes replaces the object.
     */
    private List<ShopType> mShopTypes = new ArrayList<>();
    /**
     * Null until set, like mProvinces; readers check for null.
     */
    private List<Category> mCategoryList;
    private List<Province> mProvinces;

    /**
     * Set by a screen that changed data and read by another to decide whether to reload.
     */
    private boolean mChatRoomUpdated;
    private boolean mHasUpdatedFeed;
    private boolean mHasUpdatedProduct;

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Applies the saved language to the application's resources at start.
        applyLanguage(getLang());
    }

    public RequestQueue getRequestQueue() {
        // Built once, with a disk cache in the cache folder's "volley" directory; start() begins
        // its dispatching, and later calls reuse the same queue.
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public String getLang() {
        // Same key and default as wrapLanguage, so both agree on the language.
        return getSharedPreferences(TAG, MODE_PRIVATE).getString("lang", "th");
    }

    public void updateLanguage(String lang) {
        // Saved first so activities created later pick it up in wrapLanguage; activities already
        // open keep their context until recreated.
        getSharedPreferences(TAG, MODE_PRIVATE).edit().putString("lang", lang).apply();
        applyLanguage(lang);
    }

    private void applyLanguage(String lang) {
        // Built from a language code such as "th"; it also becomes the JVM default for formatting.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        // Changes the application's resources only, not those of activity contexts created
        // earlier.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * A context whose resources use the chosen language; activities are built on it.
     */
    public static Context wrapLanguage(Context base) {
        // Static and reading preferences through base because it runs from attachBaseContext,
        // before the activity can use its own context.
        String lang = base.getSharedPreferences(TAG, MODE_PRIVATE).getString("lang", "th");
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        // Returns a new context; base itself is unchanged.
        return base.createConfigurationContext(config);
    }

    public void clearSession() {
        mMember = null;
        mShop = null;
        API_TOKEN = null;
        SharedPreferences.Editor editor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
        editor.remove("session");
        editor.apply();
        // Removing stored chat data keeps the next member who signs in from seeing it.
        ChatRoomDA.deleteAll(this);
        ChatMessageDA.deleteAll(this);
    }

    public String getPostCacheImage() {
        // Falls back to internal cache when external storage is not available; the fixed file name
        // means every call returns the same path and each new picture overwrites the last.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        return new File(dir, "post_cache.jpg").getAbsolutePath();
    }

    public Member getMember() {
        return mMember;
    }

    public void setMember(Member member) {
        this.mMember = member;
    }

    public Shop getShop() {
        return mShop;
    }

    public void setShop(Shop shop) {
        this.mShop = shop;
    }

    public List<ShopType> getShopTypes() {
        return mShopTypes;
    }

    public void setShopTypes(List<ShopType> shopTypes) {
        this.mShopTypes = shopTypes;
    }

    public List<Category> getCategoryList() {
        return mCategoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.mCategoryList = categoryList;
    }

    public List<Province> getProvinces() {
        return mProvinces;
    }

    public void setProvinces(List<Province> provinces) {
        this.mProvinces = provinces;
    }

    public boolean isChatRoomUpdated() {
        return mChatRoomUpdated;
    }

    public void setChatRoomUpdated(boolean chatRoomUpdated) {
        this.mChatRoomUpdated = chatRoomUpdated;
    }

    public boolean isHasUpdatedFeed() {
        return mHasUpdatedFeed;
    }

    public void setHasUpdatedFeed(boolean hasUpdatedFeed) {
        this.mHasUpdatedFeed = hasUpdatedFeed;
    }

    public boolean isHasUpdatedProduct() {
        return mHasUpdatedProduct;
    }

    public void setHasUpdatedProduct(boolean hasUpdatedProduct) {
        this.mHasUpdatedProduct = hasUpdatedProduct;
    }
}
