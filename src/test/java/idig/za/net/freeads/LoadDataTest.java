/*
 * Drives LoadData.preloadData against a MockWebServer whose URL goes in through the system
 * property freeads.getDataEndpoint. The tests check the POST body, the cache file and its
 * timestamp, and which cache states trigger a fetch. They also check that a failed fetch puts the
 * connection-error dialog into the host, including a host that was stopped meanwhile.
 */
package idig.za.net.freeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadDataTest {

    private final MockWebServer server = new MockWebServer();
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The property is set before preloadData runs, so LoadData reads this server's URL.
        System.setProperty("freeads.getDataEndpoint", server.url("/test/getpackages/").toString());
        host = Helper.host().get();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so later test classes don't reach a server that is already shut down.
        System.clearProperty("freeads.getDataEndpoint");
        server.shutdown();
    }

    @Test
    public void preloadWithoutCachePostsTheInstallIdAndCachesTheAnswer() throws Exception {
        String answer = Helper.answer(0, "Notes");
        server.enqueue(new MockResponse().setBody(answer));

        new LoadData(host).preloadData();
        // The fetch finishes asynchronously, so the test idles the main looper until the cache
        // file holds the answer.
        Helper.waitFor(() -> answer.equals(Helper.cached(host)));

        assertEquals(answer, Helper.cached(host));
        assertTrue(host.getSharedPreferences("timestamp", Context.MODE_PRIVATE).contains("savedTimestamp"));
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        String installId = UuIdController.id(host);
        // The id comes out the same through both contexts, because both read one preference file.
        assertEquals(installId, UuIdController.id(host.getApplicationContext()));
        assertEquals(installId, body.getString("appId"));
        assertEquals(host.getPackageName(), body.getString("packagename"));
    }

    @Test
    public void preloadFetchesOnlyWhenTheCacheIsNotFresh() throws Exception {
        // The cache text need not be JSON. With a fresh timestamp no request may arrive within one
        // second.
        Helper.cache(host, "fresh");
        new LoadData(host).preloadData();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        SharedPreferences timestamp = host.getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        // A cache file without any saved timestamp has to count as stale.
        timestamp.edit().clear().commit();
        server.enqueue(new MockResponse().setBody("without timestamp"));
        new LoadData(host).preloadData();
        Helper.waitFor(() -> "without timestamp".equals(Helper.cached(host)));

        // 601_000_000_000 ns is 601 s, just past ten minutes before now, and the test requires a
        // fetch at that age.
        timestamp.edit().putLong("savedTimestamp", TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - 601_000_000_000L).commit();
        server.enqueue(new MockResponse().setBody("stale"));
        new LoadData(host).preloadData();
        Helper.waitFor(() -> "stale".equals(Helper.cached(host)));

        // saved in an earlier boot, by a clock that restarts with the device and stood further on then
        timestamp.edit().putLong("savedTimestamp", System.nanoTime() + TimeUnit.HOURS.toNanos(1)).commit();
        server.enqueue(new MockResponse().setBody("before reboot"));
        new LoadData(host).preloadData();
        Helper.waitFor(() -> "before reboot".equals(Helper.cached(host)));

        // Three fetches: the one without a timestamp, the stale one and the one saved before a
        // reboot; the fresh case made none.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void preloadErrorShowsTheDialogInTheHost() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        new LoadData(host).preloadData();

        Helper.dialog(host);

        // the host has gone to the background before the answer: the dialog shows on its return
        ActivityController<AppCompatActivity> stopped = Helper.host();
        // The 500 ms header delay makes the error arrive only after the host is paused, stopped
        // and has saved its state.
        server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        new LoadData(stopped.get()).preloadData();
        stopped.pause().stop().saveInstanceState(new Bundle());
        // The fragment is expected even while the host is stopped, and its dialog must be showing
        // once the host restarts and resumes.
        Helper.waitFor(() -> stopped.get().getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        Helper.dialog(stopped.restart().resume().get());
    }
}
