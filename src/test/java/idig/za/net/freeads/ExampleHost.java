package idig.za.net.freeads;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiStandIn;

/**
 * The README's example: does a host app's part against the stand-in for the two APIs in stubs/,
 * with Robolectric as the device. Start it with mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void showTheList() throws Exception {
        HttpServer standIn = ApiStandIn.start();
        // Both endpoints go to the local server; set them before LoadData runs.
        System.setProperty("freeads.getDataEndpoint", "http://127.0.0.1:" + ApiStandIn.PORT + "/test/getpackages/");
        System.setProperty("freeads.updateHitsEndpoint", "http://127.0.0.1:" + ApiStandIn.PORT + "/production/update");
        try {
            // the host app's screen starts and preloads the list
            AppCompatActivity host = Helper.host().get();
            new LoadData(host).preloadData();
            File cache = new File(host.getCacheDir(), "cachedResponseString");
            // Preloading writes the cache off the main thread, so wait until the file has content.
            Helper.waitFor(() -> cache.length() > 0);

            // the host shows the list; Robolectric starts the activity that was asked for
            new LoadData(host).showAppAds();
            // Robolectric only records a started activity, so the activity is built from that
            // intent.
            OkHttpActivity ads = Robolectric.buildActivity(OkHttpActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            RecyclerView list = ads.findViewById(R.id.recyclerview_layout);
            // Until every item has a view, the loop below would print only part of the list.
            Helper.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());

            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                System.out.println(((TextView) card.findViewById(R.id.title)).getText() + ": "
                        + ((TextView) card.findViewById(R.id.blurb)).getText());
            }
        } finally {
            // This runs also after a timeout, freeing the port for the next run.
            standIn.stop(0);
        }
    }
}
