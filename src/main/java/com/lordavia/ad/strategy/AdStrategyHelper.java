/*
 * Loads the ads configuration on AsyncTask worker threads and hands it to whichever Context
 * implements ConfigListener. A local load reads a cached copy from the "remote_config"
 * preferences, then a bundled asset, then a built-in sample, and reports it with remote=false,
 * calling onConfigExpired when the update cycle has elapsed. A remote load fetches JSON over HTTP
 * and, on a successful parse, writes it back to the same preferences with a timestamp in seconds,
 * so the next local load prefers it over the asset.
 */
package com.lordavia.ad.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lordavia.ad.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdStrategyHelper {
    /**
     * 远程配置的地址，可用系统属性 ad.config.base 指向别处
     */
    static String remoteConfigBase() {
        // Path segments are appended straight after this base, so an override must end with a
        // slash.
        return System.getProperty("ad.config.base", "https://adremoteconfig.example/");
    }

    public static void init(Context context, String configName) {
        loadLocalConfig(context, configName);
    }

    /**
     * With no channel or variant, the request goes to the base plus the package file name with
     * ".json".
     */
    public static void loadConfig(Context context) {
        loadRemoteConfig(context, null, null);
    }

    public static void loadLocalConfig(Context context, String assetPath) {
        LocalConfigTask task = new LocalConfigTask(context, assetPath);
        // From API 11 a plain execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool is chosen to avoid queuing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * countryCode becomes a path segment and gaId switches to the per-package directory layout;
     * either may be null or empty to leave it out.
     */
    public static void loadRemoteConfig(Context context, @Nullable String countryCode, @Nullable String gaId) {
        RemoteConfigTask task = new RemoteConfigTask(context);
        task.setChannel(countryCode);
        task.setVariant(gaId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    static class RemoteConfigTask extends AsyncTask<String, Void, AdsConfig> {


        private ConfigListener listener;
        private String channel;
        private String packageName;
        private SharedPreferences preferences;
        private boolean enabled;
        private String variant;

        public RemoteConfigTask(Context context) {
            packageName = context.getPackageName();
            preferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            // Connectivity is checked once, when the task is built; with no network the task
            // returns null and no callback is made.
            enabled = NetworkUtils.isNetworkAvailable(context);
            // Only a Context that implements ConfigListener receives results.
            if (context instanceof ConfigListener) {
                this.listener = (ConfigListener) context;
            }
        }

        @Override
        protected AdsConfig doInBackground(String... params) {
            AdsConfig config = null;
            if (enabled) {
                // Example: package "com.foo.app" gives "com_foo_app"; channel "us" with no variant
                // yields base + "us/com_foo_app.json", and variant "v1" yields base +
                // "com_foo_app/us/v1/config.json".
                String packageFileName = packageName.replaceAll("\\.", "\\_");
                String fileName = packageFileName + ".json";

                StringBuilder sb = new StringBuilder(remoteConfigBase());
                if (TextUtils.isEmpty(variant)) {
                    if (!TextUtils.isEmpty(channel)) {
                        sb.append(channel + "/");
                    }
                    sb.append(fileName);
                } else {
                    sb.append(packageFileName + "/");
                    if (!TextUtils.isEmpty(channel)) {
                        sb.append(channel + "/");
                    }
                    if (!TextUtils.isEmpty(variant)) {
                        sb.append(variant + "/");
                    }
                    sb.append("config.json");
                }
                String url = sb.toString();
                Request request = new Request.Builder().url(url).build();
                try {
                    Response response = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build().newCall(request).execute();

                    if (response != null) {
                        int code = response.code();
                        // Only 404 and 500 are turned away; a body returned with any other status
                        // is still parsed.
                        if (code != 404 && code != 500) {
                            if (response.body() != null) {
                                String body = response.body().string();
                                if (!TextUtils.isEmpty(body)) {
                                    config = new Gson().fromJson(body, AdsConfig.class);
                                    if (config != null) {
                                        // The raw body is cached so LocalConfigTask can parse it
                                        // again later; the time is in seconds to match
                                        // applyConfig.
                                        preferences.edit().putString("ads_strategy", body).putLong("ads_update_time", System.currentTimeMillis() / 1000).apply();
                                    }
                                }
                            }
                        }
                        response.close();

                    }
                } catch (IOException e) {
                    Log.e("AdsConfigHelper", String.valueOf(e.getMessage()));
                } catch (JsonSyntaxException ex) {
                    Log.e("AdsConfigHelper", String.valueOf(ex.getMessage()));
                }
            }
            return config;
        }

        protected void notifyListener(AdsConfig adsConfig) {
            super.onPostExecute(adsConfig);
            if (listener != null && adsConfig != null) {
                listener.onConfigLoaded(adsConfig, true);
            }

        }

        public void setChannel(String country) {
            this.channel = country;
        }

        public void setVariant(String variant) {
            this.variant = variant;
        }

        @Override
        protected void onPostExecute(AdsConfig adsConfig) {
            notifyListener(adsConfig);
        }
    }

    static class LocalConfigTask extends AsyncTask<String, Void, AdsConfig> {

        private ConfigListener listener;
        private String packageName;
        private AssetManager assetManager;
        private String assetPath;
        private SharedPreferences preferences;

        public LocalConfigTask(Context context, String assetPath) {
            packageName = context.getPackageName();
            this.assetManager = context.getAssets();
            this.assetPath = assetPath;
            preferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);

            if (context instanceof ConfigListener) {
                this.listener = (ConfigListener) context;
            }
        }

        @Override
        protected AdsConfig doInBackground(String... params) {
            AdsConfig config = null;
            try {
                // A non-empty cached string always wins; if it fails to parse, the asset is not
                // tried and applyConfig falls back to the sample.
                String s = preferences.getString("ads_strategy", "");
                if (!TextUtils.isEmpty(s)) {
                    config = new Gson().fromJson(s, AdsConfig.class);
                } else if (!TextUtils.isEmpty(assetPath)) {
                    InputStream is = assetManager.open(assetPath);
                    Reader reader = new InputStreamReader(is);
                    config = new Gson().fromJson(reader, AdsConfig.class);
                    reader.close();
                }
            } catch (JsonSyntaxException ex) {
                Log.e("AdsConfigHelper", String.valueOf(ex.getMessage()));
            } catch (IOException ex) {
                Log.e("AdsConfigHelper", String.valueOf(ex.getMessage()));
            }
            return config;
        }

        protected void applyConfig(AdsConfig adsConfig) {
            long lastUpdateTime = preferences.getLong("ads_update_time", 0);
            AdsConfig config;
            if (adsConfig != null) {
                config = adsConfig;
            } else {
                config = AdsConfig.getSampleAdConfiguration(packageName);
                // Zeroing the time makes the sample look stale, so with its one-day default cycle
                // onConfigExpired fires right after delivery.
                lastUpdateTime = 0;
            }
            // Example: now 1,000,000 s and last update 910,000 s give 90,000 / 3600 = 25 hours,
            // which exceeds the default 24-hour cycle and triggers expiry.
            float hours = (System.currentTimeMillis() / 1000f - lastUpdateTime) / 3600;
            if (listener != null) {
                // Delivery comes before the expiry check, so the listener holds a config before it
                // is told the config is stale.
                listener.onConfigLoaded(config, false);
                if (config.getUpdateCycle() != null && config.getUpdateCycle().getHours() < hours) {
                    listener.onConfigExpired();
                }
            }
        }

        @Override
        protected void onPostExecute(AdsConfig adsConfig) {
            applyConfig(adsConfig);

        }
    }

    /**
     * Both callbacks run on the main thread from onPostExecute; remote is true for network results
     * and false for cached, asset or sample ones.
     */
    public interface ConfigListener {

        void onConfigExpired();

        void onConfigLoaded(AdsConfig config, boolean remote);
    }
}
