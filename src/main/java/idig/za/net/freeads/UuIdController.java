package idig.za.net.freeads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 *  Id of this install, made once and kept in a preference file
 */
public class UuIdController {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * get the id of this install
     * @param context context
     * @return the same id on every call, also after the app restarts
     */
    public static synchronized String id(Context context) {

        // Any Context of the app reads the same preference file.
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueId = sharedPref.getString(PREF_UNIQUE_ID, null);

        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            // commit() writes before it returns, and the method is synchronized, so two first
            // calls cannot store different ids.
            sharedPref.edit().putString(PREF_UNIQUE_ID, uniqueId).commit();
        }

        return uniqueId;
    }
}
