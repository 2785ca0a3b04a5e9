/*
 * Tests how AdStrategyHelper loads the ad configuration under Robolectric. The local path reads a
 * cached JSON config from the "remote_config" preferences, or uses the bundled sample when nothing
 * is cached. The remote path fetches JSON from a local HTTP server and caches it. A Recorder
 * context acts as the listener and logs each callback in order, so tests can assert the exact
 * sequence of "loaded" and "expired" reports. After each test the server is stopped and the
 * "ad.config.base" property is cleared.
 */
package com.lordavia.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lordavia.ad.strategy.AdStrategyHelper;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.instaqrcode.AppCase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdStrategyTest extends AppCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helper reads and writes this preferences file; tests seed "ads_strategy" and
     * "ads_update_time" here directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    private HttpServer server;

    /** A context that records what AdStrategyHelper reports to it. */
    static class Recorder extends ContextWrapper implements AdStrategyHelper.ConfigListener {
        /**
         * Callbacks in the order they arrive, for example "loaded remote=false" and then
         * "expired".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last config delivered; tests poll it for non-null to know that loading has finished.
         */
        AdsConfig config;

        Recorder(Context base) {
            super(base);
        }

        public void onConfigExpired() {
            calls.add("expired");
        }

        public void onConfigLoaded(AdsConfig config, boolean remote) {
            this.config = config;
            calls.add("loaded remote=" + remote);
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Without this, a later test would still be pointed at this test's stopped server.
        System.clearProperty("ad.config.base");
    }

    /**
     * Loading finishes asynchronously, so this waits, idling the main looper, until a config
     * reaches the recorder.
     */
    private Recorder loadLocal() {
        Recorder recorder = new Recorder(app);
        AdStrategyHelper.loadLocalConfig(recorder, null);
        waitFor(() -> recorder.config != null);
        return recorder;
    }

    @Test
    public void nothingCachedAppliesTheSampleAndBroadcasts() {
        // Starting the app applies a config to AdManager without any call from the test, and its
        // last broadcast carries the configuration-load action.
        waitFor(() -> AdManager.getInstance().hasAdsConfig());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lordavia.ad.action.configuration.load", sent.get(sent.size() - 1).getAction());

        Recorder recorder = loadLocal();
        // With nothing cached, the sample is loaded locally and is then reported expired.
        assertEquals(List.of("loaded remote=false", "expired"), recorder.calls);
        assertEquals(app.getPackageName(), recorder.config.getPackageName());
        assertEquals(4, recorder.config.getAds().size());
        assertTrue(recorder.config.getAds().stream().allMatch(p -> p.getStrategy().isShow()));
    }

    @Test
    public void cachedConfigIsReadBackAndAnOldOneAsksForAReload() {
        // Seconds, the unit the tests store in "ads_update_time".
        long now = System.currentTimeMillis() / 1000;
        String json = "{\"packageName\":\"cached\",\"ads\":[{\"position\":\"splash\",\"strategy\":{\"show\":false}}]}";
        // commit() writes synchronously, so the helper sees this one-hour-old entry at once.
        prefs.edit().putString("ads_strategy", json).putLong("ads_update_time", now - 3600).commit();
        Recorder fresh = loadLocal();
        assertEquals(List.of("loaded remote=false"), fresh.calls);
        assertEquals("cached", fresh.config.getPackageName());
        assertFalse(fresh.config.getAds().get(0).getStrategy().isShow());

        // At 30 hours old the same cache also reports "expired", while one hour did not.
        prefs.edit().putLong("ads_update_time", now - 30 * 3600).commit();
        assertEquals(List.of("loaded remote=false", "expired"), loadLocal().calls);
    }

    @Test
    public void remoteFetchCachesAndReportsAndA404ChangesNothing() throws Exception {
        String json = "{\"packageName\":\"remote\",\"ads\":[]}";
        // Only this path gets 200 with the JSON; every other path gets 404 with the same body.
        server = AdLibraryTest.serve(ex -> AdLibraryTest.reply(ex,
                ex.getRequestURI().getPath().equals("/com_lordavia_instaqrcode.json") ? 200 : 404,
                json.getBytes(StandardCharsets.UTF_8)));
        System.setProperty("ad.config.base", AdLibraryTest.base(server));
        Recorder recorder = new Recorder(app);
        AdStrategyHelper.loadConfig(recorder);
        waitFor(() -> recorder.config != null);
        assertEquals(List.of("loaded remote=true"), recorder.calls);
        assertEquals("remote", recorder.config.getPackageName());
        assertEquals(json, prefs.getString("ads_strategy", null));
        long cachedAt = prefs.getLong("ads_update_time", 0);
        // The stored time is in seconds and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - cachedAt) < 60);

        // A marker value that shows whether the next, failing fetch overwrote the cache.
        prefs.edit().putString("ads_strategy", "kept").commit();
        AdStrategyHelper.loadRemoteConfig(recorder, "cn", null);
        // The test expects this second request, with the "cn" channel, to get the 404.
        waitFor(() -> AdLibraryTest.hits.get() == 2);
        // Half a second of real time lets any late callback or cache write show up before the
        // checks.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, recorder.calls.size());
        assertEquals("kept", prefs.getString("ads_strategy", null));
    }
}
