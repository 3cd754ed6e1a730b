package idig.za.net.freeads;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        server.shutdown();
    }

    @Test
    public void listsTheAppsThatTheServerAnswers() throws Exception {
        server.enqueue(new MockResponse().setBody(Helper.answer(0, "Notes", "Weather")));

        OkHttpActivity activity = Robolectric.buildActivity(OkHttpActivity.class).setup().get();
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
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals(UuIdController.id(activity), body.getString("appId"));
        assertEquals(activity.getPackageName(), body.getString("packagename"));
    }
}
