/*
 * Holds one ad platform's account values (app id, key, secret), one placement id for each ad
 * format, and a free-form map of extra named placements. AdManager keeps one of these per provider
 * key, copies the app fields onto each ad it returns, and asks its factory for a new one when the
 * stored one is empty.
 */
package com.lordavia.ad;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存给不同的广告Provider传入的平台和广告ID的配置
 * 有了这个信息，Provider就能在初始化和显示的过程中动态选择帐号和广告ID使用了。
 * 
 */
public class AdConfig {
	private String bannerId;
	private String interstitialId;
	private String nativeId;
	private String splashId;
	
	private String appId;
	
	private String appKey;
	private String appSecret;
	/**
	 * Extra placement ids by name; getParam returns null for any name that was never put.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	public String getBannerId() {
		return bannerId;
	}

	public void setBannerId(String bannerId) {
		this.bannerId = bannerId;
	}

	public String getInterstitialId() {
		return interstitialId;
	}

	public void setInterstitialId(String interstitialId) {
		this.interstitialId = interstitialId;
	}

	public String getNativeId() {
		return nativeId;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}
	
	public String getSplashId() {
		return splashId;
	}

	public void setSplashId(String splashId) {
		this.splashId = splashId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getParam(String key) {
		if (params.containsKey(key)) return params.get(key);
		return null;
	}

	/**
	 * True only when the app id, every placement id and the map are all unset or empty. App key
	 * and secret are not checked, so a config holding only those still counts as empty and gets
	 * replaced during init.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(appId) && TextUtils.isEmpty(bannerId) && TextUtils.isEmpty(splashId)
				&& TextUtils.isEmpty(interstitialId)
				&& TextUtils.isEmpty(nativeId)
				&& params.size() == 0;
	}
}
