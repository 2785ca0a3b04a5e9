/*
 * Drives the core layer through real activities. It covers the rate prompt that MainActivity shows
 * on a later start, and the bottom exit dialog, whose buttons rate, leave or cancel depending on
 * whether the user has rated. It also checks the store address AdSettings opens for each channel,
 * the popup allowance after returning from the background, and SkipCounterView's countdown. Rating
 * state is the "is_commented" flag in the "rate" preferences, which rated() and setRated() access
 * directly. Main-looper time is advanced with idle() so delayed UI work runs.
 */
package com.lordavia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.lordavia.ad.FallbackNativeAd;
import com.lordavia.ad.base.AdView;
import com.lordavia.core.market.AdSettings;
import com.lordavia.core.popup.AdPopupActivity;
import com.lordavia.core.popup.exit.BottomExitDialogFragment;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.instaqrcode.AppCase;
import com.lordavia.instaqrcode.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CoreTest extends AppCase {
    private static final String PKG = "com.lordavia.instaqrcode";
    /**
     * The address these tests expect when no installed app handles the market intent.
     */
    private static final String TENCENT_WEB = "http://sj.qq.com/myapp/detail.htm?apkName=" + PKG;

    /**
     * Advances the main looper's clock, so tasks posted with a delay up to ms also run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean rated() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rate", Context.MODE_PRIVATE)
                .getBoolean("is_commented", false);
    }

    private static void setRated() {
        RuntimeEnvironment.getApplication().getSharedPreferences("rate", Context.MODE_PRIVATE)
                .edit().putBoolean("is_commented", true).commit();
    }

    private static ActivityController<MainActivity> screen() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void ratePromptAppearsOnAStartAfterASkipUntilRated() {
        ActivityController<MainActivity> first = screen();
        idle(1500);
        // The first start shows no prompt, even after 1.5 seconds.
        assertNull(ShadowDialog.getLatestDialog());
        // Stopping the first screen makes the next setup a new start, which is the start that
        // brings up the prompt.
        first.pause().stop();
        ActivityController<MainActivity> second = screen();
        idle(1500);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive button records the rating and opens the store.
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rated());
        Intent store = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(TENCENT_WEB, store.getDataString());

        second.pause().stop();
        screen();
        idle(1500);
        // A start after rating shows no new dialog, so the latest dialog is still the one already
        // answered.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    /** Opens the exit dialog with the main screen's back and returns its fragment. */
    private static BottomExitDialogFragment exitDialog(MainActivity main) {
        // On the main screen, back opens the exit dialog and idling lets the fragment transaction
        // run.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return (BottomExitDialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
    }

    private static void tap(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every button tested dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void exitDialogBeforeRatingRatesOrLeaves() {
        MainActivity main = screen().get();
        // Before rating, cancel leaves the app without rating it.
        tap(exitDialog(main), R.id.btn_cancel);
        assertTrue(main.isFinishing());
        assertFalse(rated());

        main = screen().get();
        BottomExitDialogFragment dialog = exitDialog(main);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.rate_prompt_layout).getVisibility());
        // Before rating, the sure button rates and opens the store but keeps the app open.
        tap(dialog, R.id.btn_sure);
        assertTrue(rated());
        assertEquals(TENCENT_WEB, shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());
    }

    /**
     * Reads a private field by reflection, since adLoader and containerRef have no accessors here.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void exitDialogAfterRatingExitsOrCancelsAndAsksForTheNativeAd() throws Exception {
        setRated();
        MainActivity main = screen().get();
        BottomExitDialogFragment dialog = exitDialog(main);
        View view = dialog.getView();
        assertEquals(View.GONE, view.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(main.getString(R.string.sure_exit_app), ((Button) view.findViewById(R.id.btn_sure)).getText());
        // After rating, the dialog's ad loader is a FallbackNativeAd bound, through a weak
        // reference, to the dialog's own ad_container.
        Object ad = field(BottomExitDialogFragment.class, dialog, "adLoader");
        assertTrue(ad instanceof FallbackNativeAd);
        assertSame(view.findViewById(R.id.ad_container),
                ((WeakReference<?>) field(AdView.class, ad, "containerRef")).get());
        // After rating, cancel closes only the dialog and starts nothing.
        tap(dialog, R.id.btn_cancel);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // After rating, the sure button finishes the screen.
        tap(exitDialog(main), R.id.btn_sure);
        assertTrue(main.isFinishing());
    }

    @Test
    public void channelsPickTheirStoreAndFallBackToTheWeb() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store address expected for every channel in the table.
        String market = "market://details?id=" + PKG;
        // channel, store address opened, its package, oversea, free, rate prompt offered
        String[] cases = {
                "google_intl_free " + market + " null true true true",
                "samsung_cn samsungapps://ProductDetail/" + PKG + " null false false true",
                "huawei_gtd " + market + " null false false true",
                "cn " + market + " null false false true",
                "unknown " + market + " null false false false",
        };
        // Each case string is also its expected result: the loop rebuilds it from the channel and
        // the actual values and compares whole lines. String.join writes an unset package as
        // "null".
        for (String c : cases) {
            String channel = c.split(" ")[0];
            // Fresh settings for each channel, so nothing carries over between cases.
            AdSettings settings = new AdSettings();
            settings.applyChannel(channel);
            settings.openMarket(activity, PKG);
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(c, String.join(" ", channel, store.getDataString(), store.getPackage(),
                    "" + settings.isOversea(), "" + settings.isFreeVersion(), "" + settings.isRateShown()));
        }

        // qq_free falls back to the web page while nothing resolves the market intent. Once the
        // Tencent store package is registered for it, the market address opens targeted at that
        // package.
        AdSettings tencent = new AdSettings();
        tencent.applyChannel("qq_free");
        tencent.openMarket(activity, PKG);
        assertEquals(TENCENT_WEB, shadowOf(activity).getNextStartedActivity().getDataString());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.tencent.android.qqdownloader";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), info);
        tencent.openMarket(activity, PKG);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(market, store.getDataString());
        assertEquals("com.tencent.android.qqdownloader", store.getPackage());
    }

    /** A screen that records whether the popup was allowed on its start. */
    public static class Screen extends AdPopupActivity {
        /**
         * Set only by onPopupAllowed.
         */
        boolean allowed;

        @Override
        public void onPopupAllowed() {
            allowed = true;
        }
    }

    @Test
    public void returnFromBackgroundAllowsThePopup() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        first.pause().stop();
        // Stopping one of two started screens does not count as going to the background.
        assertFalse(first.get().allowed || second.get().allowed || app.isFromBackground());
        // Stopping the last started screen sets the background flag.
        second.pause().stop();
        assertTrue(app.isFromBackground());
        // Coming back calls onPopupAllowed and clears both the pending-ad flag and the background
        // flag.
        second.restart().start();
        assertTrue(second.get().allowed);
        assertFalse(app.isAdPending() || app.isFromBackground());
    }

    @Test
    public void skipCounterCountsDownThenCallsItsListener() throws Exception {
        SkipCounterView counter = new SkipCounterView(RuntimeEnvironment.getApplication(), null);
        // The elapsed-time check below allows 50 ms of slack under this 300.
        counter.setDuration(300);
        CountDownLatch timedOut = new CountDownLatch(1);
        counter.setOnTimeOutListener(timedOut::countDown);
        long start = System.nanoTime();
        // The counter runs on its own thread, so a latch, rather than the looper, waits for the
        // listener.
        new Thread(counter).start();
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(250));
    }
}
