/*
 * Startup screen that waits for ad configuration, may ask for runtime permissions, and then either
 * shows a splash ad or waits two seconds before opening MainActivity. If onCreate finds no config
 * it registers a receiver whose broadcast restarts the same path through requestPermissionsOrLoad.
 * Ad listener callbacks, a timeout runnable and a delayed navigate runnable, both posted on one
 * main-thread Handler, all end in goToMain, whose navigated flag makes MainActivity open at most
 * once. The back key is swallowed, and onDestroy clears queued runnables, destroys the ad and
 * unregisters the receiver.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.market.AdSettings;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.instaqrcode.R;
import com.lordavia.instaqrcode.util.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends FragmentActivity {


    /**
     * Both runnables are posted on this main-looper handler, so one
     * removeCallbacksAndMessages(null) in onDestroy clears them together.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Posted only by navigateAfter, which is used on the no-ads path.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            goToMain();
        }
    };
    private SkipCounterView skipCounterView;
    /**
     * Held weakly and read only in onAdShown to paint the container background.
     */
    private WeakReference<ViewGroup> adContainer;
    private boolean navigating = false;
    private SplashAd splashAd;
    /**
     * Set when the ad is clicked; onResume then navigates once the user comes back to this screen.
     */
    private boolean adFinished;
    /**
     * Guard read and set by goToMain so repeated callbacks cannot start MainActivity twice.
     */
    private boolean navigated = false;
    private int adBackgroundColor = 0;
    /**
     * Created only when no config exists at onCreate, so non-null also means it was registered.
     */
    private BroadcastReceiver configReceiver;// 配置广播

    /**
     * Navigates only if the ad is still not ready when time runs out; a ready ad is left alone and
     * navigation waits for its dismiss or fail callback.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (splashAd != null) {
                if (!splashAd.isReady()) {
                    cancelNavigate();
                    goToMain();
                }
            }
        }
    };


    /**
     * Picks the container and splash source by channel; the TouTiao branch uses the parent of
     * splash_ad_container rather than the view itself. With ads disabled it falls back to a 2000
     * ms delayed navigation.
     */
    private void loadSplashAd() {
        adBackgroundColor = ContextCompat.getColor(this, R.color.ad_background);
        AdManager adManager = AdManager.getInstance();
        if (adManager.isAdsEnabled()) {//有广告
            ViewGroup viewGroup;
            String adId;
            if (AdSettings.getInstance().isFacebookChannel()) {
                viewGroup = (LinearLayout) findViewById(R.id.ad_container);
                adId = adManager.getAdConfig("facebook").getParam("splash");
                splashAd = adManager.getSplash("facebook", adId);
            } else if (AdSettings.getInstance().isTouTiaoChannel()) {
                View decorView = findViewById(R.id.splash_ad_container);
                viewGroup = (RelativeLayout) decorView.getParent();
                splashAd = adManager.getSplash(adManager.getDefaultConfig().getSplashId());
            } else if (AdSettings.getInstance().isTencentChannel()) {
                viewGroup = (RelativeLayout) findViewById(R.id.splash_ad_container);
                adId = adManager.getAdConfig("gdt").getSplashId();
                splashAd = adManager.getSplash("gdt", adId);
            } else {
                viewGroup = (RelativeLayout) findViewById(R.id.splash_ad_container);
                splashAd = adManager.getSplash(adManager.getDefaultConfig().getSplashId());
            }
            adContainer = new WeakReference<>(viewGroup);
            splashAd.setPriority(1);
            // The listener is attached before showSplash, and the timeout is started only after
            // showSplash returns.
            splashAd.setSplashListener(new SplashAd.SplashListener() {
                @Override
                public void onAdDismissed() {
                    cancelTimeout();
                    goToMain();
                }

                @Override
                public void onAdFailed(String s) {
                    shimmerLayout.stopShimmerAnimation();
                    cancelTimeout();
                    goToMain();
                }

                @Override
                public void onAdClicked() {
                    adFinished = true;
                }

                @Override
                public void onAdShown() {
                    shimmerLayout.stopShimmerAnimation();
                    cancelTimeout();
                    // The background is painted only on the Facebook channel and only while the
                    // container is still reachable.
                    if (AdSettings.getInstance().isFacebookChannel() && adContainer != null && adContainer.get() != null) {
                        adContainer.get().setBackgroundColor(adBackgroundColor);
                    }
                }
            });
            splashAd.showSplash(this, viewGroup);
            startTimeout();
        } else {//无广告
            navigateAfter(2000);
        }
    }

    /**
     * Removing any pending navigate first keeps at most one queued.
     */
    private void navigateAfter(long millis) {
        cancelNavigate();
        handler.postDelayed(navigateRunnable, millis);
    }

    /**
     * An empty array returns true, so a request interrupted with no results is treated as fully
     * granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void startTimeout() {
        // Example: oversea builds give the ad 2000 ms, all others 5000 ms.
        long delayTime = AdSettings.getInstance().isOversea() ? 2000 : 5000;
        handler.postDelayed(timeoutRunnable, delayTime);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private void cancelNavigate() {
        handler.removeCallbacks(navigateRunnable);
    }

    /**
     * The splash URL, when the ad has one, is passed as the "splashAdUrl" extra; finish() removes
     * the splash from the back stack.
     */
    private void goToMain() {
        if (navigated) {
            return;
        }
        navigated = true;
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if (splashAd != null && splashAd.getSplashUrl() != null) {
            intent.putExtra("splashAdUrl", splashAd.getSplashUrl());
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * 请求android权限，所有权限必须一次性请求且用户能一次性允许才行
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        // With nothing missing the ad loads at once; otherwise the request goes out with code 1024
        // and the flow continues in onRequestPermissionsResult. The caller checks SDK >= M before
        // calling this.
        List<String> permissions = getRequiredPermissions();
        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (permissionsNeeded.size() == 0) {
            loadSplashAd();
        } else {
            String[] sPermissionsNeeded = new String[permissionsNeeded.size()];
            permissionsNeeded.toArray(sPermissionsNeeded);
            requestPermissions(sPermissionsNeeded, 1024);
        }
    }

    /* 检查是否有权限被永久禁止 */
    private boolean shouldShowRationale() {
        // Counts permissions that are neither granted nor flagged for a rationale. Example:
        // location denied with "don't ask again" gives rationale false and not granted, so the
        // count is 1 and the result true.
        List<String> permissions = getRequiredPermissions();
        int deniedPermissionsCount = 0;

        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && !PermissionUtil.isGranted(this, permission)) {
                deniedPermissionsCount++;
            }
        }
        return deniedPermissionsCount > 0;
    }

    /* 检查是否有权限被拒绝 */
    private boolean hasDeniedPermission() {
        List<String> permissions = getRequiredPermissions();
        for (String permission : permissions) {
            if (!PermissionUtil.isGranted(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /* 获取需要请求的权限，根据广告渠道确定 */
    private List<String> getRequiredPermissions() {
        // Example: a domestic Tencent build needs phone state, storage and fine location; an
        // oversea build gets only fine location.
        List<String> permissions = new ArrayList<>();
        if (!AdSettings.getInstance().isOversea()) {
            permissions.addAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
        if (AdSettings.getInstance().isTencentChannel()
                || AdSettings.getInstance().isOppoChannel()
                || AdSettings.getInstance().isOversea()
                || AdSettings.getInstance().isTuiaChannel()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    private void requestPermissionsOrLoad() {
        // Permissions are requested only on SDK >= M for free, non-oversea builds; every other
        // case goes straight to the ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AdSettings.getInstance().isFreeVersion() && !AdSettings.getInstance().isOversea()) {
            requestMissingPermissions();
        } else {
            loadSplashAd();
        }
    }

    /**
     * 显示提示对话框
     */
    void showPermissionDialog(boolean showSetting) {
        // The dialog cannot be cancelled, so the user must pick a button: OK opens this app's
        // system settings page and closes the splash, while Cancel carries on to the ad without
        // the permissions.
        new AlertDialog.Builder(this)
                .setMessage(R.string.request_permissions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {// 设置权限
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {// 忽略权限检查
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadSplashAd();
                    }
                })
                .show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both the down and up events of the back key, so the splash cannot be left by
        // pressing back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        skipCounterView = findViewById(R.id.skipCounter1);
        // Without config, the work waits for the "com.lordavia.ad.action.configuration.load"
        // broadcast, which calls the same method.
        if (AdManager.getInstance().hasAdsConfig()) {
            requestPermissionsOrLoad();
        } else {
            if (configReceiver == null) {
                configReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        requestPermissionsOrLoad();
                    }
                };
            }
            registerReceiver(configReceiver,
                    new IntentFilter("com.lordavia.ad.action.configuration.load"));
        }
    }

    @Override
    protected void onDestroy() {
        // A dead splash must not navigate or touch its ad from a queued timeout or delay.
        handler.removeCallbacksAndMessages(null);
        if (splashAd != null) {
            splashAd.destroy();
        }
        // Unregisters only when onCreate registered it, since unregistering a receiver that was
        // never registered throws.
        if (configReceiver != null)
            unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Shimmer stops while paused and restarts in onResume.
        shimmerLayout.stopShimmerAnimation();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any denied result, falls through to the explanation checks
        // below.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            loadSplashAd();
        } else {
            if (shouldShowRationale()) {
                // 向用户解释，用户拒绝了我们的权限，但用户并不知道允许该权限是干什么的。
                showPermissionDialog(true);
            } else if (hasDeniedPermission()) {
                // 引导用户到系统设置手动允许权限
                showPermissionDialog(false);
            } else {
                // 处理用户接受了权限的情况。
                goToMain();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        shimmerLayout.startShimmerAnimation();
        // Returning after an ad click moves on to the main screen.
        if (adFinished) {
            goToMain();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ad state is reset only when the application is a BaseApplication.
        if (getApplication() instanceof BaseApplication) {
            BaseApplication application = (BaseApplication) getApplication();
            application.resetAdState();
        }
    }
}
