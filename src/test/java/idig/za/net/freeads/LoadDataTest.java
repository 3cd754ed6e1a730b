package idig.za.net.freeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadDataTest {

    private final MockWebServer server = new MockWebServer();
    private AppCompatActivity host;
    private File cache;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("freeads.getDataEndpoint", server.url("/test/getpackages/").toString());
        host = Helper.host();
        cache = new File(host.getCacheDir(), "cachedResponseString");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freeads.getDataEndpoint");
        server.shutdown();
    }

    /** the cache file's text, or null while there is none */
    private String cached() {
        try {
            return new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void preloadWithoutCachePostsTheInstallIdAndCachesTheAnswer() throws Exception {
        String answer = Helper.answer(0, "Notes");
        server.enqueue(new MockResponse().setBody(answer));

        new LoadData(host).preloadData();
        Helper.waitFor(() -> cache.length() > 0);

        assertEquals(answer, cached());
        assertTrue(host.getSharedPreferences("timestamp", Context.MODE_PRIVATE).contains("savedTimestamp"));
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        String installId = UuIdController.id(host);
        assertEquals(installId, UuIdController.id(host.getApplicationContext()));
        assertEquals(installId, body.getString("appId"));
        assertEquals(host.getPackageName(), body.getString("packagename"));
    }

    @Test
    public void preloadFetchesOnlyWhenTheCacheIsNotFresh() throws Exception {
        Helper.cache(host, "fresh");
        new LoadData(host).preloadData();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        SharedPreferences timestamp = host.getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        timestamp.edit().clear().commit();
        server.enqueue(new MockResponse().setBody("without timestamp"));
        new LoadData(host).preloadData();
        Helper.waitFor(() -> "without timestamp".equals(cached()));

        timestamp.edit().putLong("savedTimestamp", System.nanoTime() - 601_000_000_000L).commit();
        server.enqueue(new MockResponse().setBody("stale"));
        new LoadData(host).preloadData();
        Helper.waitFor(() -> "stale".equals(cached()));

        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void preloadErrorShowsTheDialogInTheHost() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        new LoadData(host).preloadData();

        Helper.dialog(host);
    }
}
