/*
 * Shows a list of packages fetched from a remote endpoint, reusing a cached copy of the raw JSON
 * while it is fresh. On each resume, onResume checks for the cache file and the saved timestamp.
 * If the data is younger than ten minutes, it is read from disk and parsed. Otherwise getData
 * posts a request on an OkHttp background thread and shows a progress layout. When the response
 * arrives, it is parsed and the recycler view is rebuilt on the UI thread. The raw response sits
 * in a field until onPause writes it to the file that onResume set up, and the timestamp is
 * written to the same preference file LoadData reads.
 */
package idig.za.net.freeads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Activity that uses okhttp to get data from dynamodb
 */
public class OkHttpActivity extends AppCompatActivity implements MyDialogFragment.MyInterfaceListener{

    private static final String TAG = "DynamoDb";

    /**
     * The endpoint comes from a JVM system property when one is set, otherwise the literal
     * fallback is used; LoadData reads the same property, so both fetch from the same URL.
     */
    private String getDataEndpoint = System.getProperty("freeads.getDataEndpoint", "https://packages-api.example/test/getpackages/");



    private RecyclerView recyclerView;
    private PackageAdapter adapter;
    private List<ResultPackage> listPackages;
    private MediaType mediaType;
    private LinearLayoutManager layoutManager;
    /**
     * Latest raw JSON, filled either by the network callback or from the cache file; onPause
     * persists it only when it is non-null.
     */
    private String responseString;
    /**
     * Assigned in onResume, so saveCachedResponseString depends on onResume having run first,
     * which the activity lifecycle guarantees before any onPause.
     */
    private File cacheFile;
    /**
     * Compared against whole seconds from getTimeLapsedLong; data exactly 600 seconds old still
     * counts as fresh.
     */
    private long refreshAfterPeriod = 600; //seconds
    /**
     * Carried across recreation through the saved-state bundle under the key "isDialogShowing".
     */
    private boolean isDialogShowing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_glide);
        isDialogShowing = false;

        // A non-null bundle means the activity is being recreated, so the flag saved by
        // onSaveInstanceState is restored.
        if (savedInstanceState != null) {
            isDialogShowing = savedInstanceState.getBoolean("isDialogShowing");

        }

        Log.i(TAG, "onCreate, isDialogShowing: " + isDialogShowing);

        // Cleared so that a fresh instance caches nothing in onPause until onResume or getData
        // supplies data.
        responseString = null;

        Log.i(TAG, "in OkHttp activity....");

        mediaType = MediaType.parse("application/json; charset=utf-8");


        //recyclerview
        layoutManager = new LinearLayoutManager(this);
        // This recycler view only survives until getData swaps in the progress layout; the network
        // callback then inflates activity_glide again and looks the view up afresh.
        recyclerView = findViewById(R.id.recyclerview_layout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);


    }

    /**
     * save the state of this activity
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("isDialogShowing", isDialogShowing);
        Log.i(TAG, "saving state, isDialogShowing: " + isDialogShowing);
    }

    /**
     * get data from DynamoDb using okhttp
     */
    private void getData() {
        Log.i(TAG, "in getData().....show progressbar");

        //show progressbar
        setContentView(R.layout.activity_progress);


        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; it replaces element 0 with the parsed list instead of reassigning the variable.
        final List<ResultPackage>[] listPackages = new List[]{new ArrayList<ResultPackage>()};

        //get package name - used to identify the package making the request
        String uuId = UuIdController.id(this);
        final String packagename = getApplicationContext().getPackageName();

        Log.i(TAG,"App details, uuId: " + uuId + "    packagename: " + packagename);

        //cache file
        int cacheSize = 1024 * 1024; // 1 MiB
        // Same directory name and 1 MiB limit as LoadData.getData, so both clients use one OkHttp
        // disk cache.
        File cacheDirectory = new File(getCacheDir(), "HttpResponseCache");
        Cache cache = new Cache(cacheDirectory, cacheSize);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(12, TimeUnit.SECONDS);
        builder.cache(cache);
        final OkHttpClient client = builder.build();
        // The body carries this device's id from UuIdController and the calling app's package
        // name, so the server can tell who is asking.
        String requestBodyJsonString = "{\"appId\":\"" + uuId + "\",\"packagename\":\"" + packagename + "\"}";
        Log.i(TAG, "json string " + requestBodyJsonString);
        RequestBody body = RequestBody.create(mediaType, requestBodyJsonString);
        Request request = new Request.Builder()
                .url(getDataEndpoint)
                .post(body)
                .build();

        //start timer
        final long startTime = getTimestamp();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
        // thread.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "1) OkHttp error: " + e);
                 // Safe to call from the worker thread because showAlertDialog posts the fragment
                 // transaction to the UI thread.
                 showAlertDialog(getString(R.string.connection_error));


                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    ResponseBody responseBody = response.body();
                    // The body is read before the status check; for an error status, the next
                    // branch nulls the field again so onPause never caches an error body.
                    responseString = responseBody.string();

                    if (!response.isSuccessful()) {

                        Log.i(TAG, "okhttp - response unsuccessfull");
                        responseString = null;
                        throw new IOException("Unexpected code " + response);


                    } else {


                        long endTime = getTimestamp();
                        String timeLapsed = getTimeLapsed(startTime, endTime);
                        Log.i(TAG, "Time taken to get data from DynamoDb: " + timeLapsed + " seconds");

                        // The callback thread assigns the parsed list to element 0 before the UI
                        // runnable below reads it.
                        listPackages[0] = getListPackages(responseString);

                        Log.i(TAG, "saving timestamp in preference file....");
                        // The timestamp is saved only after a successful response, so a failed
                        // fetch leaves the old age in place and the next resume tries again.
                        saveTimestamp(getTimestamp());


                        Log.i(TAG, "converted response string to list, size: " + listPackages[0].size());
                        if (listPackages != null) {
                            // View work must run on the UI thread; the layout is inflated anew
                            // because the progress screen replaced the old views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "2 setting adapter....showing recyclerview");

                                    //show layout for recyclerview
                                    setContentView(R.layout.activity_glide);

                                    //recyclerview
                                    layoutManager = new LinearLayoutManager(OkHttpActivity.this);
                                    recyclerView = findViewById(R.id.recyclerview_layout);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setLayoutManager(layoutManager);
                                    adapter = new PackageAdapter(OkHttpActivity.this, listPackages[0]);
                                    recyclerView.setAdapter(adapter);
                                }
                            });


                        } else {

                            Log.i(TAG, "listPackages is null so can't show recyclerview");
                            showAlertDialog(getString(R.string.connection_error));

                        }

                    }

                } catch (IOException e) {
                    Log.i(TAG, "2) OkHttp error: " + e.getMessage());
                    // Covers an error status, a failure reading the body, and an IOException from
                    // adapter setup; each shows the connection-error dialog.
                    showAlertDialog(getString(R.string.connection_error));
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

        // The activity implements the dialog's listener interface, so button presses in this
        // dialog are handled by onButtonPressed, which finishes the activity.
        final FragmentManager fm = getSupportFragmentManager();

        String dialogTitle = getString(R.string.dialog_title);

        final MyDialogFragment alertDialog = MyDialogFragment.newInstance(dialogTitle,message);
        //called from the OkHttp thread, maybe after the state was saved: add it on the UI thread, allowing state loss
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fm.beginTransaction().add(alertDialog, "alertDialog").commitAllowingStateLoss();
            }
        });


    }


    /**
     * save timestamp of when it was saved so we can know to get data again if it's stale
     * @param timestamp time in nanoseconds
     */
    private void saveTimestamp(long timestamp){
        Log.i(TAG, "saving timestamp in preference file");

        // Same "timestamp" preference file and "savedTimestamp" key as LoadData, so a preload
        // there and a fetch here refresh one shared age.
        SharedPreferences sharedPref = getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("savedTimestamp", timestamp);
        editor.apply();

    }

    /**
     * get timestamp of when timestamp was saved last
     * @return timestamp of when timestamp was saved last
     */
    private long getSavedTimestamp(){

        Log.i(TAG, "retrieving timestamp out preference file");


        SharedPreferences sharedPref = getSharedPreferences("timestamp", Context.MODE_PRIVATE);
        // -1 means nothing has been saved yet; onResume treats that as stale and fetches.
        return sharedPref.getLong("savedTimestamp", -1);
    }



    /**
     * cache responsestring to file
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is written after a failed fetch, because responseString stays null in that case.
        if(responseString!=null) {
            saveCachedResponseString(responseString);
            Log.i(TAG, "onPause(), after caching...responseString: " + responseString.length());
        }
    }

    /**
     * save the dynamodb response string to a file so that we can use it later instead of always getting what's on dynamoDb
     * @param responseString dynamodb response string
     */
    private void saveCachedResponseString(String responseString){



        Log.i(TAG, "onPause()....responseString: " + responseString.length());

        // FileOutputStream truncates and overwrites the previous cache, and try-with-resources
        // closes the stream; after a write error the partial file is deleted, so the next onResume
        // finds no file and fetches again.
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            Log.i(TAG, "... caching file....");
            fos.write(responseString.getBytes());
        } catch(FileNotFoundException e){
            e.printStackTrace();
        } catch(IOException e){
            cacheFile.delete();
            e.printStackTrace();
        }

    }


    /**
     * Check if we should get data or read from cache
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()...");

        //get cache file and check its age
        LoadData loadData = new LoadData(this);

        String cachePath = loadData.getApplicationCachePath();
        // Same file name LoadData uses, so data preloaded there is found here.
        cacheFile = new File(cachePath, "cachedResponseString");
        Log.i(TAG, "OkHttp, cacheFile: " + cacheFile.getAbsolutePath());


        if(cacheFile.exists()) {

            //try and get timestamo
            long savedTimestamp = getSavedTimestamp();
            // Saved and current values are both milliseconds converted to nanoseconds, so the
            // difference divides cleanly into seconds.
            if(savedTimestamp > -1) {
                //we have a saved timestamp, check how long ago it was saved until now, if >  refreshAfterPeriod -> get data
                long lapsedTime = getTimeLapsedLong(savedTimestamp, getTimestamp());
                // Example: saved at 1,000,000 ms and now 1,700,000 ms gives 700,000,000,000 ns,
                // which is 700 s; 700 > 600, so the data is refetched.
                if(lapsedTime > refreshAfterPeriod){
                    Log.i(TAG, "lapsed time: " + lapsedTime + "    is > refreshAfterPeriod: " + refreshAfterPeriod);
                    Log.i(TAG, "... getting fresh data...calling getData()");
                    getData();

                } else {
                    Log.i(TAG, "refreshAfterPeriod: " + refreshAfterPeriod + "     is > lapsed time: " + lapsedTime);
                    Log.i(TAG, "... reading cache file....");
                    // The file exists, but reading it can still fail, in which case this returns
                    // null and the else branch fetches from the network.
                    responseString = getCachedResponseString();
                    if(responseString != null) {
                        Log.i(TAG, "onResume()....we have responseString: " + responseString.length());
                        listPackages = getListPackages(responseString);
                        // getListPackages always returns a list, possibly empty, so the adapter is
                        // set here even when parsing yields no items.
                        if (listPackages != null) {

                            Log.i(TAG, "3 setting adapter....");
                            adapter = new PackageAdapter(this, listPackages);
                            recyclerView.setAdapter(adapter);
                        } else {
                            Log.i(TAG, "listPackages is null so can't show recyclerview");
                        }

                    } else {
                        Log.i(TAG, "No cached data, getting from internet.....calling getData()");
                        getData();

                    }
                }


            } else {
                //we don't have a saved timestamp, get data
                Log.i(TAG, "no saved timestamp, getting fresh data, calling getData()");
                getData();

            }

        } else {
            Log.i(TAG, "cache file does not exist, getting data...");
            //get data from dyanmodb
            getData();
        }


    }

    /**
     * get responsestring saved in file
     * @return response string, or null if the file could not be opened
     */
    private String getCachedResponseString(){
        StringBuffer fileContent = null;

        try {
            // The file is opened by name under getCacheDir() here, while onResume builds its path
            // from the application context's cache dir.
            FileInputStream fis = new FileInputStream(new File(getCacheDir(),"cachedResponseString"));
            fileContent = new StringBuffer("");

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(isr);

            // readLine strips line terminators, so a multi-line file comes back with its lines
            // joined together; JSON parsing is unaffected.
            String readString = buffreader.readLine();
            while (readString != null) {
                fileContent.append(readString);

                readString = buffreader.readLine();
            }

            isr.close();
            fis.close();

        } catch(FileNotFoundException e){
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }

        // Null only when the file could not be opened; a read error partway through returns
        // whatever was appended before it.
        return fileContent != null ? fileContent.toString() : null;
    }



    /**
     * Convert raw string received from DynamoDb to a list of ResultPackage
     * @param jsonString string to be converted
     * @return List<ResultPackage>
     */
    private List<ResultPackage> getListPackages (String jsonString){

         Log.i(TAG, "in getListPackages(), string size: " + jsonString.length());
         Log.i(TAG, "string: " + jsonString);

        List<ResultPackage>  listPackages = new ArrayList<>();
        JSONObject jsonObject = null;



        try {
            // Expects an object shaped {"result":{"errorCode":int,"payload":[...]}}; a missing key
            // or malformed text jumps to the outer catch.
            jsonObject = new JSONObject(jsonString);

            JSONObject result =  jsonObject.getJSONObject("result");
            int errorCode = result.getInt("errorCode");
             Log.i(TAG, "error code: " + errorCode);

            // Items are built only for errorCode 0 with a non-empty payload; any other code, or an
            // empty array, yields one placeholder item instead.
            if (errorCode == 0 && result.getJSONArray("payload").length() > 0) {

                Log.i(TAG, "******  payload size: " + result.getJSONArray("payload").length());

                JSONArray payload = result.getJSONArray("payload");

                for(int i=0;i<payload.length();i++)
                {
                    // Each item is parsed separately: an element missing any of the five string
                    // fields is skipped, and the rest are kept. For example, three entries with
                    // the second lacking "appDescription" give a list of two.
                    try {
                        ResultPackage resultPackage = new ResultPackage();

                        JSONObject object = payload.getJSONObject(i);

                        resultPackage.setAppTitle(object.getString("appTitle"));
                        resultPackage.setPackageName(object.getString("packageName"));
                        resultPackage.setApp_icon_link(object.getString("app_icon_link"));
                        resultPackage.setGoogle_play_link(object.getString("google_play_link"));
                        resultPackage.setAppDescription(object.getString("appDescription"));

                        listPackages.add(resultPackage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else {

                //there's an error or an empty payload - show a placeholder item
                 Log.i(TAG, "there's an error and/or empty payload - show empty item?????????????????");
                // The placeholder takes its text from string resources, so the list still shows
                // one row instead of appearing blank.
                ResultPackage resultPackage = new ResultPackage();

                resultPackage.setAppTitle(getString(R.string.dummyAppTitle));
                resultPackage.setPackageName(getString(R.string.dummyAppPackagename));
                // The icon field holds the numeric launcher resource id as a string, not a URL.
                resultPackage.setApp_icon_link(String.valueOf(R.mipmap.ic_launcher));
                resultPackage.setGoogle_play_link(getString(R.string.dummyGooglePlayLink));
                resultPackage.setAppDescription(getString(R.string.dummyAppDescription));

                listPackages.add(resultPackage);
            }

        } catch (JSONException e) {
            // After an outer parse failure the method returns whatever was built so far, often an
            // empty list, never null.
            e.printStackTrace();
        }

        return listPackages;
    }


    /**
     * get timestamp
     *
     * @return timestamp
     */
    private long getTimestamp(){

        // Wall-clock time, so timestamps stay comparable after a restart when they are read back
        // from preferences; millisecond precision scaled to nanoseconds.
        return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }

    /**
     * get time lapsed between two timestamps
     * @param startTime start time
     * @param endTime end time
     * @return time lapsed between two timestamps
     */
    private String getTimeLapsed(long startTime, long endTime){

        long timeDifference = endTime - startTime;
        // Integer division truncates: 12,700,000,000 ns becomes "12".
        long seconds = timeDifference/1000000000;
        return String.valueOf(seconds);
    }

    /**
     * get the time lapsed between two timestamps in seconds
     * @param startTime start time in nanoseconds
     * @param endTime end time in nanoseconds
     * @return the time lapsed between two timestamps in seconds
     */
    private long getTimeLapsedLong(long startTime, long endTime){

        long timeDifference = endTime - startTime;

        // Same truncation as getTimeLapsed, but returned as a long so it can be compared with
        // refreshAfterPeriod.
        long seconds = timeDifference/1000000000;

        return seconds;
    }

    /**
     * handle alert dialog button event - exit the activity
     * @param buttonId id of button pressed
     */
    @Override
    public void onButtonPressed(int buttonId) {
        Log.i(TAG, "activity onButtonPressed...");

        // Ids 1, 2 and 3 all finish the activity; any other id is ignored and leaves it open.
        switch (buttonId){
            case 1: //ok pressed
                Log.i(TAG, "---Ok pressed");
                finish();

                break;

            case 2: //cancel pressed
                Log.i(TAG, "---Cancelled pressed");
                finish();

                break;

            case 3: //back pressed
                Log.i(TAG, "fragment backpressed, finishing activity....");
                finish();

                break;
            default:
                break;
        }

    }
}
