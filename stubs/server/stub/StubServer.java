// Stand-in for the app's server (the real one can't be had), for local runs and tests.
// Answers the calls that the app's models make (src/main/java/th/co/calvino/model), with the JDK's
// HttpServer and Gson; the state is kept in memory and seeded from stubs/server/seed.json (system
// property "stub.seed" overrides the path).
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final int DEFAULT_PORT = 18765;
    private static final int PAGE = 5;
    private static final int ROOM_PAGE = 10;
    private static final int WINDOW = 4;
    private static final double NEARBY_KM = 10.0;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(7);
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mImageBase;
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Route> mRoutes = new HashMap<>();

    // State, rebuilt by reset().
    private Seed mSeed;
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, String> mOtps = new HashMap<>();
    private final Map<String, String> mNewPasswords = new HashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Set<String> mSeedImages = new HashSet<>();
    private final Map<String, byte[]> mPngCache = new HashMap<>();
    private long mLastTime;
    private int mRecommendOffset;
    private int mUploadCount;
    private int mNextFollowId;
    private int mNextProductId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        System.out.println("Stub server running at http://localhost:" + server.mServer.getAddress().getPort() + "/");
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mImageBase = "http://localhost:" + mServer.getAddress().getPort() + "/images/";
        registerRoutes();
        reset();
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Reloads the seed state; sessions, codes and uploads are forgotten. */
    public synchronized void reset() {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            mSeed = mGson.fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed " + path, e);
        }
        mSessions.clear();
        mOtps.clear();
        mNewPasswords.clear();
        mUploads.clear();
        mSeedImages.clear();
        mRecommendOffset = 0;
        mUploadCount = 0;
        mLastTime = 0;
        for (ShopType t : mSeed.shop_types) {
            t.image = imageUrl(t.image);
        }
        for (Category c : mSeed.categories) {
            c.image = imageUrl(c.image);
            for (Category sub : c.subcategories) {
                sub.image = imageUrl(sub.image);
                sub.subcategories = new ArrayList<>();
            }
        }
        for (Shop s : mSeed.shops) {
            s.profile_image = customImage(s.profile_image);
            s.images = customImages(s.images);
        }
        for (Product p : mSeed.products) {
            p.images = customImages(p.images);
            p.time = parseTime(p.created);
        }
        for (Feed f : mSeed.feeds) {
            f.images = customImages(f.images);
            f.time = parseTime(f.created);
        }
        for (Video v : mSeed.videos) {
            v.thumbnail_url = imageUrl(v.thumbnail_url);
        }
        for (News n : mSeed.news) {
            n.image = customImage(n.image);
        }
        mNextFollowId = 1;
        for (Follow f : mSeed.shop_follows) {
            mNextFollowId = Math.max(mNextFollowId, f.id + 1);
        }
        for (Follow f : mSeed.product_follows) {
            mNextFollowId = Math.max(mNextFollowId, f.id + 1);
        }
        mNextProductId = 1;
        for (Product p : mSeed.products) {
            mNextProductId = Math.max(mNextProductId, p.id + 1);
        }
        for (Message m : mSeed.chat_messages) {
            mLastTime = Math.max(mLastTime, Math.max(m.timestamp, m.listener_read_timestamp));
        }
    }

    public synchronized String otpFor(String telephone) {
        return mOtps.get(telephone);
    }

    public synchronized String newPasswordFor(String memberCode) {
        return mNewPasswords.get(memberCode);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code;
        byte[] body;
        String type;
        try {
            if (path.startsWith("/images/")) {
                Upload image = image(path.substring("/images/".length()));
                if (image == null) {
                    code = 404;
                    body = new byte[0];
                    type = "text/plain";
                } else {
                    code = 200;
                    body = image.bytes;
                    type = image.contentType;
                }
            } else {
                JsonObject answer = new JsonObject();
                try {
                    JsonElement data = api(ex, path);
                    code = 200;
                    answer.addProperty("status", 200);
                    answer.add("data", data);
                } catch (ApiError e) {
                    code = e.httpCode;
                    answer.addProperty("status", e.status);
                    answer.addProperty("message", e.getMessage());
                }
                body = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = ("{\"status\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
        System.out.println(method + " " + path + " " + code);
    }

    private JsonElement api(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/api/")) {
            throw new ApiError(404, 1004, "Not found");
        }
        Route route = mRoutes.get(path.substring("/api/".length()));
        if (route == null) {
            throw new ApiError(404, 1004, "Endpoint not found");
        }
        Request req = new Request();
        req.raw = ex.getRequestBody().readAllBytes();
        req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        if (req.contentType == null || !req.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            parseForm(new String(req.raw, StandardCharsets.UTF_8), req.params);
        }
        String token = ex.getRequestHeaders().getFirst("token");
        synchronized (this) {
            Integer memberId = token == null ? null : mSessions.get(token);
            req.me = memberId == null ? null : member(memberId);
            req.token = token;
            if (!route.open && req.me == null) {
                throw new ApiError(401, 9000, "Invalid session");
            }
            return route.handler.handle(req);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void registerRoutes() {
        route("member/signin", true, this::signIn);
        route("master", true, req -> master());
        route("member/signout", false, req -> {
            mSessions.remove(req.token);
            return new JsonPrimitive(true);
        });
        route("member/forgot_password", true, this::forgotPassword);
        route("member/change_password", false, this::changePassword);
        route("member/like_shop", false, this::likeShop);
        route("member/dislike_shop", false, req -> {
            Shop shop = shopByUuid(req.get("shop_uuid"));
            mSeed.shop_follows.removeIf(f -> f.member_id == req.me.id && f.target_id == shop.id);
            return new JsonPrimitive(true);
        });
        route("member/like_product", false, this::likeProduct);
        route("member/dislike_product", false, req -> {
            Product product = productByUuid(req.get("product_uuid"));
            mSeed.product_follows.removeIf(f -> f.member_id == req.me.id && f.target_id == product.id);
            return new JsonPrimitive(true);
        });
        route("member/share_feed", false, this::shareFeed);
        route("member/find_friends", false, this::findFriends);
        route("member/update_shop_location", false, this::updateShopLocation);
        route("member/transfer_point", false, this::transferPoint);
        route("shop/info", false, req -> shopJson(shopByUuid(req.get("shop_uuid")), req.me, null, true));
        route("shop/find", false, this::findShops);
        route("shop/find_like_by_me", false, this::shopsLikedByMe);
        route("shop/nearby", false, this::nearbyShops);
        route("shop/do_active", false, this::doActive);
        route("shop/update_condition", false, req -> {
            Shop shop = ownShop(req.me);
            shop.shop_condition = req.get("condition");
            return shopJson(shop, req.me, null, true);
        });
        route("shop/update", false, this::updateShop);
        route("product/info", false, req -> productJson(productByUuid(req.get("product_uuid")), req.me, null));
        route("product/enable", false, req -> setValid(req, 1));
        route("product/disable", false, req -> setValid(req, 0));
        route("product/delete", false, this::deleteProduct);
        route("product/list", false, this::listProducts);
        route("product/list_by_shop", false, this::listProductsByShop);
        route("product/find_like_by_me", false, this::productsLikedByMe);
        route("product/feed", false, this::productFeed);
        route("product/save", false, this::saveProduct);
        route("feed/list_by_shop", false, this::feedsByShop);
        route("feed/update", false, this::updateFeed);
        route("ecosystem/videos", false, req -> {
            JsonArray list = new JsonArray();
            for (Video v : mSeed.videos) {
                list.add(mGson.toJsonTree(v));
            }
            return list;
        });
        route("ecosystem/news", false, req -> {
            JsonArray list = new JsonArray();
            for (News n : page(mSeed.news, n -> n.uuid, null, req.get("last_uuid"))) {
                list.add(mGson.toJsonTree(n));
            }
            return list;
        });
        route("personalize/maybe_like", false, this::maybeLike);
        route("personalize/recommend", false, this::recommend);
        route("core/send_otp", true, this::sendOtp);
        route("core/verify_otp", true, req -> {
            String code = mOtps.get(req.get("telephone"));
            if (code == null || !code.equals(req.get("otp"))) {
                throw new ApiError(400, 1002, "OTP is incorrect");
            }
            return new JsonPrimitive(true);
        });
        route("chat/rooms", false, this::chatRooms);
        route("chat/messages", false, this::chatMessages);
        route("chat/send", false, this::chatSend);
        route("chat/read", false, this::chatRead);
        route("upload", false, this::upload);
    }

    private void route(String path, boolean open, Handler handler) {
        Route r = new Route();
        r.open = open;
        r.handler = handler;
        mRoutes.put(path, r);
    }

    private JsonElement signIn(Request req) {
        Member m = memberByCode(req.get("member_code"));
        if (m == null || !m.password_hash.equalsIgnoreCase(req.get("password"))) {
            throw new ApiError(400, 1001, "Member code or password is incorrect");
        }
        String token = randomHex(16);
        mSessions.put(token, m.id);
        JsonObject member = memberJson(m);
        member.addProperty("session", token);
        JsonObject data = new JsonObject();
        data.add("member", member);
        data.add("shop", shopJson(shop(m.shop_id), m, null, true));
        return data;
    }

    private JsonElement master() {
        JsonObject data = new JsonObject();
        JsonArray types = new JsonArray();
        for (ShopType t : mSeed.shop_types) {
            types.add(mGson.toJsonTree(t));
        }
        JsonArray categories = new JsonArray();
        for (Category c : mSeed.categories) {
            categories.add(mGson.toJsonTree(c));
        }
        JsonArray provinces = new JsonArray();
        for (Province p : mSeed.provinces) {
            provinces.add(provinceJson(p));
        }
        data.add("shop_types", types);
        data.add("categories", categories);
        data.add("provinces", provinces);
        return data;
    }

    private JsonElement forgotPassword(Request req) {
        Member m = memberByCode(req.get("member_code"));
        if (m == null) {
            throw new ApiError(404, 1004, "Member not found");
        }
        String pw = String.format("%06d", mRandom.nextInt(1000000));
        m.password_hash = sha1("BS" + pw);
        mNewPasswords.put(m.member_code, pw);
        System.out.println("NEW PASSWORD " + m.member_code + ": " + pw);
        JsonObject data = new JsonObject();
        data.addProperty("message", "A new password has been sent");
        return data;
    }

    private JsonElement changePassword(Request req) {
        if (!req.me.password_hash.equalsIgnoreCase(req.get("old_password"))) {
            throw new ApiError(400, 1001, "Old password is incorrect");
        }
        if (req.get("new_password").isEmpty()) {
            throw new ApiError(400, 1002, "New password is required");
        }
        req.me.password_hash = req.get("new_password").toLowerCase(Locale.ROOT);
        return memberJson(req.me);
    }

    private JsonElement likeShop(Request req) {
        Shop shop = shopByUuid(req.get("shop_uuid"));
        Follow f = follow(mSeed.shop_follows, req.me.id, shop.id);
        if (f == null) {
            f = newFollow(mSeed.shop_follows, req.me.id, shop.id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("shop_follow_id", f.id);
        return data;
    }

    private JsonElement likeProduct(Request req) {
        Product product = productByUuid(req.get("product_uuid"));
        Follow f = follow(mSeed.product_follows, req.me.id, product.id);
        if (f == null) {
            f = newFollow(mSeed.product_follows, req.me.id, product.id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("product_follow_id", f.id);
        return data;
    }

    private JsonElement shareFeed(Request req) {
        Product product = productByUuid(req.get("product_uuid"));
        if (product.shop_id != req.me.shop_id) {
            throw new ApiError(400, 1002, "Only the owner's shop may share this product");
        }
        Feed feed = null;
        for (Feed f : mSeed.feeds) {
            if (product.uuid.equals(f.product_uuid) && f.shop_id == product.shop_id) {
                feed = f;
            }
        }
        if (feed == null) {
            feed = new Feed();
            feed.uuid = UUID.randomUUID().toString();
            feed.shop_id = product.shop_id;
            feed.product_uuid = product.uuid;
            mSeed.feeds.add(feed);
        }
        feed.topic = product.name;
        feed.images = product.images.deepCopy();
        feed.time = nextTime();
        feed.created = iso(feed.time);
        return feedJson(feed, req.me);
    }

    private JsonElement findFriends(Request req) {
        String type = req.get("search_type");
        String keyword = req.get("keyword").toLowerCase(Locale.ROOT);
        List<Member> found = new ArrayList<>();
        for (Member m : mSeed.members) {
            if (m.id == req.me.id) {
                continue;
            }
            boolean match;
            if ("1".equals(type)) {
                match = m.member_code.startsWith(keyword);
            } else if ("2".equals(type)) {
                match = contains(m.name, keyword) || contains(m.lastname, keyword) || contains(shop(m.shop_id).name, keyword);
            } else {
                throw new ApiError(400, 1002, "search_type must be 1 or 2");
            }
            if (match) {
                found.add(m);
            }
        }
        JsonArray list = new JsonArray();
        for (Member m : page(found, m -> m.uuid, null, req.get("last_uuid"))) {
            list.add(memberJson(m));
        }
        return list;
    }

    private JsonElement updateShopLocation(Request req) {
        Shop shop = ownShop(req.me);
        parseDouble(req.get("latitude"), "latitude");
        parseDouble(req.get("longitude"), "longitude");
        shop.latitude = req.get("latitude");
        shop.longitude = req.get("longitude");
        return shopJson(shop, req.me, null, true);
    }

    private JsonElement transferPoint(Request req) {
        int point = parseInt(req.get("point"), "point");
        String code = req.get("member_code");
        if (code.equals(req.me.member_code)) {
            throw new ApiError(400, 1002, "Cannot transfer points to yourself");
        }
        Member target = memberByCode(code);
        if (target == null) {
            throw new ApiError(404, 1004, "Member not found");
        }
        if (point <= 0) {
            throw new ApiError(400, 1002, "Point must be more than 0");
        }
        if (point > req.me.point) {
            throw new ApiError(400, 1002, "Not enough points");
        }
        req.me.point -= point;
        target.point += point;
        return memberJson(req.me);
    }

    private JsonElement findShops(Request req) {
        String typeUuid = req.get("shop_type_uuid");
        Integer typeId = null;
        if (!typeUuid.isEmpty()) {
            for (ShopType t : mSeed.shop_types) {
                if (t.uuid.equals(typeUuid)) {
                    typeId = t.id;
                }
            }
            if (typeId == null) {
                throw new ApiError(404, 1004, "Shop type not found");
            }
        }
        String provinceParam = req.get("province_id");
        Integer provinceId = provinceParam.isEmpty() ? null : parseInt(provinceParam, "province_id");
        List<Shop> found = new ArrayList<>();
        for (Shop s : mSeed.shops) {
            if (s.is_start == 1 && (typeId == null || s.shop_type == typeId)
                    && (provinceId == null || s.province_id == provinceId)) {
                found.add(s);
            }
        }
        JsonArray list = new JsonArray();
        for (Shop s : page(found, s -> s.uuid, null, req.get("last_uuid"))) {
            list.add(shopJson(s, req.me, null, true));
        }
        return list;
    }

    private JsonElement shopsLikedByMe(Request req) {
        List<Follow> follows = followsOf(mSeed.shop_follows, req.me.id);
        JsonArray list = new JsonArray();
        for (Follow f : page(follows, f -> f.uuid, f -> shop(f.target_id).uuid, req.get("last_uuid"))) {
            list.add(shopJson(shop(f.target_id), req.me, f.uuid, true));
        }
        return list;
    }

    private JsonElement nearbyShops(Request req) {
        double lat = parseDouble(req.get("latitude"), "latitude");
        double lon = parseDouble(req.get("longitude"), "longitude");
        List<Shop> found = new ArrayList<>();
        Map<Shop, Double> distance = new HashMap<>();
        for (Shop s : mSeed.shops) {
            if (s.latitude == null || s.latitude.isEmpty() || s.longitude == null || s.longitude.isEmpty()) {
                continue;
            }
            double d = haversineKm(lat, lon, Double.parseDouble(s.latitude), Double.parseDouble(s.longitude));
            if (d <= NEARBY_KM) {
                found.add(s);
                distance.put(s, d);
            }
        }
        found.sort(Comparator.comparingDouble(distance::get));
        JsonArray list = new JsonArray();
        for (Shop s : found) {
            list.add(shopJson(s, req.me, null, true));
        }
        return list;
    }

    private JsonElement doActive(Request req) {
        Shop shop = ownShop(req.me);
        int open = parseInt(req.get("is_open"), "is_open");
        if (open != 0 && open != 1) {
            throw new ApiError(400, 1002, "is_open must be 1 or 0");
        }
        shop.is_open = open;
        return shopJson(shop, req.me, null, true);
    }

    private JsonElement updateShop(Request req) {
        Shop shop = ownShop(req.me);
        if (req.has("name")) {
            if (req.get("name").trim().isEmpty()) {
                throw new ApiError(400, 1002, "Shop name is required");
            }
            shop.name = req.get("name");
        }
        if (req.has("shop_type")) {
            int type = parseInt(req.get("shop_type"), "shop_type");
            if (shopType(type) == null) {
                throw new ApiError(400, 1002, "Unknown shop type");
            }
            shop.shop_type = type;
        }
        if (req.has("detail")) {
            shop.detail = req.get("detail");
        }
        if (req.has("shop_condition")) {
            shop.shop_condition = req.get("shop_condition");
        }
        shop.is_start = 1;
        return shopJson(shop, req.me, null, true);
    }

    private JsonElement setValid(Request req, int valid) {
        Product product = ownProduct(req);
        product.is_valid = valid;
        return productJson(product, req.me, null);
    }

    private JsonElement deleteProduct(Request req) {
        Product product = ownProduct(req);
        mSeed.products.remove(product);
        mSeed.product_follows.removeIf(f -> f.target_id == product.id);
        return new JsonPrimitive(true);
    }

    private JsonElement listProducts(Request req) {
        String categoryUuid = req.get("category_uuid");
        Set<String> categories = null;
        if (!categoryUuid.isEmpty()) {
            categories = new HashSet<>();
            for (Category c : mSeed.categories) {
                if (c.uuid.equals(categoryUuid)) {
                    categories.add(c.uuid);
                    for (Category sub : c.subcategories) {
                        categories.add(sub.uuid);
                    }
                }
                for (Category sub : c.subcategories) {
                    if (sub.uuid.equals(categoryUuid)) {
                        categories.add(sub.uuid);
                    }
                }
            }
            if (categories.isEmpty()) {
                throw new ApiError(404, 1004, "Category not found");
            }
        }
        String filter = req.get("filter").toLowerCase(Locale.ROOT);
        List<Product> found = new ArrayList<>();
        for (Product p : mSeed.products) {
            if (p.is_valid == 1 && (categories == null || categories.contains(p.category_uuid))
                    && (filter.isEmpty() || contains(p.name, filter) || contains(p.detail, filter))) {
                found.add(p);
            }
        }
        return productList(page(found, p -> p.uuid, null, req.get("last_uuid")), req.me);
    }

    private JsonElement listProductsByShop(Request req) {
        Shop shop = shopByUuid(req.get("shop_uuid"));
        boolean owner = shop.id == req.me.shop_id;
        List<Product> found = new ArrayList<>();
        for (Product p : mSeed.products) {
            if (p.shop_id == shop.id && (owner || p.is_valid == 1)) {
                found.add(p);
            }
        }
        return productList(found, req.me);
    }

    private JsonElement productsLikedByMe(Request req) {
        List<Follow> follows = followsOf(mSeed.product_follows, req.me.id);
        JsonArray list = new JsonArray();
        for (Follow f : page(follows, f -> f.uuid, f -> product(f.target_id).uuid, req.get("last_uuid"))) {
            list.add(productJson(product(f.target_id), req.me, f.uuid));
        }
        return list;
    }

    private JsonElement productFeed(Request req) {
        List<Feed> shares = new ArrayList<>();
        for (Feed f : mSeed.feeds) {
            if (f.product_uuid != null && !f.product_uuid.isEmpty() && productOrNull(f.product_uuid) != null) {
                shares.add(f);
            }
        }
        shares.sort(Comparator.comparingLong((Feed f) -> f.time).reversed());
        List<Product> found = new ArrayList<>();
        for (Feed f : shares) {
            Product p = productOrNull(f.product_uuid);
            if (!found.contains(p)) {
                found.add(p);
            }
        }
        return productList(page(found, p -> p.uuid, null, req.get("last_uuid")), req.me);
    }

    private JsonElement saveProduct(Request req) {
        String uuid = req.get("uuid");
        Product product;
        if (uuid.isEmpty()) {
            product = null;
        } else {
            product = productByUuid(uuid);
            if (product.shop_id != req.me.shop_id) {
                throw new ApiError(400, 1002, "Only the owner may edit this product");
            }
        }
        String name = req.get("name").trim();
        if (name.isEmpty()) {
            throw new ApiError(400, 1002, "Product name is required");
        }
        int point = parseInt(req.get("point"), "point");
        if (point < 0) {
            throw new ApiError(400, 1002, "Point must not be negative");
        }
        String categoryUuid = req.get("category_uuid");
        if (category(categoryUuid) == null) {
            throw new ApiError(404, 1004, "Category not found");
        }
        JsonArray images = null;
        if (req.has("images") && !req.get("images").trim().isEmpty()) {
            try {
                images = customImages(JsonParser.parseString(req.get("images")).getAsJsonArray());
            } catch (RuntimeException e) {
                throw new ApiError(400, 1002, "images must be a JSON array of images");
            }
        }
        if (product == null) {
            Shop shop = ownShop(req.me);
            product = new Product();
            product.id = mNextProductId++;
            product.uuid = UUID.randomUUID().toString();
            product.shop_id = shop.id;
            product.province_id = shop.province_id;
            product.district_id = shop.district_id;
            product.is_valid = 1;
            product.time = nextTime();
            product.created = iso(product.time);
            product.images = new JsonArray();
            mSeed.products.add(product);
        }
        product.name = name;
        product.detail = req.get("detail");
        product.point = point;
        product.category_uuid = categoryUuid;
        if (images != null) {
            product.images = images;
        }
        return productJson(product, req.me, null);
    }

    private JsonElement feedsByShop(Request req) {
        Shop shop = shopByUuid(req.get("shop_uuid"));
        List<Feed> found = new ArrayList<>();
        for (Feed f : mSeed.feeds) {
            if (f.shop_id == shop.id) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparingLong((Feed f) -> f.time).reversed());
        JsonArray list = new JsonArray();
        for (Feed f : page(found, f -> f.uuid, null, req.get("last_uuid"))) {
            list.add(feedJson(f, req.me));
        }
        return list;
    }

    private JsonElement updateFeed(Request req) {
        Feed feed = null;
        for (Feed f : mSeed.feeds) {
            if (f.uuid.equals(req.get("feed_uuid"))) {
                feed = f;
            }
        }
        if (feed == null) {
            throw new ApiError(404, 1004, "Feed not found");
        }
        if (feed.shop_id != req.me.shop_id) {
            throw new ApiError(400, 1002, "Only the shop's owner may edit this post");
        }
        if (req.has("topic")) {
            feed.topic = req.get("topic");
        }
        if (req.has("images") && !req.get("images").trim().isEmpty()) {
            try {
                feed.images = customImages(JsonParser.parseString(req.get("images")).getAsJsonArray());
            } catch (RuntimeException e) {
                throw new ApiError(400, 1002, "images must be a JSON array of images");
            }
        }
        return feedJson(feed, req.me);
    }

    private JsonElement maybeLike(Request req) {
        List<Product> found = new ArrayList<>();
        for (Product p : mSeed.products) {
            if (p.is_valid == 1 && p.shop_id != req.me.shop_id) {
                found.add(p);
            }
        }
        return productList(page(found, p -> p.uuid, null, req.get("last_uuid")), req.me);
    }

    private JsonElement recommend(Request req) {
        List<Product> products = new ArrayList<>();
        for (Product p : mSeed.products) {
            if (p.is_valid == 1) {
                products.add(p);
            }
        }
        List<Category> categories = new ArrayList<>();
        for (Category c : mSeed.categories) {
            categories.add(c);
            categories.addAll(c.subcategories);
        }
        JsonArray productList = new JsonArray();
        for (Product p : window(products, mRecommendOffset)) {
            productList.add(productJson(p, req.me, null));
        }
        JsonArray categoryList = new JsonArray();
        for (Category c : window(categories, mRecommendOffset)) {
            categoryList.add(mGson.toJsonTree(c));
        }
        mRecommendOffset += WINDOW;
        JsonObject data = new JsonObject();
        data.add("products", productList);
        data.add("categories", categoryList);
        return data;
    }

    private JsonElement sendOtp(Request req) {
        String telephone = req.get("telephone");
        if (telephone.isEmpty()) {
            throw new ApiError(400, 1002, "telephone is required");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mOtps.put(telephone, code);
        System.out.println("OTP " + telephone + ": " + code);
        return new JsonPrimitive(true);
    }

    private JsonElement chatRooms(Request req) {
        int page = req.get("page").isEmpty() ? 0 : parseInt(req.get("page"), "page");
        List<Room> rooms = new ArrayList<>();
        Map<Room, Message> last = new HashMap<>();
        for (Room r : mSeed.chat_rooms) {
            if (!r.member_uuid_1.equals(req.me.uuid) && !r.member_uuid_2.equals(req.me.uuid)) {
                continue;
            }
            Message lastMessage = null;
            for (Message m : mSeed.chat_messages) {
                if (m.room_id.equals(r.room_id) && (lastMessage == null || m.timestamp > lastMessage.timestamp)) {
                    lastMessage = m;
                }
            }
            if (lastMessage != null) {
                rooms.add(r);
                last.put(r, lastMessage);
            }
        }
        rooms.sort(Comparator.comparingLong((Room r) -> last.get(r).timestamp).reversed());
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, page) * ROOM_PAGE; i < rooms.size() && i < (Math.max(0, page) + 1) * ROOM_PAGE; i++) {
            Room r = rooms.get(i);
            Message m = last.get(r);
            Member other = memberByUuid(r.member_uuid_1.equals(req.me.uuid) ? r.member_uuid_2 : r.member_uuid_1);
            Shop otherShop = shop(other.shop_id);
            int unread = 0;
            for (Message x : mSeed.chat_messages) {
                if (x.room_id.equals(r.room_id) && x.listener.equals(req.me.uuid) && x.listener_read == 0) {
                    unread++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("room_id", r.room_id);
            o.addProperty("member_uuid", other.uuid);
            o.addProperty("member_uuid_1", r.member_uuid_1);
            o.addProperty("member_uuid_2", r.member_uuid_2);
            o.addProperty("member_name", other.name);
            o.addProperty("member_lastname", other.lastname);
            o.addProperty("shop_name", otherShop == null ? "" : otherShop.name);
            if (otherShop != null) {
                o.add("shop_profile_image", otherShop.profile_image);
            }
            o.addProperty("last_message", m.message_value_1);
            o.addProperty("last_message_type", m.message_type);
            o.addProperty("last_chat_timestamp", m.timestamp);
            o.addProperty("unread_message", unread);
            list.add(o);
        }
        return list;
    }

    private JsonElement chatMessages(Request req) {
        Member dest = destMember(req);
        long since = req.get("since").isEmpty() ? 0 : parseLong(req.get("since"), "since");
        Room room = room(req.me.uuid, dest.uuid);
        JsonArray list = new JsonArray();
        if (room == null) {
            return list;
        }
        List<Message> found = new ArrayList<>();
        for (Message m : mSeed.chat_messages) {
            if (m.room_id.equals(room.room_id) && m.timestamp > since) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparingLong(m -> m.timestamp));
        for (Message m : found) {
            list.add(mGson.toJsonTree(m));
        }
        return list;
    }

    private JsonElement chatSend(Request req) {
        Member dest = destMember(req);
        if (dest.id == req.me.id) {
            throw new ApiError(400, 1002, "Cannot chat with yourself");
        }
        int type = req.get("message_type").isEmpty() ? 1 : parseInt(req.get("message_type"), "message_type");
        if (type < 1 || type > 3) {
            throw new ApiError(400, 1002, "message_type must be 1, 2 or 3");
        }
        Room room = room(req.me.uuid, dest.uuid);
        if (room == null) {
            room = new Room();
            room.room_id = UUID.randomUUID().toString();
            room.member_uuid_1 = req.me.uuid;
            room.member_uuid_2 = dest.uuid;
            mSeed.chat_rooms.add(room);
        }
        long id = 0;
        for (Message m : mSeed.chat_messages) {
            id = Math.max(id, Long.parseLong(m.id));
        }
        Message m = new Message();
        m.id = String.valueOf(id + 1);
        m.room_id = room.room_id;
        m.timestamp = nextTime();
        m.message_type = type;
        m.message_value_1 = req.get("message_value_1");
        m.message_value_2 = req.get("message_value_2");
        m.message_value_3 = req.get("message_value_3");
        m.talker = req.me.uuid;
        m.listener = dest.uuid;
        m.listener_read = 0;
        m.listener_read_timestamp = 0;
        mSeed.chat_messages.add(m);
        return mGson.toJsonTree(m);
    }

    private JsonElement chatRead(Request req) {
        Member dest = destMember(req);
        long now = nextTime();
        for (Message m : mSeed.chat_messages) {
            if (m.talker.equals(dest.uuid) && m.listener.equals(req.me.uuid) && m.listener_read == 0) {
                m.listener_read = 1;
                m.listener_read_timestamp = now;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("timestamp", now);
        return data;
    }

    private JsonElement upload(Request req) {
        Upload file = filePart(req.raw, req.contentType);
        if (file == null || file.bytes.length == 0) {
            throw new ApiError(400, 1002, "A file part named \"file\" is required");
        }
        mUploadCount++;
        String ext = file.contentType.equals("image/png") ? ".png" : ".jpg";
        String name = "upload_" + mUploadCount + "_" + randomHex(4) + ext;
        mUploads.put(name, file);
        return customImage(new JsonPrimitive(name));
    }

    // ---------------------------------------------------------------- JSON of the models

    private JsonObject memberJson(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("uuid", m.uuid);
        o.addProperty("member_code", m.member_code);
        o.addProperty("name", m.name);
        o.addProperty("lastname", m.lastname);
        o.addProperty("telephone", m.telephone);
        o.addProperty("point", m.point);
        Shop shop = shop(m.shop_id);
        if (shop != null) {
            o.addProperty("shop_id", shop.id);
            o.addProperty("shop_uuid", shop.uuid);
            o.addProperty("shop_name", shop.name);
            o.add("shop_profile_image", shop.profile_image);
        }
        return o;
    }

    /** withMember: false for a shop nested in a product or a feed (one level of nesting only). */
    private JsonObject shopJson(Shop s, Member caller, String pageUuid, boolean withMember) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("uuid", s.uuid);
        o.addProperty("page_uuid", pageUuid == null ? s.uuid : pageUuid);
        o.addProperty("name", s.name);
        o.addProperty("detail", s.detail);
        o.addProperty("shop_condition", s.shop_condition);
        o.addProperty("shop_type", s.shop_type);
        ShopType type = shopType(s.shop_type);
        o.addProperty("shop_type_name", type == null ? "" : type.name);
        o.add("profile_image", s.profile_image);
        o.add("images", s.images);
        if (withMember) {
            o.add("member", memberJson(member(s.member_id)));
        }
        Follow f = caller == null ? null : follow(mSeed.shop_follows, caller.id, s.id);
        o.add("shop_follow_id", f == null ? JsonNull.INSTANCE : new JsonPrimitive(String.valueOf(f.id)));
        o.addProperty("is_open", s.is_open);
        o.addProperty("is_start", s.is_start);
        o.addProperty("latitude", s.latitude == null ? "" : s.latitude);
        o.addProperty("longitude", s.longitude == null ? "" : s.longitude);
        addPlace(o, s.province_id, s.district_id);
        o.addProperty("last_active", s.last_active);
        return o;
    }

    private JsonObject productJson(Product p, Member caller, String pageUuid) {
        Shop shop = shop(p.shop_id);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("uuid", p.uuid);
        o.addProperty("page_uuid", pageUuid == null ? p.uuid : pageUuid);
        o.addProperty("name", p.name);
        o.addProperty("detail", p.detail);
        o.addProperty("point", p.point);
        o.addProperty("created", p.created);
        o.add("images", p.images);
        o.add("shop", shopJson(shop, caller, null, false));
        o.addProperty("shop_id", p.shop_id);
        o.add("member", memberJson(member(shop.member_id)));
        o.addProperty("category_uuid", p.category_uuid);
        addPlace(o, p.province_id, p.district_id);
        Follow f = caller == null ? null : follow(mSeed.product_follows, caller.id, p.id);
        o.add("product_follow_id", f == null ? JsonNull.INSTANCE : new JsonPrimitive(String.valueOf(f.id)));
        o.addProperty("is_valid", p.is_valid);
        return o;
    }

    private JsonArray productList(List<Product> products, Member caller) {
        JsonArray list = new JsonArray();
        for (Product p : products) {
            list.add(productJson(p, caller, null));
        }
        return list;
    }

    private JsonObject feedJson(Feed f, Member caller) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", f.uuid);
        o.addProperty("topic", f.topic);
        o.addProperty("created", f.created);
        o.add("shop", shopJson(shop(f.shop_id), caller, null, false));
        o.add("images", f.images);
        if (f.product_uuid != null) {
            o.addProperty("product_uuid", f.product_uuid);
        }
        return o;
    }

    private JsonObject provinceJson(Province p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name_th", p.name_th);
        o.addProperty("name_en", p.name_en);
        return o;
    }

    private void addPlace(JsonObject o, int provinceId, int districtId) {
        for (Province p : mSeed.provinces) {
            if (p.id == provinceId) {
                o.add("province", provinceJson(p));
            }
            for (District d : p.districts) {
                if (d.id == districtId) {
                    o.add("district", mGson.toJsonTree(d));
                }
            }
        }
    }

    // ---------------------------------------------------------------- lookups and helpers

    private Member member(int id) {
        for (Member m : mSeed.members) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private Member memberByCode(String code) {
        for (Member m : mSeed.members) {
            if (m.member_code.equals(code)) {
                return m;
            }
        }
        return null;
    }

    private Member memberByUuid(String uuid) {
        for (Member m : mSeed.members) {
            if (m.uuid.equals(uuid)) {
                return m;
            }
        }
        return null;
    }

    private Member destMember(Request req) {
        Member dest = memberByUuid(req.get("dest_uuid"));
        if (dest == null) {
            throw new ApiError(404, 1004, "Member not found");
        }
        return dest;
    }

    private Shop shop(int id) {
        for (Shop s : mSeed.shops) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    private Shop shopByUuid(String uuid) {
        for (Shop s : mSeed.shops) {
            if (s.uuid.equals(uuid)) {
                return s;
            }
        }
        throw new ApiError(404, 1004, "Shop not found");
    }

    private Shop ownShop(Member me) {
        Shop shop = shop(me.shop_id);
        if (shop == null) {
            throw new ApiError(404, 1004, "Shop not found");
        }
        return shop;
    }

    private ShopType shopType(int id) {
        for (ShopType t : mSeed.shop_types) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private Category category(String uuid) {
        for (Category c : mSeed.categories) {
            if (c.uuid.equals(uuid)) {
                return c;
            }
            for (Category sub : c.subcategories) {
                if (sub.uuid.equals(uuid)) {
                    return sub;
                }
            }
        }
        return null;
    }

    private Product product(int id) {
        for (Product p : mSeed.products) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    private Product productOrNull(String uuid) {
        for (Product p : mSeed.products) {
            if (p.uuid.equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    private Product productByUuid(String uuid) {
        Product p = productOrNull(uuid);
        if (p == null) {
            throw new ApiError(404, 1004, "Product not found");
        }
        return p;
    }

    private Product ownProduct(Request req) {
        Product product = productByUuid(req.get("product_uuid"));
        if (product.shop_id != req.me.shop_id) {
            throw new ApiError(400, 1002, "Only the owner may change this product");
        }
        return product;
    }

    private static Follow follow(List<Follow> follows, int memberId, int targetId) {
        for (Follow f : follows) {
            if (f.member_id == memberId && f.target_id == targetId) {
                return f;
            }
        }
        return null;
    }

    private Follow newFollow(List<Follow> follows, int memberId, int targetId) {
        Follow f = new Follow();
        f.id = mNextFollowId++;
        f.uuid = UUID.randomUUID().toString();
        f.member_id = memberId;
        f.target_id = targetId;
        follows.add(f);
        return f;
    }

    /** The member's follows, newest (highest id) first. */
    private static List<Follow> followsOf(List<Follow> follows, int memberId) {
        List<Follow> mine = new ArrayList<>();
        for (Follow f : follows) {
            if (f.member_id == memberId) {
                mine.add(f);
            }
        }
        mine.sort(Comparator.comparingInt((Follow f) -> f.id).reversed());
        return mine;
    }

    private Room room(String uuidA, String uuidB) {
        for (Room r : mSeed.chat_rooms) {
            if ((r.member_uuid_1.equals(uuidA) && r.member_uuid_2.equals(uuidB))
                    || (r.member_uuid_1.equals(uuidB) && r.member_uuid_2.equals(uuidA))) {
                return r;
            }
        }
        return null;
    }

    /**
     * The PAGE items after the one whose cursor equals last (first page when last is empty); an
     * unknown cursor gives []. altCursor, when given, is also accepted as a cursor (the item's own
     * uuid in the "like by me" lists, whose cursor is page_uuid).
     */
    private static <T> List<T> page(List<T> items, Function<T, String> cursor, Function<T, String> altCursor, String last) {
        int start = 0;
        if (last != null && !last.isEmpty() && !last.equals("null")) {
            start = -1;
            for (int i = 0; i < items.size() && start < 0; i++) {
                if (last.equals(cursor.apply(items.get(i)))) {
                    start = i + 1;
                }
            }
            for (int i = 0; altCursor != null && i < items.size() && start < 0; i++) {
                if (last.equals(altCursor.apply(items.get(i)))) {
                    start = i + 1;
                }
            }
            if (start < 0) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>(items.subList(Math.min(start, items.size()), Math.min(start + PAGE, items.size())));
    }

    private static <T> List<T> window(List<T> items, int offset) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < WINDOW && i < items.size(); i++) {
            out.add(items.get((offset + i) % items.size()));
        }
        return out;
    }

    private static boolean contains(String text, String lowerKeyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    private static int parseInt(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 1002, name + " must be a number");
        }
    }

    private static long parseLong(String value, String name) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 1002, name + " must be a number");
        }
    }

    private static double parseDouble(String value, String name) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, 1002, name + " must be a number");
        }
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Milliseconds, strictly increasing over the server's life. */
    private long nextTime() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    private long parseTime(String iso) {
        long t = OffsetDateTime.parse(iso, ISO).toInstant().toEpochMilli();
        mLastTime = Math.max(mLastTime, t);
        return t;
    }

    private static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms).atOffset(ZONE));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- images

    /** A seed image name becomes its absolute URL (and is remembered as servable). */
    private String imageUrl(String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty() || nameOrUrl.startsWith("http")) {
            return nameOrUrl;
        }
        mSeedImages.add(nameOrUrl);
        return mImageBase + nameOrUrl;
    }

    /** A seed image name becomes a CustomImage; a CustomImage object is kept as it is. */
    private JsonElement customImage(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (e.isJsonPrimitive()) {
            String url = imageUrl(e.getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("small", url);
            o.addProperty("medium", url);
            o.addProperty("large", url);
            return o;
        }
        return e;
    }

    private JsonArray customImages(JsonArray images) {
        JsonArray out = new JsonArray();
        if (images != null) {
            for (JsonElement e : images) {
                out.add(customImage(e));
            }
        }
        return out;
    }

    private synchronized Upload image(String name) {
        Upload upload = mUploads.get(name);
        if (upload != null) {
            return upload;
        }
        if (!mSeedImages.contains(name)) {
            return null;
        }
        byte[] png = mPngCache.get(name);
        if (png == null) {
            float hue = (name.hashCode() & 0xffff) / 65535f;
            int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            png = out.toByteArray();
            mPngCache.put(name, png);
        }
        Upload generated = new Upload();
        generated.bytes = png;
        generated.contentType = "image/png";
        return generated;
    }

    /** The part named "file" of a multipart/form-data body, or null. */
    private static Upload filePart(byte[] raw, String contentType) {
        if (contentType == null) {
            return null;
        }
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int headerEnd = all.indexOf("\r\n\r\n", start);
            int next = headerEnd < 0 ? -1 : all.indexOf("\r\n" + delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = all.substring(start, headerEnd);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                Upload u = new Upload();
                u.bytes = all.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher filename = PART_FILENAME.matcher(headers);
                String lowerFile = filename.find() ? filename.group(1).toLowerCase(Locale.ROOT) : "";
                String lowerHeaders = headers.toLowerCase(Locale.ROOT);
                boolean png = lowerFile.endsWith(".png")
                        || (!lowerFile.endsWith(".jpg") && !lowerFile.endsWith(".jpeg") && lowerHeaders.contains("image/png"));
                u.contentType = png ? "image/png" : "image/jpeg";
                return u;
            }
            pos = next + 2;
        }
        return null;
    }

    // ---------------------------------------------------------------- types

    private interface Handler {
        JsonElement handle(Request req);
    }

    private static final class Route {
        boolean open;
        Handler handler;
    }

    private static final class Request {
        final Map<String, String> params = new HashMap<>();
        byte[] raw;
        String contentType;
        String token;
        Member me;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        boolean has(String key) {
            return params.containsKey(key);
        }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int httpCode;
        final int status;

        ApiError(int httpCode, int status, String message) {
            super(message);
            this.httpCode = httpCode;
            this.status = status;
        }
    }

    private static final class Upload {
        byte[] bytes;
        String contentType;
    }

    // Seed file shapes (field names are the seed's keys); transient fields are runtime only.

    private static final class Seed {
        List<Member> members;
        List<ShopType> shop_types;
        List<Category> categories;
        List<Province> provinces;
        List<Shop> shops;
        List<Product> products;
        List<Feed> feeds;
        List<Follow> shop_follows;
        List<Follow> product_follows;
        List<Video> videos;
        List<News> news;
        List<Room> chat_rooms;
        List<Message> chat_messages;
    }

    private static final class Member {
        int id;
        String uuid;
        String member_code;
        String name;
        String lastname;
        String telephone;
        String password_hash;
        int point;
        int shop_id;
    }

    private static final class ShopType {
        int id;
        String uuid;
        String name;
        String image;
    }

    private static final class Category {
        int id;
        String uuid;
        String name;
        String image;
        List<Category> subcategories;
    }

    private static final class Province {
        int id;
        String name_th;
        String name_en;
        List<District> districts;
    }

    private static final class District {
        int id;
        String name_th;
        String name_en;
    }

    private static final class Shop {
        int id;
        String uuid;
        int member_id;
        String name;
        String detail;
        String shop_condition;
        int shop_type;
        JsonElement profile_image;
        JsonArray images;
        int is_open;
        int is_start;
        String latitude;
        String longitude;
        int province_id;
        int district_id;
        String last_active;
    }

    private static final class Product {
        int id;
        String uuid;
        int shop_id;
        String category_uuid;
        String name;
        String detail;
        int point;
        String created;
        JsonArray images;
        int is_valid;
        int province_id;
        int district_id;
        transient long time;
    }

    private static final class Feed {
        String uuid;
        int shop_id;
        String topic;
        String created;
        JsonArray images;
        String product_uuid;
        transient long time;
    }

    private static final class Follow {
        int id;
        String uuid;
        int member_id;
        int target_id;
    }

    private static final class Video {
        String uuid;
        String thumbnail_url;
        String video_ref;
    }

    private static final class News {
        String uuid;
        String topic;
        String detail;
        JsonElement image;
    }

    private static final class Room {
        String room_id;
        String member_uuid_1;
        String member_uuid_2;
    }

    private static final class Message {
        String id;
        String room_id;
        long timestamp;
        String message_value_1;
        String message_value_2;
        String message_value_3;
        int message_type;
        String talker;
        String listener;
        int listener_read;
        long listener_read_timestamp;
    }
}
