package idig.za.net.freeads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 *  Load data from DynamoDb
 */

public class LoadData extends AppCompatActivity {


    /**
     * Both endpoints can be overridden with JVM system properties. The literals are used only when
     * the property is unset. OkHttpActivity reads the same data property.
     */
    String getDataEndpoint = System.getProperty("freeads.getDataEndpoint", "https://packages-api.example/test/getpackages/");
    String updateHitsEndpoint = System.getProperty("freeads.updateHitsEndpoint", "https://hits-api.example/production/update");

    private final Context context;


    /**
     * Compared against whole seconds from getTimeLapsedLong. An age of exactly 600 still counts as
     * fresh; 601 triggers a fetch.
     */
    private long refreshAfterPeriod = 600; //seconds

    private static final String TAG = "DynamoDb";

    /**
     * When a failed load reaches showAlertDialog, this context is cast to AppCompatActivity.
     * Passing any other Context then throws ClassCastException.
     */
    public LoadData(Context context) {
        this.context = context;

    }


    /**
     * start activity that shows apps and ads
     */

    public void showAppAds() {
        //show apps and ads
        Intent intent = new Intent(context, OkHttpActivity.class);
        context.startActivity(intent);
    }

    /**
     * preload data from DynamoDb
     */
    public void preloadData() {

         Log.i(TAG, "in preloadData()...., getting cache file....");

        //get cache file and check its age
        String cachePath = getApplicationCachePath();
        // This name and the cache directory must match what OkHttpActivity reads back. Otherwise
        // preloaded data is never found.
        File cacheFile = new File(cachePath, "cachedResponseString");
        Log.i(TAG, "cache file path: " + cacheFile.getAbsolutePath());

        // Fetch when there is no cache file, no saved timestamp, or the timestamp is older than
        // refreshAfterPeriod. Otherwise nothing is done and OkHttpActivity reads the file itself.
        if(cacheFile.exists()) {
            Log.i(TAG, "cache file exist");
            //try and get timestamo
            long savedTimestamp = getSavedTimestamp();
            // getSavedTimestamp returns -1 when the key has never been written.
            if(savedTimestamp > -1) {
                //we have a saved timestamp, check how long ago it was saved until now, if >  refreshAfterPeriod -> get data
               long lapsedTime = getTimeLapsedLong(savedTimestamp, getTimestamp());
                if(lapsedTime > refreshAfterPeriod){
                    Log.i(TAG, "lapsed time: " + lapsedTime + "    is > refreshAfterPeriod: " + refreshAfterPeriod);
                    Log.i(TAG,  "... getting fresh data...calling getData()");
                    getData();

                } else {
                    Log.i(TAG, "refreshAfterPeriod: " + refreshAfterPeriod + "     is > lapsed time: " + lapsedTime);
                    Log.i(TAG, "preloadData() - Data still fresh... use cached data...");
                }


            } else {
                //we don't have a saved timestamp, get data
                getData();

            }

        } else {
            Log.i(TAG, "no cache file.....");
            //we should get data
            getData();
        }




    }

    /**
     * get data from DynamoDb, and cache it
     */
    public void getData() {
        Log.i(TAG, "in getData().....Loading data...getData()....");

        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");


        //get package name - used to identify the package making the request
        String uuId = UuIdController.id(context);
        final String packagename = context.getPackageName();


        Log.i(TAG,"App details, uuId: " + uuId + "    packagename: " + packagename);

        //cache file
        int cacheSize = 1024 * 1024; // 1 MiB
        // A 1 MiB (1,048,576 byte) HTTP cache in a directory that OkHttpActivity also uses with
        // the same size.
        File cacheDirectory = new File(context.getCacheDir(), "HttpResponseCache");
        Cache cache = new Cache(cacheDirectory, cacheSize);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(12, TimeUnit.SECONDS);
        builder.cache(cache);
        final OkHttpClient client = builder.build();


        // Body shape is {"appId":"<uuId>","packagename":"<this app's package>"}. The values are
        // inserted as they are.
        String requestbodyJsonString = "{\"appId\":\"" + uuId + "\",\"packagename\":\"" + packagename + "\"}";
        Log.i(TAG, "json string " + requestbodyJsonString);
        RequestBody body = RequestBody.create(mediaType, requestbodyJsonString);
        Request request = new Request.Builder()
                .url(getDataEndpoint)
                .post(body)
                .build();

        //start timer
        final long startTime = getTimestamp();


        Call call = client.newCall(request);
        // Asynchronous: preloadData returns before any data arrives. Both callbacks run on an
        // OkHttp worker thread, not the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "(1) - OkHttp error: " + e.getMessage());

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    ResponseBody responseBody = response.body();
                    // The body is read before the status check. string() reads the whole body and
                    // closes it on both paths.
                    final String responseString = responseBody.string();

                    if (!response.isSuccessful()) {


                        // A non-2xx status is turned into an IOException so it reaches the same
                        // catch, and dialog, as a body read error.
                        throw new IOException("Unexpected code " + response);


                    } else {

                        Log.i(TAG, "Loading data, getData(), response is successful..");


                        //******end timer
                        long endTime = getTimestamp();
                        String timeLapsed = getTimeLapsed(startTime, endTime);
                        Log.i(TAG, "Loading data....Time taken to get data from DynamoDb: " + timeLapsed + " seconds");


                        Log.i(TAG, "Loading data....saving timestamp in preference file....");
                        // The timestamp is written before the file. If the write then fails with
                        // an IOException, the file is deleted, so the next check still fetches
                        // because the file is missing.
                        saveTimestamp(getTimestamp());

                        if (responseString != null) {

                            saveCachedResponseString(responseString);


                        } else {
                            Log.i(TAG, "response string is null ");
                        }


                    }

                } catch (IOException e) {
                    Log.i(TAG, "(2) - Loading data...OkHttp error: " + e.getMessage());



                    // Only a bad status or read error shows a dialog here. A network failure in
                    // onFailure only logs.
                    showAlertDialog(context.getString(R.string.connection_error));

                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * show alert dialog with message
     * @param message message to be displayed
     */
    private void showAlertDialog(String message){

        // Requires the context to be an AppCompatActivity.
        final FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

        String dialogTitle = context.getString(R.string.dialog_title);

        final MyDialogFragment alertDialog = MyDialogFragment.newInstance(dialogTitle,message);
        //called from the OkHttp thread, maybe after the host has saved its state: add it on the UI thread, allowing state loss
        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is added on the UI thread because this runs from the OkHttp callback.
                // commitAllowingStateLoss avoids an exception if the host's state was already
                // saved.
                fm.beginTransaction().add(alertDialog, "alertDialog").commitAllowingStateLoss();
            }
        });


    }

    /**
     * get timestamp
     *
     * @return timestamp
     */
    private long getTimestamp(){

        // Wall-clock time in nanoseconds with millisecond precision, e.g. 1,500 ms becomes
        // 1,500,000,000 ns. A device clock change shifts later age checks.
        return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }

    /**
     * save timestamp
     * @param timestamp timestamp to be saved
     */
    private void saveTimestamp(long timestamp){
        Log.i(TAG, "saving timestamp in preference file");

        // The preference file "timestamp" and key "savedTimestamp" are shared with OkHttpActivity.
        // Both classes must keep the same names.
        SharedPreferences sharedPref = context.getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("savedTimestamp", timestamp);
        // apply() writes to disk asynchronously. The in-memory value is visible to readers at
        // once.
        editor.apply();

    }


    /**
     * get time lapsed between two timestamps
     * @param startTime start time
     * @param endTime end time
     * @return time lapsed between two timestamps
     */
    private String getTimeLapsed(long startTime, long endTime){

        long timeDifference = endTime - startTime;
        // Integer division truncates, e.g. 1,999,999,999 ns gives "1".
        long seconds = timeDifference/1000000000;
        return String.valueOf(seconds);
    }


    public String getApplicationCachePath(){

        return context.getApplicationContext().getCacheDir().getPath();
    }


    /**
     * get timestamp of when timestamp was saved last
     * @return timestamp of when timestamp was saved last
     */
    private long getSavedTimestamp(){

        Log.i(TAG, "retrieving timestamp out preference file");


        SharedPreferences sharedPref = context.getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        // -1 means that no timestamp has been saved.
        return sharedPref.getLong("savedTimestamp", -1);
    }

    /**
     * get the time lapsed between two timestamps in seconds
     * @param startTime start time in nanoseconds
     * @param endTime end time in nanoseconds
     * @return the time lapsed between two timestamps in seconds
     */
    private long getTimeLapsedLong(long startTime, long endTime){

        long timeDifference = endTime - startTime;

        // Truncates toward zero. If the clock moved back, the result is negative and the cache
        // counts as fresh.
        long seconds = timeDifference/1000000000;

        return seconds;
    }

    /**
     * save the response string from dynamodb to a file
     * @param responseString string to be saved
     */

    private void saveCachedResponseString(String responseString){

        String cachePath = getApplicationCachePath();
        File cacheFile = new File(cachePath, "cachedResponseString");
          Log.i(TAG, "LoadData, cacheFile: " + cacheFile.getAbsolutePath());
          Log.i(TAG, "onPause()....responseString: " + responseString.length());
        // FileOutputStream truncates any existing file, so the cache always holds only the latest
        // response.
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            Log.i(TAG, "... caching file....");
            fos.write(responseString.getBytes());

        } catch(FileNotFoundException e){
            e.printStackTrace();
        } catch(IOException e){
            // Removes a partly written file so it is not later read as a complete response.
            cacheFile.delete();
            e.printStackTrace();
        }

    }

    /***
     * update hits of app and app the ad is shown for
     * @param context context
     * @param app_packagename App package name of app shown in the ad
     */
    public void updateHitsToAppStore(Context context, String app_packagename){
        // Fire and forget: the result is only logged. This uses the context argument, not the
        // field, and its client has no HTTP cache.
        Log.i(TAG, "in updateHitsToAppStore()...");

        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");


        //get package name - used to identify the package making the request
        String uuId = UuIdController.id(context);

        final String packagename = context.getPackageName();

        //update hits


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(12, TimeUnit.SECONDS);

        final OkHttpClient client = builder.build();

        // Body shape is {"packagename":"<advertised app>","callingAppPackageName":"<this
        // app>","uuId":"<uuId>"}.
        String requestBodyJsonString = "{\"packagename\":\"" + app_packagename + "\",\"callingAppPackageName\":\"" + packagename + "\",\"uuId\":\"" + uuId +

                "\"}";


        RequestBody body = RequestBody.create(mediaType, requestBodyJsonString);
        Request request = new Request.Builder()
                .url(updateHitsEndpoint)
                .post(body)
                .build();


        Log.i(TAG, "in updateHitsToAppStore()...doing okhttp call...");

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "(3) - update hits OkHttp error: " + e.getMessage());

                e.printStackTrace();


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "in updateHitsToAppStore()...finished okhttp call....");

                if (!response.isSuccessful()) {
                    // The response is closed before throwing so its connection is released. The
                    // body is never read on this path.
                    response.close();
                    throw new IOException("update hits - okhttp - Unexpected code " + response);
                } else {

                    try {
                        ResponseBody responseBody = response.body();
                        String responseString = responseBody.string();
                        Log.i(TAG, "update hits response: " + responseString);

                    } catch (IOException e) {
                        Log.i(TAG, "(4) - updating hits...OkHttp error: " + e.getMessage());

                        e.printStackTrace();
                    }
                }
            }

        });

    }

}
