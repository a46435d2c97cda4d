/*
 * Static helpers for an authentication flow: package and resource lookups, JSON result builders,
 * AES-CBC encryption with Base64 text, local IP discovery, HTTP cache-header parsing and
 * request-queue setup. Preference access goes through the static appContext, which must be
 * assigned before any prefs helper runs. The get and put helpers pass each key through hashString,
 * so readers and writers agree on the stored name. parseCacheHeaders relies on parseHttpDate
 * returning 0 for a missing or bad date. newRequestQueue wires a cache, a network stack and
 * dispatcher threads into one started queue.
 */
package rich;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoUtils {

    /**
     * Used by all the preference helpers, which throw NullPointerException while it is still null.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Reads the label of this app's package and, if the label is null, falls back to the string
     * resource in labelRes. On any exception, such as a missing package, it returns whatever
     * appName held at that point, which is null unless the label was already read.
     */
    public static String getAppName(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = "";
            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo != null) {
               packageName = packageInfo.packageName;
            }
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            appName = (String) pm.getApplicationLabel(applicationInfo);
            if (appName != null) {
                return appName;
            }
            PackageInfo info = getPackageInfo2(context);
            if (info == null) {
                return null;
            }
            int stringId = info.applicationInfo.labelRes;
            appName = context.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * getIdentifier returns 0 when this package has no drawable of that name, and that 0 is turned
     * into NotFoundException rather than returned.
     */
    public static int getDrawableResId(Context context, String resourceName) {
        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
        if (drawableId == 0) {
            throw new Resources.NotFoundException(resourceName);
        }
        return drawableId;
    }

    /**
     * Same lookup as getDrawableResId, but in the anim resource type.
     */
    public static int getAnimResId(Context context, String name) {
        // 获取资源ID
        int id = context.getResources().getIdentifier(name, "anim", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        }
        return id;
    }

    /**
     * Builds and starts a request queue whose disk cache lives in the volley subfolder of the app
     * cache directory, with a limit of 5242880, which is 5 × 1024 × 1024.
     */
    public static RequestQueue newRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        String userAgent = "volley/0";

        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // The user agent becomes package/versionCode, for example com.example.app/42. If the
            // package lookup fails it stays volley/0, and only the HttpClientStack branch uses it.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        HttpStack stack;
        // API level 9 and above uses HurlStack, and lower levels fall back to AndroidHttpClient
        // with the user agent above.
        if (Build.VERSION.SDK_INT >= 9) {
            stack = new HurlStack();
        } else {
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, 5242880), network);

        // stop any running dispatchers before starting new ones
        CacheDispatcher oldCacheDispatcher = queue.cacheDispatcher;
        // Any existing dispatchers are flagged to quit and interrupted before the new ones are
        // started on the same queues.
        if (oldCacheDispatcher != null) {
            oldCacheDispatcher.quit = true;
            oldCacheDispatcher.interrupt();
        }
        for (int index = 0; index < queue.networkDispatchers.length; index++) {
            NetworkDispatcher oldDispatcher = queue.networkDispatchers[index];
            if (oldDispatcher != null) {
                oldDispatcher.quit = true;
                oldDispatcher.interrupt();
            }
        }

        (queue.cacheDispatcher = new CacheDispatcher(queue.cacheQueue, queue.networkQueue, queue.cache,
                queue.delivery)).start();
        // One network dispatcher is created for each slot of networkDispatchers. All of them share
        // the queue's network, cache and delivery with the cache dispatcher started above.
        for (int index = 0; index < queue.networkDispatchers.length; index++) {
            NetworkDispatcher dispatcher = new NetworkDispatcher(queue.networkQueue, queue.network, queue.cache,
                    queue.delivery);
            queue.networkDispatchers[index] = dispatcher;
            dispatcher.start();
        }
        return queue;
    }

    /**
     * Assembles the result JSON for the caller and logs it under AuthnResult. authType is 1 when
     * the config authType is 3 and networktype is 3, 2 when authType is 3 with any other network
     * type, and 0 otherwise. If resultCode equals the literal compared below, token and
     * tokenExpiresIn are copied from ctYunJson, plus openId and securityphone when logintype is 1.
     * Any other code adds desc from resultMsg. A non-numeric authType throws before any field is
     * put, so the object comes back empty.
     */
    public static JSONObject buildAuthResult(
            String resultCode,
            String resultMsg,
            AuthParams config,
            JSONObject ctYunJson) {
        JSONObject authResultJson = new JSONObject();
        try{
            int authType = 0;
            String authTypeDes = "";
            int authTypeConfig = Integer.parseInt(config.getString("authType", "0"));
            int networkType = config.getInt("networktype",0);
            if(authTypeConfig == 3){
                if(networkType == 3){
                    authType = 1;
                    authTypeDes = "";
                }else{
                    authType = 2;
                    authTypeDes = "";
                }
            }

            authResultJson.put("resultCode",resultCode);
            authResultJson.put("authType",authType+"");
            authResultJson.put("authTypeDes",authTypeDes);
            if("".equals(resultCode)){
                int loginType = config.getInt("logintype",0);
                if(1 == loginType){
                    authResultJson.put("openId",config.getString("openId",""));
                    authResultJson.put("securityphone",config.getString("securityphone",""));
                }
                authResultJson.put("token",ctYunJson.optString("token"));
                authResultJson.put("tokenExpiresIn",ctYunJson.optString("tokenExpiresIn"));
            }else{
                authResultJson.put("desc",resultMsg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        SdkLogger.log("AuthnResult", StringBuilderUtils.newBuilder("").append(authResultJson.toString()).toString());
        return authResultJson;
    }

    /**
     * Returns the package name and versionName joined by &, for example com.example.app&1.2.0.
     * When the package info cannot be read, it returns an empty string.
     */
    public static String getPackageVersion(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo != null) {
                String packageName = "";
                PackageInfo info = getPackageInfo2(context);
                if (info != null) {
                    packageName = info.packageName;
                }
                return packageName + "&" + packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads from the ssoconfigs file under the hashed key. The stored type must be int, because
     * SharedPreferences throws ClassCastException on a type mismatch.
     */
    public static int getSsoInt(String key, int defaultValue) {
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return preferences.getInt(hashString(key), defaultValue);
    }

    /**
     * Long counterpart of getSsoInt. A value stored with putInt is not read back here and throws
     * ClassCastException instead.
     */
    public static long getSsoLong(String key, long defaultValue) {
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return preferences.getLong(hashString(key), defaultValue);
    }

    /**
     * A new SimpleDateFormat is built on each call, so callers on different threads never share
     * one formatter instance.
     */
    public static String getCurrentDateTime() {
        long millis = System.currentTimeMillis();
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("");
        return sdf.format(date);
    }

    /**
     * Maps a plain key to the hex digest of its UTF-8 bytes. Null or empty input returns before
     * digestBytes is called. utf-8 is always supported, so the encoding catch is not expected to
     * run. The key-based preference helpers depend on this giving the same output for the same
     * input.
     */
    public static String hashString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        byte[] bs;
        try {
            bs = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        return digestBytes(bs);
    }

    /**
     * Same hashed-key lookup as getSsoString, but in the named preferences file.
     */
    public static String getPrefsString(String spfName, String key, String defaultValue) {
        SharedPreferences preferences = appContext.getSharedPreferences(spfName,
                Context.MODE_PRIVATE);
        return preferences.getString(hashString(key), defaultValue);
    }

    /**
     * Skips the media type before the first semicolon and returns the first parameter named
     * exactly charset, so "text/html; charset=utf-8" gives utf-8. The header and parameter names
     * are matched case-sensitively, and a quoted value keeps its quotes. A missing header or
     * parameter yields defaultCharset.
     */
    public static String getCharsetFromHeaders(Map headers, String defaultCharset) {
        String charset = defaultCharset;

        String contentTypeValue = (String) headers.get("Content-Type");
        if (contentTypeValue != null) {
            String[] parts = contentTypeValue.split(";");
            for (int partIndex = 1; partIndex < parts.length; partIndex++) {
                String[] contentType = parts[partIndex].trim().split("=");
                if (contentType.length == 2 && contentType[0].equals("charset")) {
                    return contentType[1];
                }
            }
        }

        return charset;
    }

    /**
     * Hashes raw with MessageDigest and hex-encodes the result through HexUtils. Null input, or
     * any failure while getting or feeding the digest, gives an empty string instead of an
     * exception.
     */
    public static String digestBytes(byte[] raw) {
        if (raw == null) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("");
            md.update(raw);
        } catch (Exception ignored) {
            return "";
        }
        return HexUtils.toHexString(md.digest());
    }

    /**
     * Encrypts the UTF-8 bytes of plainText with AES/CBC/PKCS5Padding, using both byte arrays
     * directly as the key and the IV, and returns Base64.DEFAULT text with line breaks. The IV
     * must be 16 bytes, as from generateRandomBytes, and the key 16, 24 or 32 bytes. Any failure,
     * including a null plainText, returns null.
     */
    public static String aesEncrypt(byte[] base64Key, String plainText, byte[] base64Iv) {
        String encrypted = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(base64Key, "AES");
            // 初始化Cipher对象
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(base64Iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("utf-8"));
            // 对加密后的结果进行Base64编码
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * resultCode takes the same literal that buildAuthResult and putOperatorType compare against,
     * and desc holds the text true.
     */
    public static JSONObject buildSuccessJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", "");
            json.put("desc", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Unlike buildAuthResult, this logs nothing and adds no config fields.
     */
    public static JSONObject buildResultJson(String resultCode, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", resultCode);
            json.put("desc", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sets operatorType from the four-entry table. A non-zero, non-empty operatortype is used
     * directly as the index, so 2 picks OPERATOR_TYPE[2]. Otherwise index 1 is used when
     * resultCode equals the literal checked, and index 0 for any other code. A non-numeric value
     * or an index outside 0 to 3 throws and is caught, and json comes back without operatorType.
     */
    public static JSONObject putOperatorType(String resultCode, AuthParams config, JSONObject json) {

        final String[] OPERATOR_TYPE = {"", "", "", ""};
        try {
            String operatorType = config.getString("operatortype", "0");
            json.put("operatorType",
                    !"0".equals(operatorType) && !TextUtils.isEmpty(operatorType)
                            ? OPERATOR_TYPE[Integer.parseInt(operatorType)] :
                            "".equals(resultCode) ? OPERATOR_TYPE[1] : OPERATOR_TYPE[0]
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null, after printing the stack trace, when this package cannot be found, and the
     * callers in this class check for that null.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Turns response headers into a cache entry, or returns null when Cache-Control contains
     * no-cache or no-store. With Cache-Control, softTtl is now plus max-age seconds, and ttl adds
     * stale-while-revalidate unless must-revalidate or proxy-revalidate is present. For example,
     * max-age=60 and stale-while-revalidate=30 at time T give softTtl T+60000 and ttl T+90000.
     * Without Cache-Control, a Date and an Expires that is equal or later give both times as now
     * plus their difference. Otherwise both stay 0.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse networkResponse) {
        long now = System.currentTimeMillis();

        Map headers = networkResponse.headers;
        long serverDate = 0L;
        long lastModified = 0L;
        long serverExpires = 0L;
        long softExpire = 0L;
        long finalExpire = 0L;
        long maxAge = 0L;
        long staleWhileRevalidate = 0L;
        boolean hasCacheControl = false;
        boolean mustRevalidate = false;
        // Header names are looked up with exact case through Map.get.
        String dataStr = (String) headers.get("Date");
        if (dataStr != null) {
            serverDate = parseHttpDate(dataStr);
        }

        String cacheControl = (String) headers.get("Cache-Control");
        if (cacheControl != null) {
            hasCacheControl = true;
            String[] tokens = cacheControl.split(",");

            for (int token = 0; token < tokens.length; token++) {
                String e = tokens[token].trim();
                if (!e.equals("no-cache") && !e.equals("no-store")) {
                    if (e.startsWith("max-age=")) {
                        try {
                            // Offset 8 is the length of max-age=. An unparsable number leaves
                            // maxAge at 0, so the entry is soft-expired at once.
                            maxAge = Long.parseLong(e.substring(8));
                        } catch (Exception ignored) {
                        }
                    } else if (e.startsWith("stale-while-revalidate=")) {
                        try {
                            // Offset 23 is the length of stale-while-revalidate=, and a parse
                            // error leaves the window at 0.
                            staleWhileRevalidate = Long.parseLong(e.substring(23));
                        } catch (Exception ignored) {
                        }
                    } else if (e.equals("must-revalidate") || e.equals("proxy-revalidate")) {
                        mustRevalidate = true;
                    }
                } else {
                    return null;
                }
            }
        }

        String expires = (String) headers.get("Expires");
        if (expires != null) {
            serverExpires = parseHttpDate(expires);
        }

        String lastModifined = (String) headers.get("Last-Modified");
        if (lastModifined != null) {
            lastModified = parseHttpDate(lastModifined);
        }

        String etag = (String) headers.get("ETag");
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000L;
            finalExpire = mustRevalidate ? softExpire
                    : softExpire + staleWhileRevalidate * 1000L;
        } else if (serverDate > 0L && serverExpires >= serverDate) {
            // Expires is measured against the server's own Date and then applied from the local
            // now, so a clock difference between device and server does not shift the lifetime.
            softExpire = now + (serverExpires - serverDate);
            finalExpire = softExpire;
        }

        Cache.Entry entry = new Cache.Entry();
        entry.data = networkResponse.data;
        entry.etag = etag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        return entry;
    }

    /**
     * Returns a new PrefsEditor over a fresh editor for ssoconfigs, so each call gets a separate
     * editor.
     */
    public static PrefsEditor getSsoEditor() {
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return new PrefsEditor(preferences.edit());
    }

    /**
     * Hashes the key the same way the readers do, and commit writes synchronously on the calling
     * thread.
     */
    public static void putSsoString(String key, String value) {
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        preferences.edit().putString(hashString(key), value).commit();
    }

    /**
     * Writes all entries in one commit under hashed keys. Keys must be Strings, or the cast throws
     * ClassCastException. Null values and values that are not String, Integer, Long or Boolean are
     * skipped. A null or empty map returns without opening the file.
     */
    public static void putSsoValues(Map values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Iterator iter = values.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = values.get(key);
            key = hashString(key);

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }

        editor.commit();
    }

    /**
     * Checks the permission for this app's own package name through PackageManager, not for a
     * calling process.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(
                permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 16 bytes matches the AES block size that aesEncrypt and aesDecrypt need for the IV.
     */
    public static byte[] generateRandomBytes() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String[] getIpAddresses(boolean onlyMobileData) {
        // 存放ipv6和ipv4的地址
        String[] lans = {"", ""};
        //将获ipv6/ipv4地址放到一起
        StringBuilder ipv6 = new StringBuilder();
        StringBuilder ipv4 = new StringBuilder();
        try {
            Enumeration<NetworkInterface> enmap = NetworkInterface.getNetworkInterfaces();
            while (enmap.hasMoreElements()) {
                NetworkInterface networkInterface = enmap.nextElement();
                // 判断是否只获取移动数据的ip
                if (onlyMobileData && networkInterface.getName().toLowerCase().contains("wlan")) {
                    continue;
                }
                Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses();
                while (enAddress.hasMoreElements()) {
                    InetAddress inetAddress = enAddress.nextElement();
                    // 过滤loopback与linklocal
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
                        continue;
                    }
                    String hostAddress = inetAddress.getHostAddress();
                    if (TextUtils.isEmpty(hostAddress)) {
                        continue;
                    }
                    if (inetAddress instanceof Inet6Address) {
                        ipv6.append(hostAddress).append(",");
                    } else if (inetAddress instanceof Inet4Address) {
                        ipv4.append(hostAddress).append(",");
                    }
                }
            }
            // 去掉多余的逗号
            if (!TextUtils.isEmpty(ipv6)) {
                // Removes the trailing comma that was appended after the last address.
                ipv6 = ipv6.delete(ipv6.length() - 1, ipv6.length());
            }
            // 去掉多余的逗号
            if (!TextUtils.isEmpty(ipv4)) {
                ipv4 = ipv4.delete(ipv4.length() - 1, ipv4.length());
            }
            lans[0] = ipv4.toString();
            lans[1] = ipv6.toString();
            SdkLogger.log("", "onlyMobileDataIp " + onlyMobileData + " IPV6 ip：" + ipv6.toString());
            SdkLogger.log("", "onlyMobileDataIp " + onlyMobileData + " IPV4 ip：" + ipv4.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lans;
    }

    /**
     * Hashed-key read from ssoconfigs, and defaultValue comes back when nothing is stored under
     * that hash.
     */
    public static String getSsoString(String key, String defaultValue) {
        SharedPreferences preferences = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return preferences.getString(hashString(key), defaultValue);
    }

    /**
     * Reverses aesEncrypt: it Base64-decodes the input, decrypts it with the same key and IV
     * bytes, and reads the result as UTF-8. A wrong key or IV usually fails the padding check and
     * returns null, as do malformed Base64 and null input.
     */
    public static String aesDecrypt(byte[] base64Key, String base64EncryptedData, byte[] base64Iv) {
        String decrypted = null;
        try {
            // Base64解码密文数据
            byte[] encryptedBytes = Base64.decode(base64EncryptedData, Base64.DEFAULT);
            // 创建密钥和初始化向量
            SecretKeySpec secretKey = new SecretKeySpec(base64Key, "AES");
            // 初始化Cipher对象
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(base64Iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
            // 解密数据
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // 将解密后的字节转换为字符串
            decrypted = new String(decryptedBytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Same as getSsoEditor, but for the named preferences file.
     */
    public static PrefsEditor getPrefsEditor(String spfName) {
        SharedPreferences preferences = appContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        return new PrefsEditor(preferences.edit());
    }

    /***
     * Parse a date in HTTP format.
     * @param dateString the dateString
     * @return the time milliseconds
     */
    public static long parseHttpDate(String dateString) {
        try {
            // A date that DateUtils cannot parse returns 0, which parseCacheHeaders treats as
            // having no date.
            Date date = DateUtils.parseDate(dateString);
            return date.getTime();
        } catch (DateParseException e) {
            return 0;
        }
    }

}
