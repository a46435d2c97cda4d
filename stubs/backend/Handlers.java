// A small replacement for the app's backend, which can't be had here: the answer to each path
// the app calls, in the shape its caller reads (see the comment on each handler). Called with the
// Backend's lock held.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import backend.Backend.Post;
import backend.Backend.User;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Handlers {
    private static final Pattern CN_MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern OTHER_MOBILE = Pattern.compile("\\d{5,15}");
    private static final Pattern HEX64 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Backend b;
    private final Data data;

    Handlers(Backend backend) {
        this.b = backend;
        this.data = backend.data;
    }

    Reply handle(Request r) {
        String p = r.path;
        String m = r.method;
        switch (p) {
            case "/imapptoc/v1/senser/config/base": return get(m, () -> baseConfig(r));
            case "/imapptoc/imtc/net/queryIpInfo": return get(m, () -> queryIpInfo(r));
            case "/imapptoc/grayscale/queryPlatformRnConfig": return get(m, () -> rnConfig());
            case "/imapptoc/dashboard/getOpenBanner": return get(m, () -> openBanner(r));
            case "/imapptoc/user/pv/save": return post(m, () -> pvSave(r));
            case "/imapptoc/toc/xhs/point": return post(m, () -> xhsPoint(r));
            case "/imapptoc/user/location/config": return get(m, () -> locationConfig());
            case "/imapptoc/user/location/upload": return post(m, () -> locationUpload(r));
            case "/imapptoc/user/first/enter": return post(m, () -> firstEnter(r));
            case "/imapptoc/user/first/open": return post(m, () -> firstOpen(r));
            case "/imapptoc/user/app/info/switch": return get(m, () -> appInfoSwitch(r));
            case "/imapptoc/user/app/info/upload": return post(m, () -> appInfoUpload(r));
            case "/imapptoc/user/get/version": return version(r);
            case "/imapptoc/user/info": return get(m, () -> userInfo(r));
            case "/imapptoc/dashboard/save/privacy/agreement": return get(m, () -> privacyAgreement(r));
            case "/imapptoc/toc/payment/pay/url": return post(m, () -> payUrl(r));
            case "/imapptoc/user/collect/txToken": return post(m, () -> txToken(r));
            case "/v5/rapidauth/validate": return post(m, () -> rapidauthValidate(r));
            case "/imapptoc/user/login": return post(m, () -> login(r));
            case "/imapptoc/imtc/senser/region/user/queryLastRegionType": return get(m, () -> lastRegion(r));
            case "/imapptoc/community/user/draft/info": return get(m, () -> draftInfo(r));
            case "/imapptoc/wear/operation/basic": return post(m, () -> operationBasic(r));
            case "/imapptoc/wear/operation/update": return post(m, () -> operationUpdate(r));
            case "/imapptoc/wear/v2/detail/info": return post(m, () -> detailInfo(r));
            case "/imapptoc/wear/spu/relation": return post(m, () -> spuRelation(r));
            case "/imapptoc/wear/list/browsed": return post(m, () -> productList(r, "browsed"));
            case "/imapptoc/wear/list/added": return post(m, () -> productList(r, "added"));
            case "/imapptoc/wear/list/purchased": return post(m, () -> productList(r, "purchased"));
            case "/imapptoc/center/upload/file/imappImgSearch": return post(m, () -> upload(r));
            case "/imapptoc/tencent/cos/get/credential": return get(m, () -> cosCredential(r));
            case "/imapptoc/pay/orderNo/report": return get(m, () -> orderReport(r));
            case "/imapptoc/grayscale/user/log/update": return post(m, () -> grayscaleLog(r));
            case "/": return get(m, () -> publicIp(r));
            case "/json": return get(m, () -> ipInfo(r, r.clientAddress()));
            default: break;
        }
        if (p.startsWith("/imapptoc/wx/param/config/")) {
            return get(m, () -> promotion(p.substring("/imapptoc/wx/param/config/".length())));
        }
        if (p.startsWith("/json/")) {
            return get(m, () -> ipInfo(r, decode(p.substring("/json/".length()))));
        }
        if (p.startsWith("/cos/")) {
            return cosObject(r, decode(p.substring("/cos/".length())));
        }
        if (p.startsWith("/files/")) {
            return get(m, () -> storedFile(p));
        }
        if (p.startsWith("/static/img/")) {
            return get(m, () -> image(p));
        }
        if (p.startsWith("/download/")) {
            return get(m, () -> download(r, p));
        }
        if (p.startsWith("/logstores/")) {
            return post(m, () -> slsPostLogs(r));
        }
        if (data.object("pages").has(p)) {
            return get(m, () -> new Reply(200, "text/html; charset=utf-8",
                    Data.text(data.object("pages"), p, "").getBytes(StandardCharsets.UTF_8)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", 404);
        o.addProperty("msg", "no such path: " + p);
        return Reply.json(404, o);
    }

    // ---- start-up and shell ----

    /**
     * GET /imapptoc/v1/senser/config/base. No "status" (FlashActivity reads it in its fail path):
     * loginVersion and the SLS keys from the config, uid derived from the device the baseparams
     * header names (or from the caller's address without one).
     */
    private Reply baseConfig(Request r) {
        JsonObject config = data.config();
        String device = deviceKey(r);
        JsonObject o = new JsonObject();
        o.addProperty("loginVersion", (int) Data.number(config, "loginVersion", 2));
        o.addProperty("uid", "U" + sha256("uid:" + device).substring(0, 16));
        o.addProperty("accessId", Data.text(config, "accessId", ""));
        o.addProperty("accessKey", Data.text(config, "accessKey", ""));
        o.addProperty("serverTime", System.currentTimeMillis());
        return Reply.json(200, o);
    }

    /** GET /imapptoc/imtc/net/queryIpInfo: regionCode and areaType of the caller's address. */
    private Reply queryIpInfo(Request r) {
        String ip = r.clientAddress();
        JsonObject region = data.region(ip);
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("msg", "success");
        o.addProperty("ip", ip);
        o.addProperty("regionCode", Data.text(region, "regionCode", "zh"));
        o.addProperty("areaType", Data.number(region, "areaType", 1));
        return Reply.json(200, o);
    }

    /** GET /imapptoc/grayscale/queryPlatformRnConfig: data.imtcAndroidRnEnabled from the config. */
    private Reply rnConfig() {
        JsonObject d = new JsonObject();
        d.addProperty("imtcAndroidRnEnabled", Data.flag(data.config(), "rnEnabled"));
        return Reply.ok(d);
    }

    /** GET /imapptoc/dashboard/getOpenBanner: data.bannerImg, redirectUrl, bootBannerTime. */
    private Reply openBanner(Request r) {
        JsonObject banner = data.object("banner");
        if (banner.size() == 0) {
            return Reply.fail(404, "no open banner");
        }
        JsonObject d = new JsonObject();
        d.addProperty("bannerImg", absolute(r, Data.text(banner, "image", "")));
        d.addProperty("redirectUrl", Data.text(banner, "redirectUrl", ""));
        d.addProperty("bootBannerTime", banner.has("bootBannerTime") ? banner.get("bootBannerTime").getAsDouble() : 3);
        return Reply.ok(d);
    }

    /**
     * GET /imapptoc/wx/param/config/{p}: data is the promotion's parameters as JSON text (channel,
     * saler, promotionLink), which the app parses again.
     */
    private Reply promotion(String code) {
        String key = decode(code);
        JsonObject promotions = data.object("promotions");
        if (!promotions.has(key)) {
            return Reply.fail(404, "no promotion " + key);
        }
        return Reply.ok(Reply.GSON.toJson(promotions.get(key)));
    }

    /** POST /imapptoc/user/pv/save {linkCode, sourceType, platForm}: kept (see received()). */
    private Reply pvSave(Request r) {
        JsonObject body = r.jsonObject();
        String linkCode = Data.text(body, "linkCode", "");
        if (linkCode.isEmpty()) {
            return Reply.fail(400, "linkCode is required");
        }
        JsonObject d = new JsonObject();
        d.addProperty("linkCode", linkCode);
        User user = user(r);
        if (user != null) {
            d.addProperty("userId", user.userId);
        }
        return Reply.ok(d);
    }

    /** POST /imapptoc/toc/xhs/point {paramUrl}: kept (see received()). */
    private Reply xhsPoint(Request r) {
        String paramUrl = Data.text(r.jsonObject(), "paramUrl", "");
        if (paramUrl.isEmpty()) {
            return Reply.fail(400, "paramUrl is required");
        }
        return Reply.ok((JsonElement) null);
    }

    /** GET /imapptoc/user/location/config?type= (token): data.locationSwitch, the config's switch. */
    private Reply locationConfig() {
        JsonObject d = new JsonObject();
        d.addProperty("locationSwitch", Data.flag(data.config(), "locationSwitch"));
        return Reply.ok(d);
    }

    /** POST /imapptoc/user/location/upload {longitude, latitude, type, deviceId} with the user's token. */
    private Reply locationUpload(Request r) {
        loggedIn(r);
        JsonObject body = r.jsonObject();
        if (Data.text(body, "longitude", "").isEmpty() || Data.text(body, "latitude", "").isEmpty()) {
            return Reply.fail(400, "longitude and latitude are required");
        }
        return Reply.ok((JsonElement) null);
    }

    /** POST /imapptoc/user/first/enter {code, userId, text, deviceId, ...}: kept (see received()). */
    private Reply firstEnter(Request r) {
        JsonObject body = r.jsonObject();
        if (Data.text(body, "code", "").isEmpty() || Data.text(body, "deviceId", "").isEmpty()) {
            return Reply.fail(400, "code and deviceId are required");
        }
        return Reply.ok((JsonElement) null);
    }

    /** POST /imapptoc/user/first/open {deviceId, oaid, afId, appVersion, platForm}: kept (see received()). */
    private Reply firstOpen(Request r) {
        if (Data.text(r.jsonObject(), "deviceId", "").isEmpty()) {
            return Reply.fail(400, "deviceId is required");
        }
        return Reply.ok((JsonElement) null);
    }

    /** GET /imapptoc/user/app/info/switch (token): data {collectSwitch, appList} from the config and data. */
    private Reply appInfoSwitch(Request r) {
        loggedIn(r);
        JsonObject d = new JsonObject();
        d.addProperty("collectSwitch", Data.flag(data.config(), "appInfoSwitch"));
        d.add("appList", data.array("appList"));
        return Reply.ok(d);
    }

    /** POST /imapptoc/user/app/info/upload {deviceId, appInfoList: [{appInfoId, androidAppId, installed}]} (token). */
    private Reply appInfoUpload(Request r) {
        loggedIn(r);
        if (!r.jsonObject().has("appInfoList")) {
            return Reply.fail(400, "appInfoList is required");
        }
        return Reply.ok((JsonElement) null);
    }

    /**
     * POST /imapptoc/user/get/version {appPlatform, appVersion, currentRnVersion, deviceId,
     * userId?} (the body may be "null"; a GET reads the same keys from the query). data.androidVersion
     * is the shipped latest version code; when it is newer than appVersion ("2.0.13" is 200013)
     * the update title, description and download URL come with it, and androidForceUpdateApp is
     * "1" when the data forces it or appVersion is below minSupportedVersion. The H5 bundle version
     * and its zip URL always come; rnUpdate is "1" when the shipped RN version is newer.
     */
    private Reply version(Request r) {
        if (!r.method.equals("POST") && !r.method.equals("GET")) {
            return methodNotAllowed();
        }
        JsonObject req = r.method.equals("POST") ? r.jsonObject() : new JsonObject();
        r.query.forEach((k, v) -> {
            if (!req.has(k)) {
                req.addProperty(k, v);
            }
        });
        JsonObject app = data.app();
        long latest = Data.number(app, "androidVersion", 0);
        long client = versionCode(Data.text(req, "appVersion", ""));
        boolean newer = client < 0 || latest > client;
        boolean force = newer && (Data.flag(app, "forceUpdate")
                || (client >= 0 && client < Data.number(app, "minSupportedVersion", 0)));
        JsonObject d = new JsonObject();
        d.addProperty("androidVersion", String.valueOf(latest));
        d.addProperty("androidUpdateSwitch", newer ? "1" : "0");
        d.addProperty("androidForceUpdateApp", force ? "1" : "0");
        d.addProperty("forceUpdateApp", force ? "1" : "0");
        d.addProperty("androidImmediatelyUpdate", force ? "1" : "0");
        d.addProperty("updateTitle", newer ? Data.text(app, "updateTitle", "") : "");
        d.addProperty("updateDescription", newer ? Data.text(app, "updateDescription", "") : "");
        d.addProperty("androidUpdateDescription", newer ? Data.text(app, "updateDescription", "") : "");
        d.addProperty("androidDownloadUrl", newer
                ? absolute(r, "/download/app/" + Data.text(app, "apkName", "app.apk")) : "");
        JsonObject h5 = data.object("h5");
        if (h5.has("version")) {
            String h5Version = Data.text(h5, "version", "");
            d.addProperty("h5Version", h5Version);
            d.addProperty("h5DownloadUrl", absolute(r, "/download/h5/www-" + h5Version + ".zip"));
        }
        String rnShipped = Data.text(app, "rnVersion", "");
        String rnClient = Data.text(req, "currentRnVersion", "");
        d.addProperty("rnUpdate", !rnShipped.isEmpty() && compareDotted(rnShipped, rnClient) > 0 ? "1" : "0");
        d.addProperty("currentGrayscaleConfigId", Data.text(data.config(), "grayscaleConfigId", ""));
        if (app.has("secStartedAt")) {
            d.addProperty("secStartedAt", String.valueOf(Data.number(app, "secStartedAt", 0)));
        }
        if (app.has("secStoppedAt")) {
            d.addProperty("secStoppedAt", String.valueOf(Data.number(app, "secStoppedAt", 0)));
        }
        return Reply.ok(d);
    }

    /** POST /imapptoc/toc/payment/pay/url: data is the card payment page URL from the config. */
    private Reply payUrl(Request r) {
        String url = Data.text(data.config(), "waikaPayUrl", "");
        if (url.isEmpty()) {
            return Reply.fail(404, "no payment page");
        }
        return Reply.ok(absolute(r, url));
    }

    /** POST /imapptoc/grayscale/user/log/update {deviceId, grayscaleConfigId, updatedRnVersion}. */
    private Reply grayscaleLog(Request r) {
        JsonObject body = r.jsonObject();
        if (Data.text(body, "deviceId", "").isEmpty() || Data.text(body, "updatedRnVersion", "").isEmpty()) {
            return Reply.fail(400, "deviceId and updatedRnVersion are required");
        }
        return Reply.ok((JsonElement) null);
    }

    // ---- login and user ----

    /**
     * POST /v5/rapidauth/validate?sdkappid=&random= {sig, carrier, token, time} (Tencent's number
     * check). The reply has no "status": {result 0, errmsg, mobile} where the mobile is derived
     * from the carrier token (same token, same number); a missing field gives a non-zero result.
     */
    private Reply rapidauthValidate(Request r) {
        // Unlike Tencent's real number check, which verifies sig against the app's key and returns
        // the number the carrier reports, this stub only checks that sig is 64 hex characters and
        // that time is digits. It then makes the mobile up from a hash of the token. The same
        // token therefore always yields the same number, and any well-formed request succeeds.
        JsonObject body = r.jsonObject();
        JsonObject o = new JsonObject();
        String token = Data.text(body, "token", "");
        String sig = Data.text(body, "sig", "");
        String time = Data.text(body, "time", "");
        String carrier = Data.text(body, "carrier", "");
        String problem = null;
        if (r.query.getOrDefault("sdkappid", "").isEmpty() || r.query.getOrDefault("random", "").isEmpty()) {
            problem = "sdkappid and random are required";
        } else if (token.isEmpty()) {
            problem = "token is required";
        } else if (!HEX64.matcher(sig).matches()) {
            problem = "sig is not a SHA-256 hex digest";
        } else if (!time.matches("\\d+")) {
            problem = "time is required";
        }
        if (problem != null) {
            o.addProperty("result", 1001);
            o.addProperty("errmsg", problem);
            return Reply.json(200, o);
        }
        o.addProperty("result", 0);
        o.addProperty("errmsg", "OK");
        o.addProperty("mobile", mobileForCarrierToken(carrier, token));
        o.addProperty("carrier", carrier);
        return Reply.json(200, o);
    }

    /** The number a carrier token stands for: a carrier prefix and 8 digits from its hash. */
    static String mobileForCarrierToken(String carrier, String token) {
        String prefix = switch (carrier) {
            case "1" -> "138";
            case "2" -> "156";
            case "3" -> "189";
            default -> "170";
        };
        // The 12 hex characters of the hash are read as a number and reduced to 8 decimal digits,
        // zero-padded by the format.
        long digits = Long.parseLong(sha256("carrier:" + token).substring(0, 12), 16) % 100_000_000L;
        return prefix + String.format("%08d", digits);
    }

    /**
     * POST /imapptoc/user/login {mobile, countryCode, loginType, deviceType, registrationId,
     * txPushToken, deviceId, black_box}: data {accessToken, userId, mobile, countryCode,
     * businessType "0" for a new user, "1" for a known one}; a bad number fails with
     * data.errorMessage.
     */
    private Reply login(Request r) {
        JsonObject body = r.jsonObject();
        String mobile = Data.text(body, "mobile", "").trim();
        String countryCode = Data.text(body, "countryCode", "86").trim();
        if (countryCode.isEmpty()) {
            countryCode = "86";
        }
        boolean valid = countryCode.equals("86") ? CN_MOBILE.matcher(mobile).matches() : OTHER_MOBILE.matcher(mobile).matches();
        if (!valid) {
            return Reply.fail(400, "invalid mobile number");
        }
        Login login = loginUser(mobile, countryCode);
        JsonObject d = new JsonObject();
        d.addProperty("accessToken", login.token());
        d.addProperty("userId", login.user().userId);
        d.addProperty("mobile", login.user().mobile);
        d.addProperty("countryCode", login.user().countryCode);
        d.addProperty("businessType", login.created() ? "0" : "1");
        return Reply.ok(d);
    }

    record Login(User user, String token, boolean created) {
    }

    Login loginUser(String mobile, String countryCode) {
        User user = b.usersByMobile.get(countryCode + "-" + mobile);
        boolean created = user == null;
        if (created) {
            user = new User(b.nextUserId++, mobile, countryCode);
            b.usersByMobile.put(countryCode + "-" + mobile, user);
            b.usersById.put(user.userId, user);
        }
        String token = randomHex(16);
        b.tokens.put(token, user.userId);
        return new Login(user, token, created);
    }

    /** GET /imapptoc/user/info (token): data {userId (a number), mobile, countryCode, nickName}. */
    private Reply userInfo(Request r) {
        User user = loggedIn(r);
        JsonObject d = new JsonObject();
        d.addProperty("userId", user.userId);
        d.addProperty("mobile", user.mobile);
        d.addProperty("countryCode", user.countryCode);
        d.addProperty("nickName", "user" + user.mobile.substring(Math.max(0, user.mobile.length() - 4)));
        return Reply.ok(d);
    }

    /** GET /imapptoc/dashboard/save/privacy/agreement (token): marks the user's acceptance. */
    private Reply privacyAgreement(Request r) {
        loggedIn(r);
        return Reply.ok((JsonElement) null);
    }

    /** POST /imapptoc/user/collect/txToken (token) {deviceId, registrationId, txPushToken, ...}. */
    private Reply txToken(Request r) {
        loggedIn(r);
        JsonObject body = r.jsonObject();
        if (Data.text(body, "txPushToken", "").isEmpty() && Data.text(body, "registrationId", "").isEmpty()) {
            return Reply.fail(400, "txPushToken or registrationId is required");
        }
        return Reply.ok((JsonElement) null);
    }

    /**
     * GET /imapptoc/imtc/senser/region/user/queryLastRegionType?regionCode= (token): data.regionCode
     * is the user's last region; a user without one takes the given code (or the caller's
     * address's region).
     */
    private Reply lastRegion(Request r) {
        User user = loggedIn(r);
        if (user.regionCode == null || user.regionCode.isEmpty()) {
            String given = r.query.getOrDefault("regionCode", "");
            user.regionCode = given.isEmpty() || given.equals("null")
                    ? Data.text(data.region(r.clientAddress()), "regionCode", "zh") : given;
        }
        JsonObject d = new JsonObject();
        d.addProperty("regionCode", user.regionCode);
        return Reply.ok(d);
    }

    // ---- community ----

    /** GET /imapptoc/community/user/draft/info (token): data {wearNo, ...} of the latest draft, no data without one. */
    private Reply draftInfo(Request r) {
        User user = loggedIn(r);
        Post draft = null;
        for (Post p : b.posts.values()) {
            if (p.userId == user.userId && !p.published && (draft == null || p.updatedAt >= draft.updatedAt)) {
                draft = p;
            }
        }
        if (draft == null) {
            return Reply.ok((JsonElement) null);
        }
        JsonObject d = new JsonObject();
        d.addProperty("wearNo", draft.wearNo);
        d.addProperty("title", draft.title);
        d.addProperty("content", draft.content);
        d.addProperty("imageCount", draft.imageLabelInfo.size());
        return Reply.ok(d);
    }

    /** POST /imapptoc/wear/operation/basic (token) {userId, wearNo, operateType "2"}: "2" discards the draft. */
    private Reply operationBasic(Request r) {
        User user = loggedIn(r);
        JsonObject body = r.jsonObject();
        String claimed = Data.text(body, "userId", "");
        if (!claimed.isEmpty() && !claimed.equals(String.valueOf(user.userId))) {
            return Reply.fail(403, "userId does not match the token");
        }
        String operateType = Data.text(body, "operateType", "");
        if (!operateType.equals("2")) {
            return Reply.fail(400, "unsupported operateType " + operateType);
        }
        Post post = b.posts.get(Data.text(body, "wearNo", ""));
        if (post == null || post.userId != user.userId || post.published) {
            return Reply.fail(404, "no such draft");
        }
        b.posts.remove(post.wearNo);
        JsonObject d = new JsonObject();
        d.addProperty("wearNo", post.wearNo);
        return Reply.ok(d);
    }

    /**
     * POST /imapptoc/wear/operation/update (token) DocumentModule {title, content,
     * imageLabelInfo[], spuIds[], operateType, wearNo, wearSource, expandJson}: operateType "3"
     * (or "1") publishes, "4" (or "5") saves a draft; an empty wearNo makes a new post. Publishing
     * needs an image and content, and every spuId must name a product. data {wearNo, published}.
     */
    private Reply operationUpdate(Request r) {
        User user = loggedIn(r);
        JsonObject body = r.jsonObject();
        String operateType = Data.text(body, "operateType", "");
        boolean publish;
        switch (operateType) {
            case "1", "3" -> publish = true;
            case "4", "5" -> publish = false;
            default -> {
                return Reply.fail(400, "unsupported operateType " + operateType);
            }
        }
        JsonArray images = body.has("imageLabelInfo") && body.get("imageLabelInfo").isJsonArray()
                ? body.getAsJsonArray("imageLabelInfo") : new JsonArray();
        List<String> spuIds = new ArrayList<>();
        if (body.has("spuIds") && body.get("spuIds").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("spuIds")) {
                spuIds.add(e.getAsString());
            }
        }
        String title = Data.text(body, "title", "");
        String content = Data.text(body, "content", "");
        if (publish) {
            if (images.size() == 0) {
                return Reply.fail(400, "a post needs at least one image");
            }
            for (JsonElement e : images) {
                if (!e.isJsonObject() || Data.text(e.getAsJsonObject(), "imgUrl", "").isEmpty()) {
                    return Reply.fail(400, "every image needs an imgUrl");
                }
            }
            if (content.isBlank()) {
                return Reply.fail(400, "a post needs content");
            }
            for (String id : spuIds) {
                if (data.product(id) == null) {
                    return Reply.fail(400, "unknown spuId " + id);
                }
            }
        } else if (images.size() == 0 && title.isBlank() && content.isBlank()) {
            return Reply.fail(400, "an empty draft is not saved");
        }
        String wearNo = Data.text(body, "wearNo", "");
        Post post = wearNo.isEmpty() ? null : b.posts.get(wearNo);
        if (post != null && post.userId != user.userId) {
            return Reply.fail(403, "the post belongs to another user");
        }
        if (post == null) {
            if (wearNo.isEmpty()) {
                wearNo = String.format("W%08d", b.nextWear++);
            }
            post = new Post(wearNo, user.userId);
            b.posts.put(wearNo, post);
        }
        post.title = title;
        post.content = content;
        post.imageLabelInfo = images.deepCopy();
        post.spuIds = spuIds;
        post.wearSource = (int) Data.number(body, "wearSource", 0);
        post.expandJson = body.has("expandJson") ? body.get("expandJson").deepCopy() : null;
        post.published = publish;
        post.operateType = operateType;
        post.updatedAt = System.nanoTime();
        JsonObject d = new JsonObject();
        d.addProperty("wearNo", post.wearNo);
        d.addProperty("published", publish);
        return Reply.ok(d);
    }

    /**
     * POST /imapptoc/wear/v2/detail/info {wearNo, userId, source}: data.wearInfoList holds the
     * post {wearNo, title, content, imageLabelInfo[], spuInfo[] (product cards)} when it is
     * published or the caller owns it; otherwise the list is empty.
     */
    private Reply detailInfo(Request r) {
        JsonObject body = r.jsonObject();
        Post post = b.posts.get(Data.text(body, "wearNo", ""));
        User user = user(r);
        String caller = user != null ? String.valueOf(user.userId) : Data.text(body, "userId", "");
        JsonArray list = new JsonArray();
        if (post != null && (post.published || String.valueOf(post.userId).equals(caller))) {
            JsonObject item = new JsonObject();
            item.addProperty("wearNo", post.wearNo);
            item.addProperty("userId", post.userId);
            item.addProperty("title", post.title);
            item.addProperty("content", post.content);
            item.add("imageLabelInfo", post.imageLabelInfo.deepCopy());
            item.add("spuInfo", cards(r, post.spuIds));
            item.addProperty("wearSource", post.wearSource);
            item.addProperty("published", post.published);
            if (post.expandJson != null) {
                item.add("expandJson", post.expandJson.deepCopy());
            }
            list.add(item);
        }
        JsonObject d = new JsonObject();
        d.add("wearInfoList", list);
        return Reply.ok(d);
    }

    /** POST /imapptoc/wear/spu/relation {spuIds[]}: data is the known products' cards, in order. */
    private Reply spuRelation(Request r) {
        JsonObject body = r.jsonObject();
        if (!body.has("spuIds") || !body.get("spuIds").isJsonArray()) {
            return Reply.fail(400, "spuIds is required");
        }
        List<String> ids = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("spuIds")) {
            if (!e.isJsonNull()) {
                ids.add(e.getAsString());
            }
        }
        return Reply.ok(cards(r, ids));
    }

    /**
     * POST /imapptoc/wear/list/{browsed,added,purchased} {pageNo (from 1), pageSize}: data
     * {isOver, spuData[] product cards, total, pageNo, pageSize}, paged from the data's lists.
     */
    private Reply productList(Request r, String name) {
        JsonObject body = r.jsonObject();
        long pageNo = Data.number(body, "pageNo", 1);
        long pageSize = Data.number(body, "pageSize", 30);
        if (pageNo < 1 || pageSize < 1 || pageSize > 100) {
            return Reply.fail(400, "pageNo must be 1 or more and pageSize 1 to 100");
        }
        List<String> ids = data.list(name);
        int from = (int) Math.min(ids.size(), (pageNo - 1) * pageSize);
        int to = (int) Math.min(ids.size(), from + pageSize);
        JsonObject d = new JsonObject();
        d.addProperty("isOver", to >= ids.size());
        d.add("spuData", cards(r, ids.subList(from, to)));
        d.addProperty("total", ids.size());
        d.addProperty("pageNo", pageNo);
        d.addProperty("pageSize", pageSize);
        return Reply.ok(d);
    }

    /** Product cards (ProductCard's fields) for the ids that name products. */
    private JsonArray cards(Request r, List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject p = data.product(id);
            if (p == null) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("spuId", id);
            c.addProperty("spuName", Data.text(p, "spuName", ""));
            c.addProperty("coverImg", absolute(r, Data.text(p, "image", "")));
            c.addProperty("categoryName", Data.text(p, "categoryName", ""));
            c.addProperty("saleStatus", Data.number(p, "saleStatus", 0));
            c.addProperty("newProductOfSeason", Data.flag(p, "newProductOfSeason"));
            c.addProperty("tagName", Data.text(p, "tagName", Data.text(p, "spuName", "")));
            if (p.has("price")) {
                c.addProperty("price", p.get("price").getAsDouble());
            }
            if (p.has("spuViewCoefficient")) {
                c.addProperty("spuViewCoefficient", Data.text(p, "spuViewCoefficient", ""));
            }
            out.add(c);
        }
        return out;
    }

    // ---- files ----

    /**
     * POST multipart /imapptoc/center/upload/file/imappImgSearch (part "file"): stores the bytes;
     * data is the URL that serves them back.
     */
    private Reply upload(Request r) {
        List<Multipart.Part> files = Multipart.files(r.header("Content-Type"), r.body);
        Multipart.Part part = files.stream().filter(f -> f.name().equals("file")).findFirst()
                .orElse(files.isEmpty() ? null : files.get(0));
        if (part == null || part.bytes().length == 0) {
            return Reply.fail(400, "a non-empty file part is required");
        }
        String id = String.valueOf(b.nextFile++);
        String name = safeName(part.filename());
        String type = part.contentType().startsWith("application/octet-stream")
                ? Media.contentType(name) : part.contentType();
        String url = r.base(b.url()) + "/files/" + id + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        b.files.put(id, new Backend.StoredFile(id, name, type, part.bytes(), url));
        return Reply.ok(url);
    }

    /** GET /files/{id}/{name}: an uploaded file. */
    private Reply storedFile(String path) {
        String[] parts = path.split("/");
        Backend.StoredFile f = parts.length >= 3 ? b.files.get(parts[2]) : null;
        if (f == null) {
            return Reply.text(404, "no such file");
        }
        return Reply.bytes(f.contentType(), f.bytes());
    }

    /**
     * GET /imapptoc/tencent/cos/get/credential: data {tmpSecretId, tmpSecretKey, sessionToken,
     * bucketName, region, systemTime (ms), startTime, expiredTime (s)}; each call issues a new
     * session the object upload accepts until it expires.
     */
    private Reply cosCredential(Request r) {
        JsonObject cos = data.object("cos");
        long now = System.currentTimeMillis();
        long seconds = Data.number(cos, "credentialSeconds", 3600);
        String session = "cos-session-" + randomHex(16);
        b.cosSessions.put(session, now + seconds * 1000);
        JsonObject d = new JsonObject();
        d.addProperty("tmpSecretId", "AKID" + randomHex(12));
        // The temporary secret id and key are random and are never checked again. Only the session
        // token is remembered, whereas real COS signs each request with the temporary key.
        d.addProperty("tmpSecretKey", randomHex(16));
        d.addProperty("sessionToken", session);
        d.addProperty("bucketName", Data.text(cos, "bucketName", "bucket"));
        d.addProperty("region", Data.text(cos, "region", ""));
        d.addProperty("systemTime", now);
        d.addProperty("startTime", now / 1000);
        d.addProperty("expiredTime", now / 1000 + seconds);
        d.addProperty("objectBaseUrl", r.base(b.url()) + "/cos/");
        return Reply.ok(d);
    }

    /**
     * PUT /cos/{key}: stores the object (an x-cos-security-token header must name a live
     * session); GET or HEAD serves it back; replies in COS's style (ETag, XML errors).
     */
    private Reply cosObject(Request r, String key) {
        if (key.isEmpty()) {
            return cosError(400, "InvalidURI", "object key is empty");
        }
        switch (r.method) {
            case "PUT", "POST" -> {
                // No Authorization signature is checked, and a PUT or POST without
                // x-cos-security-token is stored as well. Real COS rejects an unsigned write to a
                // private bucket.
                String session = r.header("x-cos-security-token");
                if (session != null && !session.isEmpty()) {
                    Long expires = b.cosSessions.get(session);
                    if (expires == null || expires < System.currentTimeMillis()) {
                        return cosError(403, "InvalidAccessKeyId", "the security token is not valid");
                    }
                }
                String type = r.header("Content-Type");
                if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")
                        || type.startsWith("application/x-www-form-urlencoded")) {
                    type = Media.contentType(key);
                }
                String url = r.base(b.url()) + "/cos/" + key;
                b.cosObjects.put(key, new Backend.StoredFile(key, key, type, r.body, url));
                return Reply.empty(200).header("ETag", "\"" + md5(r.body) + "\"")
                        .header("x-cos-request-id", randomHex(8));
            }
            case "GET", "HEAD" -> {
                Backend.StoredFile f = b.cosObjects.get(key);
                if (f == null) {
                    return cosError(404, "NoSuchKey", "The specified key does not exist.");
                }
                return Reply.bytes(f.contentType(), f.bytes()).header("ETag", "\"" + md5(f.bytes()) + "\"");
            }
            // DELETE removes the object with no token or signature check, unlike COS, which
            // requires a signed request.
            case "DELETE" -> {
                b.cosObjects.remove(key);
                return Reply.empty(204);
            }
            default -> {
                return methodNotAllowed();
            }
        }
    }

    private static Reply cosError(int code, String error, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>"
                + message + "</Message></Error>";
        return new Reply(code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** GET /static/img/{name}.png: a PNG made for an image the data names (products, banner). */
    private Reply image(String path) {
        boolean banner = path.equals(Data.text(data.object("banner"), "image", ""));
        boolean named = banner;
        for (JsonElement e : data.array("products")) {
            named |= path.equals(Data.text(e.getAsJsonObject(), "image", ""));
        }
        if (!named || !path.endsWith(".png")) {
            return Reply.text(404, "no such image");
        }
        return Reply.bytes("image/png", banner ? Media.png(path, 180, 320) : Media.png(path, 120, 160));
    }

    /**
     * GET /download/h5/www-{version}.zip: the shipped H5 bundle (its files plus "version");
     * GET /download/app/{apkName}: the latest app package (a zip naming its version).
     */
    private Reply download(Request r, String path) {
        JsonObject h5 = data.object("h5");
        String h5Version = Data.text(h5, "version", "");
        if (!h5Version.isEmpty() && path.equals("/download/h5/www-" + h5Version + ".zip")) {
            Map<String, String> entries = new LinkedHashMap<>();
            JsonObject files = h5.has("files") ? h5.getAsJsonObject("files") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                entries.put(e.getKey(), e.getValue().getAsString());
            }
            entries.put("version", h5Version);
            return Reply.bytes("application/zip", Media.zip(entries));
        }
        JsonObject app = data.app();
        if (path.equals("/download/app/" + Data.text(app, "apkName", "app.apk"))) {
            Map<String, String> entries = new LinkedHashMap<>();
            entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nVersion-Code: "
                    + Data.number(app, "androidVersion", 0) + "\r\nVersion-Name: "
                    + Data.text(app, "versionName", "") + "\r\n\r\n");
            entries.put("version.txt", String.valueOf(Data.number(app, "androidVersion", 0)));
            return Reply.bytes("application/vnd.android.package-archive", Media.zip(entries));
        }
        return Reply.text(404, "no such download");
    }

    // ---- orders ----

    /**
     * GET /imapptoc/pay/orderNo/report?orderNo=: status 1, data 1 paid / -1 closed / 0 pending,
     * msg the JSON text {"firstOrder": 1 when it is its buyer's first paid order}.
     */
    private Reply orderReport(Request r) {
        String orderNo = r.query.getOrDefault("orderNo", "");
        Backend.Order order = b.orders.get(orderNo);
        if (order == null) {
            return Reply.fail(404, "no such order " + orderNo);
        }
        order.reports++;
        int state = order.state();
        int firstOrder = 0;
        if (state == 1) {
            for (Backend.Order o : b.orders.values()) {
                if (o.mobile.equals(order.mobile) && o.state() == 1) {
                    firstOrder = o == order ? 1 : 0;
                    break;
                }
            }
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("orderNo", orderNo);
        msg.addProperty("firstOrder", firstOrder);
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("msg", Reply.GSON.toJson(msg));
        o.addProperty("data", state);
        return Reply.json(200, o);
    }

    // ---- log service and address services ----

    /**
     * POST /logstores/{logstore}/shards/lb (or /logstores/{logstore}): an SLS PostLogs body
     * {"__topic__", "__source__", "__logs__": [{key: value}], "__tags__"} as JSON (LOGClient
     * sends it uncompressed). Each group is kept; the reply is SLS's empty 200.
     */
    private Reply slsPostLogs(Request r) {
        // Unlike the real log service, no signature or Authorization header is checked. The body
        // is parsed as plain JSON text, so a compressed body fails as "body is not JSON".
        String[] parts = r.path.split("/");
        String logstore = parts.length > 2 ? decode(parts[2]) : "";
        if (logstore.isEmpty()) {
            return slsError(400, "LogStoreNotExist", "no logstore in the path");
        }
        JsonObject group;
        try {
            JsonElement e = JsonParser.parseString(r.bodyText());
            if (!e.isJsonObject()) {
                return slsError(400, "PostBodyInvalid", "body is not a log group");
            }
            group = e.getAsJsonObject();
        } catch (JsonParseException e) {
            return slsError(400, "PostBodyInvalid", "body is not JSON");
        }
        List<Map<String, String>> logs = new ArrayList<>();
        if (group.has("__logs__") && group.get("__logs__").isJsonArray()) {
            for (JsonElement log : group.getAsJsonArray("__logs__")) {
                if (!log.isJsonObject()) {
                    return slsError(400, "PostBodyInvalid", "a log is not an object");
                }
                Map<String, String> contents = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> kv : log.getAsJsonObject().entrySet()) {
                    contents.put(kv.getKey(), kv.getValue().isJsonNull() ? null
                            : kv.getValue().isJsonPrimitive() ? kv.getValue().getAsString() : kv.getValue().toString());
                }
                logs.add(contents);
            }
        }
        if (logs.isEmpty()) {
            return slsError(400, "PostBodyInvalid", "a log group needs __logs__");
        }
        b.logGroups.add(new Backend.LogGroup(logstore, Data.text(group, "__topic__", ""), logs));
        return Reply.empty(200).header("x-log-requestid", randomHex(12));
    }

    private static Reply slsError(int code, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", error);
        o.addProperty("errorMessage", message);
        return Reply.json(code, o);
    }

    /** GET / (the public-IP service): the caller's address as text, or {"ip"} with format=json. */
    private Reply publicIp(Request r) {
        String ip = r.clientAddress();
        if ("json".equals(r.query.get("format"))) {
            JsonObject o = new JsonObject();
            o.addProperty("ip", ip);
            return Reply.json(200, o);
        }
        return Reply.text(200, ip);
    }

    /**
     * GET /json and /json/{ip} (an IP-information service): {status "success", query (the
     * address), country, countryCode, city, regionCode, areaType} from the data's regions.
     */
    private Reply ipInfo(Request r, String ip) {
        // Unlike a real IP-information service, the location comes only from the data file's CIDR
        // list. An address that matches none, or cannot be resolved, gets defaultRegion, and only
        // these seven fields are returned.
        JsonObject region = data.region(ip);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("query", ip);
        o.addProperty("country", Data.text(region, "country", ""));
        o.addProperty("countryCode", Data.text(region, "countryCode", ""));
        o.addProperty("city", Data.text(region, "city", ""));
        o.addProperty("regionCode", Data.text(region, "regionCode", ""));
        o.addProperty("areaType", Data.number(region, "areaType", 0));
        return Reply.json(200, o);
    }

    // ---- helpers ----

    private interface Handler {
        Reply run();
    }

    private static Reply get(String method, Handler h) {
        return method.equals("GET") || method.equals("HEAD") ? h.run() : methodNotAllowed();
    }

    private static Reply post(String method, Handler h) {
        return method.equals("POST") ? h.run() : methodNotAllowed();
    }

    private static Reply methodNotAllowed() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 405);
        o.addProperty("msg", "method not allowed");
        return Reply.json(405, o);
    }

    /** The user the request's token names, or null. */
    private User user(Request r) {
        Long id = b.tokens.get(r.token());
        return id == null ? null : b.usersById.get(id);
    }

    /** The user the request's token names; without one the request fails with 401. */
    private User loggedIn(Request r) {
        User user = user(r);
        if (user == null) {
            throw new Request.BadRequest(401, "not logged in or the token has expired");
        }
        return user;
    }

    /** A device key from the baseparams header (deviceId, uuid or androidId), else the address. */
    private static String deviceKey(Request r) {
        String base = r.header("baseparams");
        if (base != null && !base.isBlank()) {
            try {
                JsonElement e = JsonParser.parseString(base);
                if (e.isJsonObject()) {
                    for (String key : new String[] {"deviceId", "device_id", "uuid", "androidId"}) {
                        String v = Data.text(e.getAsJsonObject(), key, "");
                        if (!v.isEmpty()) {
                            return v;
                        }
                    }
                }
            } catch (JsonParseException ignored) {
                // not JSON: the header text itself names the device
            }
            return base;
        }
        return r.clientAddress();
    }

    /** A path of this server made absolute with the address the client used; other text as is. */
    private String absolute(Request r, String pathOrUrl) {
        return pathOrUrl.startsWith("/") ? r.base(b.url()) + pathOrUrl : pathOrUrl;
    }

    /** "2.0.13" -> 200013 (major * 100000 + minor * 1000 + patch); a plain number as is; -1 if unreadable. */
    static long versionCode(String version) {
        String v = version.trim();
        if (v.matches("\\d+")) {
            return Long.parseLong(v);
        }
        if (!v.matches("\\d+(\\.\\d+){1,2}")) {
            return -1;
        }
        String[] p = v.split("\\.");
        long code = Long.parseLong(p[0]) * 100000 + Long.parseLong(p[1]) * 1000;
        return p.length > 2 ? code + Long.parseLong(p[2]) : code;
    }

    /** Compares dotted numeric versions ("1.4.2" > "1.4"); unreadable parts count as 0. */
    static int compareDotted(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length ? parseOr0(x[i]) : 0;
            long yi = i < y.length ? parseOr0(y[i]) : 0;
            if (xi != yi) {
                return Long.compare(xi, yi);
            }
        }
        return 0;
    }

    private static long parseOr0(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String safeName(String name) {
        String base = name == null ? "" : name.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1).trim();
        return base.isEmpty() ? "upload.bin" : base;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }
}
