package idig.za.net.freeads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the host's screen, an answer of the packages API, and waiting on the main looper. */
class Helper {

    /** a plain AppCompatActivity as the host app's screen */
    static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    /** an answer of the packages API with one app per title */
    static String answer(int errorCode, String... titles) throws Exception {
        JSONArray payload = new JSONArray();
        for (String title : titles) {
            payload.put(new JSONObject().put("appTitle", title).put("packageName", "com.example." + title)
                    .put("app_icon_link", "").put("google_play_link", "market://details?id=com.example." + title)
                    .put("appDescription", title + " description"));
        }
        return new JSONObject().put("result", new JSONObject().put("errorCode", errorCode).put("payload", payload)).toString();
    }

    /** runs the main looper until the condition holds, for at most ten seconds */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
