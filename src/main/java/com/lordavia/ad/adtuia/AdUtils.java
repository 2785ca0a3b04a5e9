/*
 * Builds the ad server's image and landing-page URLs and opens a landing page in AdWebActivity.
 * Both builders read the base address on every call, so setting the system property redirects
 * later calls at once. The image URL also carries a random nonce, a millisecond timestamp and an
 * MD5 signature over the query.
 */
package com.lordavia.ad.adtuia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

/**
 * 推啊广告的图片地址、落地页地址和落地页的打开
 */
public class AdUtils {
    /**
     * 推啊服务器的地址，可用系统属性 ad.tuia.base 指向别处
     */
    static String baseUrl() {
        return System.getProperty("ad.tuia.base", "https://engine.tuia.cn/");
    }

    /**
     * 图片请求用 appSecret 签名；缺少 appKey 或广告位时返回空串
     */
    public static String buildImageUrl(Context context, String appKey, String appSecret, String placementId) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) return "";
        String query = "appKey=" + appKey + "&adslotId=" + placementId + "&pkg=" + context.getPackageName()
                + "&nonce=" + new Random().nextInt(1000000) + "&timestamp=" + System.currentTimeMillis();
        // The signature hashes the exact query followed by the secret, and the secret itself is
        // not sent; if hashing throws, the signature is an empty string.
        return baseUrl() + "index/image?" + query + "&signature=" + md5(query + "&appSecret=" + appSecret);
    }

    public static String buildActivityUrl(Context context, String appKey, String placementId) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) return "";
        // Unlike the image URL this one has no nonce or timestamp, so equal inputs always give an
        // equal string.
        return baseUrl() + "index/activity?appKey=" + appKey + "&adslotId=" + placementId + "&pkg=" + context.getPackageName();
    }

    public static void openAdWebPage(Context context, String url) {
        Intent intent = new Intent(context, AdWebActivity.class);
        intent.putExtra("url", url);
        // Starting an activity from a non-activity context needs a new task, or the platform
        // refuses the start.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Padding to 32 hex digits keeps leading zero bytes that BigInteger would otherwise
            // drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }
}
