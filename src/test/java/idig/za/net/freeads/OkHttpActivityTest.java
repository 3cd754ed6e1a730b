/*
 * Runs OkHttpActivity under Robolectric against a MockWebServer given through
 * freeads.getDataEndpoint, and through freeads.updateHitsEndpoint for taps. The tests cover
 * listing the server's apps, and skipping the request when the cache is fresh. They also cover the
 * placeholder row and the empty list for bad answers, and the connection-error dialog with each
 * way of closing it. Caching on pause, keeping isDialogShowing across saved state, and what a tap
 * on a row sends and opens are checked as well. Helper supplies the cache writes, the dialog
 * checks and the looper-driven waits.
 */
package idig.za.net.freeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OkHttpActivityTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("freeads.getDataEndpoint", server.url("/test/getpackages/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("freeads.getDataEndpoint");
        // Only the tap tests set this property, but it is cleared after every test so none
        // inherits it.
        System.clearProperty("freeads.updateHitsEndpoint");
        server.shutdown();
    }

    @Test
    public void listsTheAppsThatTheServerAnswers() throws Exception {
        server.enqueue(new MockResponse().setBody(Helper.answer(0, "Notes", "Weather")));

        OkHttpActivity activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
        // The lambda treats a null list as not ready, so the wait also covers the time before the
        // RecyclerView is found in the layout.
        Helper.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerview_layout);
            return list != null && list.getChildCount() == 2;
        });

        RecyclerView list = activity.findViewById(R.id.recyclerview_layout);
        for (int i = 0; i < 2; i++) {
            String title = i == 0 ? "Notes" : "Weather";
            assertEquals(title, ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
            assertEquals(title + " description", ((TextView) list.getChildAt(i).findViewById(R.id.blurb)).getText().toString());
        }
        // The fetch body has to carry the install id as appId and the activity's own package as
        // packagename.
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals(UuIdController.id(activity), body.getString("appId"));
        assertEquals(activity.getPackageName(), body.getString("packagename"));
    }

    /** opens the list over a fresh cache that holds the answer, and waits until it is laid out */
    private RecyclerView listFromCache(String answer) throws Exception {
        // The cache is written through the application before the activity exists. The activity's
        // getCacheDir and the Application's point to the same directory.
        Helper.cache(RuntimeEnvironment.getApplication(), answer);
        RecyclerView list = Robolectric.buildActivity(OkHttpActivity.class).setup().get().findViewById(R.id.recyclerview_layout);
        // RecyclerView only creates laid-out children, so this waits until every adapter item has
        // a child. The tests rely on all rows fitting on screen.
        Helper.waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static String title(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void freshCacheIsListedWithoutARequest() throws Exception {
        RecyclerView list = listFromCache(Helper.answer(0, "Notes", "Weather", "Puzzle"));

        assertEquals(3, list.getChildCount());
        assertEquals("Notes", title(list));
        // A fresh cache must fill the list without any request reaching the server.
        assertEquals(0, server.getRequestCount());

        // saved in an earlier boot, by a clock that restarts with the device and stood further on then
        RuntimeEnvironment.getApplication().getSharedPreferences("timestamp", Context.MODE_PRIVATE).edit()
                .putLong("savedTimestamp", System.nanoTime() + TimeUnit.HOURS.toNanos(1)).commit();
        // A saved value ahead of System.nanoTime() must not count as fresh. The activity fetches,
        // and the list shrinks to this one-app answer.
        server.enqueue(new MockResponse().setBody(Helper.answer(0, "Notes")));
        OkHttpActivity activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
        Helper.waitFor(() -> activity.findViewById(R.id.recyclerview_layout) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview_layout)).getChildCount() == 1);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void errorCodeOrEmptyPayloadShowsThePlaceholderAndUnreadableJsonNothing() throws Exception {
        String placeholder = RuntimeEnvironment.getApplication().getString(R.string.dummyAppTitle);
        // Both errorCode 1 and errorCode 0 with no apps must give one row titled with
        // dummyAppTitle.
        for (String answer : new String[] {Helper.answer(1, "Notes"), Helper.answer(0)}) {
            RecyclerView list = listFromCache(answer);
            assertEquals(1, list.getChildCount());
            assertEquals(placeholder, title(list));
        }
        // Text that doesn't parse as JSON leaves the adapter with zero items, not a placeholder.
        assertEquals(0, listFromCache("not json").getAdapter().getItemCount());
    }

    @Test
    public void connectionErrorShowsTheDialogAndEachButtonClosesTheActivity() throws Exception {
        // The server is started and shut down only to get a URL where nothing listens, so the
        // fetch fails to connect instead of getting an HTTP error.
        MockWebServer unreachable = new MockWebServer();
        unreachable.start();
        System.setProperty("freeads.getDataEndpoint", unreachable.url("/test/getpackages/").toString());
        unreachable.shutdown();
        OkHttpActivity activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
        Helper.dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helper.waitFor(activity::isFinishing);

        System.setProperty("freeads.getDataEndpoint", server.url("/test/getpackages/").toString());
        // A 500 status must bring up the same connection-error dialog as a failed connection.
        server.enqueue(new MockResponse().setResponseCode(500));
        activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
        Helper.dialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Helper.waitFor(activity::isFinishing);
        assertTrue(logged("---Cancelled pressed"));

        server.enqueue(new MockResponse().setResponseCode(500));
        activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
        // Back cancels the dialog, which reaches the fragment's onCancel and also finishes the
        // activity.
        Helper.dialog(activity).onBackPressed();
        Helper.waitFor(activity::isFinishing);
        assertTrue(logged("fragment backpressed, finishing activity...."));

        // gone to the background before the answer: the dialog shows on return (which fetches again)
        server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setResponseCode(500));
        ActivityController<OkHttpActivity> stopped = Robolectric.buildActivity(OkHttpActivity.class).setup();
        stopped.pause().stop().saveInstanceState(new Bundle());
        Helper.waitFor(() -> stopped.get().getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        Helper.dialog(stopped.restart().resume().get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helper.waitFor(stopped.get()::isFinishing);
    }

    private static boolean logged(String message) {
        // The activity's log lines are looked up under the tag "DynamoDb".
        return ShadowLog.getLogsForTag("DynamoDb").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void pauseCachesTheAnswerAndSavedStateKeepsIsDialogShowing() throws Exception {
        String answer = Helper.answer(0, "Notes");
        server.enqueue(new MockResponse().setBody(answer));
        ActivityController<OkHttpActivity> controller = Robolectric.buildActivity(OkHttpActivity.class).setup();
        Helper.waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.recyclerview_layout)).getChildCount() == 1);

        // Pausing must write the answer shown in the list into the cache file.
        controller.pause();

        assertEquals(answer, Helper.cached(controller.get()));

        Bundle saved = new Bundle();
        // An activity created from state with isDialogShowing true must write the flag back out
        // when its state is saved again.
        saved.putBoolean("isDialogShowing", true);
        Bundle out = new Bundle();
        Robolectric.buildActivity(OkHttpActivity.class).create(saved).saveInstanceState(out);
        assertTrue(out.getBoolean("isDialogShowing"));
    }

    @Test
    public void tappingAnAppCountsAHitAndOpensItsStoreLink() throws Exception {
        System.setProperty("freeads.updateHitsEndpoint", server.url("/production/update").toString());
        RecyclerView list = listFromCache(Helper.answer(0, "Notes"));
        // The list's context is the OkHttpActivity that holds it, which the hit body and the
        // started-intent checks need.
        OkHttpActivity activity = (OkHttpActivity) list.getContext();
        String link = "market://details?id=com.example.Notes";

        // with no activity for the link, only the hit is sent
        server.enqueue(new MockResponse().setBody("{}"));
        list.getChildAt(0).performClick();
        // The hit is sent asynchronously, hence the five-second wait. Its body names the tapped
        // app, the calling package and the install id as uuId.
        JSONObject hit = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("com.example.Notes", hit.getString("packagename"));
        assertEquals(activity.getPackageName(), hit.getString("callingAppPackageName"));
        assertEquals(UuIdController.id(activity), hit.getString("uuId"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // Registering a resolver for exactly this VIEW intent lets the next tap start it. A second
        // hit answer is queued for that tap.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), store);
        server.enqueue(new MockResponse().setBody("{}"));
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
    }

    @Test
    public void tappingThePlaceholderOnlyLogs() throws Exception {
        System.setProperty("freeads.updateHitsEndpoint", server.url("/production/update").toString());
        // errorCode 1 with no apps yields only the placeholder row.
        RecyclerView list = listFromCache(Helper.answer(1));

        list.getChildAt(0).performClick();

        // Tapping the placeholder must send no hit within a second and start no activity.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertNull(shadowOf((OkHttpActivity) list.getContext()).getNextStartedActivity());
    }
}
