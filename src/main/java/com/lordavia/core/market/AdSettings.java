/*
 * Turns a build channel string into a numeric channel id and a region pair stored in RegionConfig,
 * then uses that id to choose which store page to open and which ad or rate features apply.
 * applyChannel must run before the is* checks and open* calls mean anything. It is called directly
 * or through the static initChannel helpers on the shared instance. Until then channelId stays
 * CHANNEL_GOOGLEPLAY and freeVersion stays false. Store openers first try a store URI pinned to
 * that store's package through tryStartIntent, then fall back to a web or generic market URI. A
 * channel name, once set, takes precedence in several is*Channel checks.
 */
package com.lordavia.core.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.lordavia.core.region.RegionConfig;

import java.util.List;

/**
 * Store & Ad settings.
 */
public class AdSettings {
	
	public static final int CHANNEL_GOOGLEPLAY = 1;
	public static final int CHANNEL_XIAOMI = 2;
	public static final int CHANNEL_OPPO = 3;
	public static final int CHANNEL_TENCENT = 4;
	public static final int CHANNEL_VIVO = 5;
	public static final int CHANNEL_OTHER = 6;
	public static final int CHANNEL_HUAWEI_INTL = 7;
	public static final int CHANNEL_GPLAY_INTL = 8;
	public static final int CHANNEL_SAMSUNG = 9;
	public static final int CHANNEL_HUAWEI = 10;
	public static final int CHANNEL_HUAWEI_GTD = 11;
	public static final int CHANNEL_WANDOUJIA = 12;
	public static final int CHANNEL_360 = 13;
	public static final int CHANNEL_SOGOU = 14;
	public static final int CHANNEL_FLYME = 15;

    /**
     * Lies outside the 1 to 15 run of the other ids. applyChannel also assigns it for strings that
     * only contain "cn".
     */
    public static final int CHANNEL_LENOVO = 99;


	/**
	 * Assigned only in the constructor, so every instance built here has a non-null config.
	 */
	private RegionConfig channelConfig;
	private static AdSettings instance;
	private int channelId = CHANNEL_GOOGLEPLAY;
	/**
	 * Null until initChannelAndName sets it. While null, the is*Channel methods fall back to
	 * channelId or return false.
	 */
	private String channel;
	
	private boolean freeVersion = false;

	/**
	 * Created lazily on first use. initChannel creates the same shared instance, so calling either
	 * first gives one object.
	 */
	public static AdSettings getInstance() {
		if (instance == null) {
			instance = new AdSettings();
		}
		return instance;
	}

	public AdSettings() {
		channelConfig = new RegionConfig();
	}

	public static @Deprecated void initChannel(String chn) {
		if (instance == null) {
			instance = new AdSettings();
		}
		instance.applyChannel(chn);
		
	}
	
	/**
	 * initChannel runs first so the instance exists, and its channel fields are set, before the
	 * name is attached to it.
	 */
	public static void initChannelAndName(String chn, String name) {
		initChannel(chn);
		getInstance().setChannelName(name);
	}

	/**
	 * With a non-empty pkg, launches only if an activity of that exact package resolves the VIEW
	 * intent, and pins the intent to it. Otherwise it returns false without launching. An empty or
	 * null pkg skips the check. Any exception from startActivity is caught and reported as false,
	 * so callers can chain fallbacks on the return value.
	 */
	private boolean tryStartIntent(Context context, String uri, String pkg) {
		Intent it = buildViewIntent(uri);
		if (!TextUtils.isEmpty(pkg)) {
			boolean ok = false;
			final PackageManager pm = context.getPackageManager();	
			List<ResolveInfo> infos = pm.queryIntentActivities(it, 0);
			for (ResolveInfo info : infos) {
				if (info.activityInfo.packageName.equals(pkg)) {
					it.setPackage(pkg);
					ok = true;
					break;
				}
			}
			if (!ok) return false;
		}
		try {
			context.startActivity(it);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false; 
	}

	private void setChannelName(String name) {
		this.channel = name;
	}



	private Intent buildViewIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/**
	 * No package is pinned, so the system picks any handler for the URI.
	 */
	private boolean openUrl(Context context, String uri) {
		return tryStartIntent(context, uri, null);
	}

	/**
	 * Open the store page of given package name.
	 */
	public void openMarket(Context context, String packageName) {
		// Only the listed ids have their own store. For example, CHANNEL_GPLAY_INTL, CHANNEL_OPPO
		// and CHANNEL_VIVO all reach openGenericMarket through default.
		switch (channelId) {
		case AdSettings.CHANNEL_GOOGLEPLAY:
			openGooglePlay(context, packageName);
			break;
		case AdSettings.CHANNEL_SAMSUNG:
			openSamsungStore(context, packageName);
			break;
		case AdSettings.CHANNEL_XIAOMI:
			openXiaomiStore(context, packageName);
			break;
		case AdSettings.CHANNEL_TENCENT:
			openTencentStore(context, packageName);
			break;
		case AdSettings.CHANNEL_HUAWEI:
		case AdSettings.CHANNEL_HUAWEI_GTD:
		case AdSettings.CHANNEL_HUAWEI_INTL:
			openHuaweiStore(context, packageName);
			break;
		case AdSettings.CHANNEL_WANDOUJIA:
			openWandoujiaStore(context, packageName);
			break;
		default:
			openGenericMarket(context, packageName);
		}
	}

	public void openDeveloperPage(Context context, String packageName) {
		// packageName is used as the publisher query for the developer search URIs. For two
		// channels it opens a details page instead.
		switch (channelId) {
		case AdSettings.CHANNEL_GOOGLEPLAY:
			openGooglePlayDeveloper(context, packageName);
			break;
		case AdSettings.CHANNEL_XIAOMI:
			openXiaomiStore(context, packageName);
			break;
		case AdSettings.CHANNEL_TENCENT:
			openTencentStore(context, packageName);
			break;
		default:
			openMarketSearch(context, packageName);
		}
	}

	/**
	 * Null or empty input leaves channelId and the regions untouched, but freeVersion is still
	 * recomputed below.
	 */
	public void applyChannel(String chn) {
		if (!TextUtils.isEmpty(chn)) {
			// Every recognised channel starts in the "china" region. Only some branches switch it
			// to "oversea" or "other".
			channelConfig.setRegion("china"); // 先认为是国内

			// The branches are tested in order and the first substring found wins. For example,
			// "huawei_intl_free" gives CHANNEL_HUAWEI_INTL, region "oversea", fallback "huawei"
			// and freeVersion true. A string containing both "google" and "qq" becomes a Google
			// Play id.
			if (chn.contains("google")) { // 到底是gplay还是gplay全球版
				channelId = chn.contains("intl") ? AdSettings.CHANNEL_GPLAY_INTL : AdSettings.CHANNEL_GOOGLEPLAY;
				channelConfig.setFallbackRegion("googleplay");
				channelConfig.setRegion("oversea");
			} else if (chn.contains("xiao_mi")) {
				channelId = AdSettings.CHANNEL_XIAOMI;
				channelConfig.setFallbackRegion("mi");
			} else if (chn.contains("oppo")) {
				channelId = AdSettings.CHANNEL_OPPO;
				if (chn.contains("intl")) {
					channelConfig.setRegion("oversea");
				}
				channelConfig.setFallbackRegion("oppo");
			} else if (chn.contains("qq")) {
				channelId = AdSettings.CHANNEL_TENCENT;
				channelConfig.setFallbackRegion("tencent");
			} else if (chn.contains("huawei")) {
				channelId = AdSettings.CHANNEL_HUAWEI;
				if (chn.contains("intl")) {
					channelId = AdSettings.CHANNEL_HUAWEI_INTL;
					channelConfig.setRegion("oversea");
				} else if (chn.contains("gtd")) {
					channelId = AdSettings.CHANNEL_HUAWEI_GTD;
				}
				channelConfig.setFallbackRegion("huawei");
			} else if (chn.contains("vivo")) {
				channelId = AdSettings.CHANNEL_VIVO;
				channelConfig.setFallbackRegion("vivo");
			} else if (chn.contains("samsung")) {
				channelId = AdSettings.CHANNEL_SAMSUNG;
				channelConfig.setFallbackRegion("samsung");
				// Any samsung string without "cn" is treated as oversea. For example, "samsung_cn"
				// keeps the region "china".
				if (!chn.contains("cn")) {
					channelConfig.setRegion("oversea");
				}
			} else if (chn.contains("alia")) {
				channelId = AdSettings.CHANNEL_WANDOUJIA;
				channelConfig.setFallbackRegion("uc");
			} else if (chn.contains("m360") || chn.contains("qihoo360")) {
				channelId = AdSettings.CHANNEL_360;
				channelConfig.setFallbackRegion("qihoo360");
			} else if (chn.contains("sogou")) {
				channelId = AdSettings.CHANNEL_SOGOU;
				channelConfig.setFallbackRegion("sogou");
			} else if (chn.contains("lenovo")) {
				channelId = AdSettings.CHANNEL_LENOVO;
				channelConfig.setFallbackRegion("lenovo");
			} else if (chn.contains("flyme")) {
                channelId = AdSettings.CHANNEL_FLYME;
                channelConfig.setFallbackRegion("flyme");
            }else if (chn.contains("cn")) {
				channelId = CHANNEL_LENOVO;
			} else {
				channelId = AdSettings.CHANNEL_OTHER;
				channelConfig.setRegion("other");
				channelConfig.setFallbackRegion("other");
			}
		}
		// Checks the suffix of the raw string. So "oppo_free" is free, but "free_oppo" is not.
		freeVersion = chn != null && chn.endsWith("free");
		
	}

	public boolean isFacebookChannel() {
		// A set name decides alone, even when channelId would say otherwise.
		if (channel != null) return channel.contains("facebook");
		return isGooglePlay() || isHuaweiOversea() || isSamsung();
	}
	
	public boolean isTuiaChannel() {
		if (channel != null) return channel.contains("tuia");
		return false;
	}
	
	public boolean isTencentChannel() {
		if (channel != null) return channel.contains("qq") || channel.contains("gdt");
		return false;
	}
	
	public boolean isTouTiaoChannel() {
		if (channel != null) return channel.contains("tt");
		return false;
	}
	

	public boolean isXiaomi() {
		return channelId == AdSettings.CHANNEL_XIAOMI;
	}

	@Deprecated
	public boolean isXiaomiChannel() {
		// Looks for "xiaomi" in the name, while applyChannel matches "xiao_mi" in the channel
		// string.
		if (channel != null) return channel.contains("xiaomi");
		return isXiaomi();
	}

	public boolean isOppo() {
		return channelId == AdSettings.CHANNEL_OPPO;
	}

	public boolean isOppoChannel() {
		if (channel != null) return channel.contains("oppo");
		return isOppo();
	}

	public boolean isVivo() {
		return channelId == AdSettings.CHANNEL_VIVO;
	}

	public boolean isSamsung() {
		return channelId == AdSettings.CHANNEL_SAMSUNG;
	}

	public boolean isHuaweiOversea() {
		return channelId == AdSettings.CHANNEL_HUAWEI_INTL;
	}

	/**
	 * True only for the plain id. CHANNEL_HUAWEI_GTD and CHANNEL_HUAWEI_INTL return false here.
	 */
	public boolean isHuawei() {
		return channelId == AdSettings.CHANNEL_HUAWEI;
	}

	public boolean isGooglePlay() {
		return channelId == AdSettings.CHANNEL_GOOGLEPLAY
				|| channelId == AdSettings.CHANNEL_GPLAY_INTL;
	}

	public boolean isOversea() {
		// Because the constructor always sets channelConfig, this comparison decides the result.
		// The isFacebookChannel branch is not reached on instances built here.
		if (channelConfig != null) {
			return "oversea".equals(channelConfig.getRegion());
		}
		return isFacebookChannel();
	}

	public void openXiaomiStore(Context context, String pkg) {
		if (!tryStartIntent(context, "market://details?id=" + pkg, "com.xiaomi.market")) {
			openUrl(context, "http://app.mi.com/details?id=" + pkg);
		}
	}
	
	public void openSamsungStore(Context context, String pkg) {
		// The web fallback is started directly with FLAG_ACTIVITY_NEW_TASK and without the catch
		// in tryStartIntent.
		if (!openUrl(context, "samsungapps://ProductDetail/" + pkg)) {
			Intent it = buildViewIntent("http://www.samsungapps.com/appquery/appDetail.as?appId=" + pkg);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}

	public void openTencentStore(Context context, String pkg) {
		if (!tryStartIntent(context, "market://details?id=" + pkg, "com.tencent.android.qqdownloader")) {
			openUrl(context, "http://sj.qq.com/myapp/detail.htm?apkName=" + pkg);
		}
	}

	public void openHuaweiStore(Context context, String pkg) {
		if (!tryStartIntent(context, "market://details?id=" + pkg, "com.huawei.appmarket")) {
			// The fallback uses the same market URI without the package check, so any installed
			// store may handle it.
			openGenericMarket(context, pkg);
		}
	}
	/**
	 * 无需额外检查的
	 */
	public void openGenericMarket(Context context, String pkg) {
		openUrl(context, "market://details?id=" + pkg);
	}

	public void openWandoujiaStore(Context context, String pkg) {
		if (!tryStartIntent(context, "market://details?id=" + pkg, "com.wandoujia.phoenix2")) {
			openGenericMarket(context, pkg);
		}
	}

	public void openGooglePlayDeveloper(Context context, String pubId) {
		if (!tryStartIntent(context, "market://search?q=pub:" + pubId, "com.android.vending")) {
			openUrl(context, "http://play.google.com/store/search?q=pub:" + pubId);
		}
	}

	public void openGooglePlay(Context context, String pkg) {
		if (!tryStartIntent(context, "market://details?id=" + pkg, "com.android.vending")) {
			openUrl(context, "https://play.google.com/store/apps/details?id=" + pkg);
		}
	}

	public void openMarketSearch(Context context, String pubId) {
		openUrl(context, "market://search?q=pub:" + pubId);
	}


	public boolean isFreeVersion() {
		return freeVersion;
	}

	/**
	 * Ads are shown in the free version.
	 */
	public boolean isAdShown() {
		return isFreeVersion();
	}

	/**
	 * The rate prompt is offered where the channel has a store to rate in.
	 */
	public boolean isRateShown() {
		// Before applyChannel this is true, because the default id is CHANNEL_GOOGLEPLAY. It turns
		// false only after a string matches no known channel.
		return channelId != AdSettings.CHANNEL_OTHER;
	}

}
