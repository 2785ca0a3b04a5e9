/*
 * Robolectric tests for the ad layer: splash and float ads served by a local HTTP server,
 * interstitial loads on screen starts, provider and config lookups in AdManager, and gzip output.
 * Network tests start a server on a free loopback port and point the ad.tuia.base property at it.
 * stopServer undoes both after each test, so later tests use the default address. Each server
 * answers at most 20 requests and then returns 429.
 */
package com.lordavia.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.ad.adtuia.AdWebActivity;
import com.lordavia.ad.adtuia.GzipUtil;
import com.lordavia.ad.adtuia.R;
import com.lordavia.ad.adtuia.TuiaSplashAd;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.strategy.AdPlacement;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.instaqrcode.AppCase;
import com.lordavia.instaqrcode.ui.activity.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class AdLibraryTest extends AppCase {
    private HttpServer server;
    /**
     * Reset by each serve call, so the limit counts requests per server.
     */
    static final AtomicInteger hits = new AtomicInteger();

    /** Starts a server on 127.0.0.1 (at most 20 answers) and returns its base address. */
    static HttpServer serve(HttpHandler handler) throws Exception {
        hits.set(0);
        // Port 0 lets the system pick a free port; base reads the chosen port back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The 21st and later requests get 429 with no body and never reach the handler.
            if (hits.incrementAndGet() > 20) reply(ex, 429, new byte[0]);
            else handler.handle(ex);
        });
        s.start();
        return s;
    }

    static String base(HttpServer s) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Clearing the property sends later URL builds back to the default base.
        System.clearProperty("ad.tuia.base");
    }

    /** Serves a small PNG as the tuia image, 404 for the slot "missing". */
    private Activity tuiaHost() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8x8 opaque red PNG gives the image view a drawable to assert on.
        bitmap.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A request whose query names the slot missing gets 404, with the PNG still as its body.
        server = serve(ex -> reply(ex, ex.getRequestURI().getQuery().contains("adslotId=missing") ? 404 : 200,
                png.toByteArray()));
        System.setProperty("ad.tuia.base", base(server));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the host an empty layout for the ad views to go into.
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    private List<String> showSplash(Activity host, String slot) {
        List<String> events = new ArrayList<>();
        SplashAd splash = AdManager.getInstance().getSplash("tuia", slot);
        // With ads enabled, the key tuia must give the real splash rather than FallbackSplashAd.
        assertTrue(splash instanceof TuiaSplashAd);
        splash.setSplashListener(new SplashAd.SplashListener() {
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdFailed(String msg) { events.add("failed"); }
        });
        splash.showSplash(host, (FrameLayout) host.findViewById(android.R.id.content));
        // The same list keeps receiving later callbacks, which callers check again after moving
        // the looper forward.
        waitFor(() -> !events.isEmpty());
        return events;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tuiaSplashShowsImageCountsDownAndDismisses() throws Exception {
        Activity host = tuiaHost();
        List<String> events = showSplash(host, "splash1");
        assertEquals(Collections.singletonList("shown"), events);
        assertNotNull(((ImageView) host.findViewById(R.id.ad_image)).getDrawable());
        assertEquals(View.VISIBLE, host.findViewById(R.id.ad_tips).getVisibility());
        TextView counter = host.findViewById(R.id.view_counter);
        assertEquals("5s", counter.getText().toString());
        // Two seconds of looper time take the counter from 5s to 3s, one step per second.
        idle(2000);
        assertEquals("3s", counter.getText().toString());
        // At 4.5 s nothing has been dismissed; the next second passes the 5 s mark and dismisses
        // once.
        idle(2500);
        assertEquals(1, events.size());
        idle(1000);
        assertEquals(List.of("shown", "dismissed"), events);
    }

    @Test
    public void tuiaSplashSkipDismissesAtOnceAndFailedImageReportsFailure() throws Exception {
        Activity host = tuiaHost();
        List<String> events = showSplash(host, "splash1");
        host.findViewById(R.id.view_skip).performClick();
        idle(6000);  // the skipped countdown must not dismiss a second time
        assertEquals(List.of("shown", "dismissed"), events);

        // The 404 for slot missing must surface as onAdFailed alone, with no shown event.
        assertEquals(Collections.singletonList("failed"), showSplash(host, "missing"));
    }

    @Test
    public void tapOnTuiaFloatOpensLandingPage() throws Exception {
        Activity host = tuiaHost();
        FrameLayout container = host.findViewById(android.R.id.content);
        AdManager.getInstance().getFeedAd("tuia", "float1").showFloat(host, container);
        // The float has loaded once its tips label turns visible.
        waitFor(() -> container.findViewById(R.id.ad_tips).getVisibility() == View.VISIBLE);
        container.findViewById(R.id.ad_image).performClick();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), web.getComponent().getClassName());
        // The landing URL is built from the overridden base, the configured app key, the slot and
        // the package name.
        assertEquals(base(server) + "index/activity?appKey=YOUR_TUIA_APP_KEY&adslotId=float1&pkg="
                + host.getPackageName(), web.getStringExtra("url"));

        FeedAd keyless = AdManager.getInstance().getFeedAd("tuia", "float1");
        // An empty key makes both URL builders in AdUtils return empty strings.
        keyless.setAdAppKey("");
        keyless.showFloat(host, container);  // no image URL, so no image view to reload into
        // Passes if onResume returns without throwing.
        keyless.onResume();
    }

    /** An interstitial that records each load. */
    static class RecordingInterstitial extends InterstitialAd {
        /**
         * Static and shared by every instance; the test clears it first because earlier runs may
         * have added to it.
         */
        static final List<Activity> loads = new ArrayList<>();

        RecordingInterstitial(Activity activity, String id) {
            super(activity, id);
        }

        @Override
        public void load() {
            // Records the host activity instead of loading an ad.
            loads.add(activity);
        }
    }

    @Test
    public void everySeventhScreenStartAsksForAnInterstitial() throws Exception {
        RecordingInterstitial.loads.clear();
        AdManager manager = AdManager.getInstance();
        // Every provider from this factory makes only RecordingInterstitial, so no real ad is
        // requested.
        manager.setProviderFactory(new AdManager.AdProviderFactory() {
            public AdProvider createProvider(String key) {
                return new AdProvider() {
                    public void initLegacy(Context context, String... appId) {}

                    public InterstitialAd createInterstitialAd(Activity activity, String id) {
                        return new RecordingInterstitial(activity, id);
                    }
                };
            }

            public AdConfig createConfig(String key) {
                AdConfig config = new AdConfig();
                config.setInterstitialId("inter1");
                return config;
            }
        });
        // init under the key rec builds its provider and config through the factory above.
        manager.init(RuntimeEnvironment.getApplication(), "rec");
        List<Activity> screens = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            screens.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        }
        // Of eight MainActivity starts, only the seventh (index 6) asks for a load.
        assertEquals(List.of(screens.get(6)), RecordingInterstitial.loads);
    }

    /**
     * Builds a config with one splash placement whose strategy flag is show.
     */
    private static AdsConfig splashShown(boolean show) {
        AdStrategy strategy = new AdStrategy();
        strategy.setShow(show);
        AdPlacement placement = new AdPlacement();
        placement.setPosition("splash");
        placement.setStrategy(strategy);
        AdsConfig config = new AdsConfig();
        config.setAds(List.of(placement));
        return config;
    }

    @Test
    public void adManagerLookups() {
        AdManager manager = AdManager.getInstance();
        // Waits until the ads config is present, because the lookups below depend on it.
        waitFor(manager::hasAdsConfig);
        AdProvider gdt = manager.getProvider("gdt");
        assertNotNull(gdt);
        // qq and any unknown key resolve to the same provider object as gdt, while tuia gets its
        // own.
        assertSame(gdt, manager.getProvider("qq"));
        assertSame(gdt, manager.getProvider("unknown"));
        assertNotSame(gdt, manager.getProvider("tuia"));
        // The qq config reports the gdt app id, so the alias applies to configs too.
        assertEquals("YOUR_GDT_APP_ID", manager.getAdConfig("qq").getAppId());

        manager.setAdsConfig(splashShown(true));
        SplashAd splash = manager.getSplash("tuia", "s1");
        assertTrue(splash instanceof TuiaSplashAd);
        assertEquals("YOUR_TUIA_APP_KEY", splash.getAppKey());
        manager.setAdsConfig(splashShown(false));
        // A splash placement with show false gives FallbackSplashAd instead.
        assertTrue(manager.getSplash("tuia", "s1") instanceof FallbackSplashAd);

        manager.setAdsConfig(splashShown(true));
        manager.setAdsEnabled(false);
        // Turning ads off overrides the placement: the splash falls back and the tuia provider
        // lookup returns null.
        assertTrue(manager.getSplash("tuia", "s1") instanceof FallbackSplashAd);
        assertNull(manager.getProvider("tuia"));
    }

    @Test
    public void gzipOutputInflatesBackToItsInput() throws Exception {
        // Repeated mixed Chinese and ASCII text checks that UTF-8 survives the gzip round trip.
        String text = "二维码 QR code ".repeat(50);
        byte[] packed = GzipUtil.gzipCompress(text);
        assertEquals(text, new String(new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes(),
                StandardCharsets.UTF_8));
        // Null and empty input both return null rather than an empty archive.
        assertNull(GzipUtil.gzipCompress(null));
        assertNull(GzipUtil.gzipCompress(""));
    }
}
