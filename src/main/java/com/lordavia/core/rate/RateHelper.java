/*
 * Decides when to ask the user to rate the app, and records the answer in the private "rate"
 * preferences. showRateDialogIfNeeded checks isRateDone and a static showing flag, then builds an
 * AlertDialog. The dialog's positive button calls markRated, which stores is_commented, opens the
 * market page for the package and notifies a RateCallback context. showBottomExitDialog separately
 * shows the exit sheet fragment.
 */
package com.lordavia.core.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.lordavia.core.R;
import com.lordavia.core.popup.exit.BottomExitDialogFragment;
import com.lordavia.core.market.AdSettings;

import java.lang.ref.WeakReference;

public class RateHelper {

    public interface RateCallback {
        void onRated();
    }

    /**
     * The flag is written first, so later isRateDone calls return true whatever openMarket does.
     */
    public static void markRated(Context context) {
        setCommented(context, true);
        // 重定向到页面评级
        AdSettings.getInstance().openMarket(context,
            context.getPackageName());

        // Only a context that implements RateCallback is told; on the dialog path this is the
        // context passed to showCommentDialog.
        if (context instanceof RateCallback) {
            RateCallback callback = (RateCallback) context;
            callback.onRated();
        }
    }

    private static void setCommented(Context context, boolean commented) {
        getPrefs(context).edit().putBoolean("is_commented", commented).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    public static void showBottomExitDialog(AppCompatActivity activity, String appName){
        BottomExitDialogFragment bottomExitDialogFragment = (BottomExitDialogFragment) BottomExitDialogFragment.newInstance(appName);
        bottomExitDialogFragment.show(activity.getSupportFragmentManager(), "BottomExitDialogFragment");
    }

    /**
     * Static, so it guards every caller in the process. It is set after show() and reset in
     * onDismiss, which keeps a second dialog from stacking on an open one.
     */
    private static boolean isDialogShowing = false;

    /**
     * 需要评级时显示评论对话框
     */
    public static void showRateDialogIfNeeded(WeakReference<Context> weakReference) {
        // Returns quietly when the referenced context has been collected.
        Context context = weakReference.get();
        if (context == null) {
            return;
        }
        if (!isDialogShowing && needsRate(context)) {
            showCommentDialog(context);
        }
    }

    /**
     * 是否评级
     */
    public static boolean isRateDone(Context context) {
        // When AdSettings reports that neither ads nor the rate prompt are shown, rating counts as
        // done and no dialog appears. Otherwise the stored flag decides, defaulting to false.
        if (!AdSettings.getInstance().isAdShown() && !AdSettings.getInstance().isRateShown()) {
            return true;
        }
        return getPrefs(context).getBoolean("is_commented", false);
    }

    /**
     * 是否需要评级
     */
    private static boolean needsRate(Context context) {
        return !isRateDone(context);
    }

    /**
     * 显示评论对话框
     */
    private static void showCommentDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_comment_dialog, null);
        new AlertDialog.Builder(context).setView(view)
            .setPositiveButton(R.string.goto_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    markRated(context);
                }
            })
            .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                // Declining stores nothing, so the dialog comes back on the next
                // showRateDialogIfNeeded call. The button still closes the dialog, which runs the
                // dismiss listener.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShowing = false;
                }
            })
            .show();
        isDialogShowing = true;
    }
}
