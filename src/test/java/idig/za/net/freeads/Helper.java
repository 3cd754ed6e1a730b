package idig.za.net.freeads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the host's screen, answers of the packages API, the cache, the dialog, and waiting on the main looper. */
class Helper {

    /** a plain AppCompatActivity as the host app's screen, resumed */
    static ActivityController<AppCompatActivity> host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup, because AppCompat views need an AppCompat theme when
        // the activity creates them.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        return controller.setup();
    }

    /** an answer of the packages API with one app per title */
    static String answer(int errorCode, String... titles) throws Exception {
        // answer(0, "Notes") gives
        // {"result":{"errorCode":0,"payload":[{"appTitle":"Notes","packageName":"com.example.Notes",...}]}}.
        JSONArray payload = new JSONArray();
        for (String title : titles) {
            payload.put(new JSONObject().put("appTitle", title).put("packageName", "com.example." + title)
                    .put("app_icon_link", "").put("google_play_link", "market://details?id=com.example." + title)
                    .put("appDescription", title + " description"));
        }
        return new JSONObject().put("result", new JSONObject().put("errorCode", errorCode).put("payload", payload)).toString();
    }

    /** writes an answer to the cache file, with a timestamp that is still fresh */
    static void cache(Context context, String answer) throws Exception {
        Files.write(new File(context.getCacheDir(), "cachedResponseString").toPath(), answer.getBytes(StandardCharsets.UTF_8));
        // The timestamp is in nanoseconds from the wall clock: 1,000 ms is stored as
        // 1,000,000,000.
        context.getSharedPreferences("timestamp", Context.MODE_PRIVATE).edit().putLong("savedTimestamp", TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())).commit();
    }

    /** the cache file's text, or null while there is none */
    static String cached(Context context) {
        try {
            return new String(Files.readAllBytes(new File(context.getCacheDir(), "cachedResponseString").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** waits for the connection-error dialog in the activity and checks its title and message */
    static AlertDialog dialog(FragmentActivity activity) throws InterruptedException {
        // The fragment is added through the looper, so its tag finds it only after waitFor has
        // idled.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog();
        // R.id.alertTitle is the title view of the AppCompat alert layout.
        assertEquals(activity.getString(R.string.dialog_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.connection_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** runs the main looper until the condition holds, for at most ten seconds */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns at once.
        // 1000 tries with 10 ms sleeps make about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            // Idling runs what background threads posted to the main thread, and the sleep gives
            // those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
