/*
 * Serves as the app's start screen: it asks for camera and storage permissions, lets the user pick
 * an image, copies it to a temporary file, sends it through a 3:4 crop and hands the decoded
 * result to Edit_Activity through AppState. It also fills a grid with promoted apps fetched as
 * JSON by AppListFetchTask, and caches the parsed list in default SharedPreferences so that
 * showCachedList can show it offline. NetworkChangeReceiver and fetchAppsDelayed retry the fetch
 * after connectivity returns, coordinated through the flags appsLoaded and appsFetching and the
 * static appList shared across instances.
 */
package global.photoblend.strat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import global.photoblend.Edit_Activity;
import global.photoblend.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import unnamed.AppGridAdapter;
import unnamed.AppItem;
import unnamed.AppState;
import unnamed.JsonFetcher;
import unnamed.StartupHelper;

@SuppressWarnings("deprecation")
public class Splash extends Activity {

    /**
     * Preferences file named by AppState.prefsName, assigned in checkFirstRun and held in a static
     * field.
     */
    static SharedPreferences prefs;
    static  SharedPreferences.Editor prefEditor;
    private GridView appGrid;
    private ImageView startButton;
    /**
     * Value of the "gm" preference: empty before the first run, then "0", then "1" after a run
     * with a network.
     */
    String gmState;
    /**
     * launchCount is only read, in checkFirstRun, where it must be 0 for the "gm" default to be
     * written.
     */
    int launchCount=0,unusedCounter=0;
    String appNameValue;
    /**
     * True for 2000 ms after a first back press; a second press inside that window exits.
     */
    private boolean exitPending =false;
     BroadcastReceiver networkReceiver;
    /**
     * Temporary file that holds the picked image; the crop screen is pointed at it and the edited
     * bitmap is decoded from it.
     */
    private File tempPhoto;
    private AppGridAdapter appAdapter;

    private ImageView rateButton;
    private ImageView albumButton;

    private FloatingActionButton arrowButton;
    private TextView policyText;

    /**
     * Parsed app list from the last fetch. It is static, so a recreated Splash reuses it and
     * setupScreen skips the fetch when the list is non-empty. Every fetch clears it when it
     * starts.
     */
    public static ArrayList<AppItem> appList = new ArrayList<>();
    public static ArrayList<AppItem> cachedApps = new ArrayList<>();

    /**
     * JSON keys: the response holds an array under dataKey whose objects carry the name, link,
     * icon and account fields.
     */
    static String dataKey = "data";
    static String nameKey = "app_name";
    static String linkKey = "app_link";
    static String iconKey = "app_icon";
    static String accountKey = "account_link";
    public static String gridBackKey = "appgridback";

    String listUrl = "https://www.app-catalog.example/json_data/global_11.php";

    /**
     * SharedPreferences key under which saveAppList stores the list as JSON and loadAppList reads
     * it.
     */
    String listKey = "applistmain";

    /**
     * appsLoaded becomes true once a fetch returns a non-null response; appsFetching is true
     * between onPreExecute and onPostExecute. fetchAppsDelayed acts only when both are false.
     */
    boolean networkReady = false;
    boolean appsLoaded = false;
    boolean appsFetching = false;

    @Override
    public void onBackPressed() {
            // Example: a press at 0 ms sets exitPending and posts a reset for 2000 ms. A press at
            // 1500 ms calls finishAffinity and closes this task's activities, while a press at
            // 2500 ms starts the cycle again.
            if (exitPending) {
                finishAffinity();
            } else {
                exitPending = true;
                Toast.makeText(this, "Please click BACK again to exit",
                        Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                handler.postDelayed(r, 2000);

            }
		}

    /**
     * Returns null when nothing is stored under the key, because getString then yields null and
     * Gson turns a null string into null; callers check for that.
     */
    public static ArrayList<AppItem> loadAppList(Context context, String key) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        return new Gson().fromJson(
                json, new TypeToken<ArrayList<AppItem>>(){}.getType());
    }

    private void setupScreen(){
        networkReady = true;
        bindGridView();
        // An empty static list means nothing has been fetched yet: fetch when online, otherwise
        // fall back to the cached copy if one exists. A filled list is shown directly.
        if(appList.size() == 0) {
            if (isNetworkAvailable()) {
                new AppListFetchTask(listUrl, this).execute();
            } else {
                appsLoaded = false;

                if (loadAppList(this, listKey) != null) {
                    System.out.println("DD-"+loadAppList(this, listKey));
                    showCachedList(this);
                }
            }
        }else {
            showAppList(this);
        }
        // A new receiver is registered on every call to setupScreen; onDestroy unregisters it.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        checkFirstRun();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read in
     * each pass. Neither stream is closed here, so the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void checkFirstRun(){
        prefs = getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        gmState=prefs.getString("gm","");
        // On a fresh install the "gm" key is missing, so it is set to "0". commit writes
        // synchronously, so the re-read sees the new value.
        if(launchCount==0 && gmState.equals("")){
            SharedPreferences.Editor editor=prefs.edit();
            editor.putString("gm", "0");
            editor.commit();
            gmState=prefs.getString("gm","");
        }

    boolean isNetworkAvailable=isNetworkAvailable();
    try{
        // With a network, a stored "0" becomes "1" without calling StartupHelper, and any later
        // run with a network and "1" stored calls StartupHelper.onFirstRun. Without a network
        // nothing changes, and any exception is ignored.
        if(isNetworkAvailable){
            if(gmState.equals("0")){
                appNameValue=getResources().getString(R.string.app_name);
                prefEditor=prefs.edit();
                prefEditor.putString("gm", "1");
                prefEditor.commit();

                }else{
                StartupHelper.onFirstRun(this);
                }}}catch (Exception e){

           }
        }

    /**
     * appGrid stays null until this runs; setupScreen calls it before onCreate attaches the grid's
     * click listener.
     */
    private void bindGridView(){
        appGrid = findViewById(R.id.gridview);
    }

    /**
     * Request code 1 ties the answer to onRequestPermissionsResult, where results arrive in the
     * order camera, read, write.
     */
    private void requestPermissions(){
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:{
                // An empty result array means the request was interrupted, and no toast is shown.
                if(grantResults.length >0){
                    boolean cameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean writePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    if (cameraPermission && readPermission && writePermission) {
                        Toast.makeText(this,"Permission Granted",Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(this,"Permission Denied",Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {

        super.onActivityResult(req, result, data);
        // Cancelled or failed results are ignored for every request code.
        if (result == RESULT_OK) {
            switch (req) {
                // 200 is the gallery pick started by startButton; 400 is the crop result started
                // by cropTempImage.
                case 200:
                    try {
                        // The picked content is copied into tempPhoto so that CropImage can be
                        // given a file path. A failure here shows a toast and does not crop.
                        Uri uri = data.getData();
                        try (InputStream in = getContentResolver().openInputStream(uri);
                             FileOutputStream fos = new FileOutputStream(tempPhoto)) {
                            copyStream(in, fos);
                        }
                        cropTempImage();
                    } catch (Exception e) {
                        Toast.makeText(this, "Image Not Loaded...", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 400:
                    Intent intent = new Intent(Splash.this, Edit_Activity.class);
                    String imagePath = data.getStringExtra("image-path");
                    // Only the presence of the returned path is checked; the bitmap is decoded
                    // from tempPhoto, the same file that cropTempImage passed to the crop screen.
                    if (imagePath != null) {
                       AppState.editBitmap = BitmapFactory.decodeFile(tempPhoto.getPath());
                        startActivity(intent);
                    }
                    break;
                case 500:
                    boolean overlayPermission = Settings.canDrawOverlays(this);
                    if (overlayPermission) {
                    }
                    break;


            }
        }
    }


    /**
     * Passes scale and a 3:4 aspect ratio to CropImage; for example, a crop 1200 pixels wide would
     * be 1600 tall. The result returns under request code 400.
     */
    private void cropTempImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempPhoto.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        startActivityForResult(intent, 400);
    }

    /**
     * Runs 4000 ms later, and only if no list has been loaded, no fetch is running and a network is
     * still available. It fetches when appList is empty; otherwise it redisplays the list.
     */
    public void fetchAppsDelayed(final Context context){
        System.out.println("DD-okok");
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(!appsLoaded && !appsFetching && isNetworkAvailable()) {
                    try{
                    if (appList.size() == 0) {
                        new AppListFetchTask(listUrl, context).execute();
                    } else {
                        showAppList(context);
                    }}
                    catch(Exception e){
                    }
                }
            }
        };
        handler.postDelayed(r, 4000);
    }

    /**
     * True only when camera, read storage and write storage are all granted; if any one is
     * missing, onCreate requests all three again.
     */
    public boolean hasAllPermissions() {
        int result_camera = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);

        int result_read = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);


        int result_write = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);


        return((result_camera == PackageManager.PERMISSION_GRANTED)&&
                result_read == PackageManager.PERMISSION_GRANTED &&
                result_write == PackageManager.PERMISSION_GRANTED);
    }

    String storageMessage = "Storage Permission required for this app";

    /**
     * The whole list is stored as one JSON string that replaces any earlier value under the key;
     * commit writes synchronously.
     */
    void saveAppList(Context context, ArrayList<AppItem> data, String key) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, new Gson().toJson(data));
        editor.commit();
    }

    /**
     * Builds the adapter from the stored copy rather than from appList, so taps index the cached
     * items.
     */
    void showCachedList(Context context){
        AppGridAdapter appGridAdapter = new AppGridAdapter(context,
                loadAppList(this, listKey), null);

        appGrid.setAdapter(appGridAdapter);
    }

    /**
     * A new adapter wraps the static appList itself, so the grid shows whatever that list holds at
     * this moment.
     */
    void showAppList(Context context){
        appAdapter = new AppGridAdapter(context, appList, null);
        appGrid.setAdapter(appAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Runs first so that appGrid is bound before the item click listener below is attached.
        setupScreen();

        // Uses external storage when it is mounted, otherwise the app's private files directory;
        // tempPhoto must be set before any pick result arrives.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            tempPhoto = new File(Environment.getExternalStorageDirectory(),
                    "temp_photo.jpg");
        } else {
            tempPhoto = new File(getFilesDir(), "temp_photo.jpg");
        }

        // Permissions are checked and requested at runtime only on API levels above Lollipop.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            if (hasAllPermissions()) {
                Toast.makeText(Splash.this, "All Permissions Granted Successfully", Toast.LENGTH_LONG).show();

            } else {
                requestPermissions();
            }
        }
        startButton=findViewById(R.id.ivstart);
        albumButton=findViewById(R.id.ivalbum);
        rateButton=findViewById(R.id.rate);
        policyText=findViewById(R.id.txtpolicy);

        SpannableString content = new SpannableString("Privacy Policy");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        policyText.setText(content);

        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The policy link checks AppState.isOnline, while the rate and grid handlers use
                // isNetworkAvailable.
                if (AppState.isOnline(Splash.this)) {
                    Uri uri = Uri.parse(AppState.policyUrl);
                    Intent intent=new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }else {
                    Toast.makeText(Splash.this, "Check Internet", Toast.LENGTH_SHORT).show();

                }
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    try {
                        Uri uri = Uri.parse(AppState.rateUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // The inner catch handles a device with no app for the rate URI; the
                            // outer one swallows any other failure silently.
                            Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection Available", Toast.LENGTH_SHORT).show();
                }
            }
        });


        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // loadAd is asynchronous, so isLoaded right after it is normally false, and
                    // the listener shows the ad once loading ends. The gallery picker starts at
                    // once either way, and any exception skips both.
                    final InterstitialAd interstitialAd = new InterstitialAd(Splash.this);
                    interstitialAd.setAdUnitId(AppState.interstitialAdUnitId);
                    interstitialAd.loadAd(new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
                            .build());
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    // show the interstitial as soon as it finishes loading
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    });
                    // The picked item's URI comes back in onActivityResult under request code 200.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 200);
                }
                catch (Exception e){

                }
            }

        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Splash.this, MyCreationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // AppState.refreshFolder runs before MyCreationActivity starts and lists the
                // folder.
                AppState.refreshFolder(Splash.this);
                startActivity(intent);
            }

        });


        // The position indexes the list that the grid shows, fetched or cached. Any exception, such
        // as an unparsable link, is caught and the tap does nothing.
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (isNetworkAvailable()) {
                    try {
                        Uri uri = Uri.parse(((AppItem) parent.getItemAtPosition(position))
                                .getLink());

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }else {
                    Toast.makeText(Splash.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        arrowButton=findViewById(R.id.btntxt);
        Animation blinkanimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.blink);
        arrowButton.setImageResource(R.drawable.down);
        arrowButton.startAnimation(blinkanimation);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver set by setupScreen, which runs once per onCreate here, so each
        // registration is matched by one unregistration.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Downloads the JSON on a background thread through JsonFetcher and parses it in onPostExecute
     * on the main thread, where appList and the grid may be touched.
     */
    class AppListFetchTask
            extends AsyncTask<String[], String[], JSONObject> {
        String url;
        Context context;

        JSONArray apps = new JSONArray();

        AppListFetchTask(String url, Context context){
            this.url = url;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String[]... args) {
            return new JsonFetcher().fetch(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing both static lists here means a failed fetch leaves appList empty, so the
            // next setupScreen or delayed retry fetches again.
            appsFetching = true;
            appList.clear();
            cachedApps.clear();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {
            appsFetching = false;
            parseApps(jsonObj);
        }

        /**
         * A null response leaves appsLoaded unchanged and still shows the now-empty appList. A
         * JSONException stops parsing, and items added before it stay in appList and in the last
         * saved copy. Example: with three entries, the list is shuffled and saved after each add,
         * so the stored copy ends with all three in shuffled order.
         */
        protected void parseApps(JSONObject jsonObj) {
            if (jsonObj != null) {
                appsLoaded = true;
                try {
                    apps = jsonObj.getJSONArray(dataKey);
                    for(int i = 0; i < apps.length(); i++) {

                        AppItem app = new AppItem();
                        JSONObject c = apps.getJSONObject(i);

                        String name = c.getString(nameKey);
                        String link = c.getString(linkKey);
                        String accountLink = c.getString(accountKey);
                        String icon = c.getString(iconKey);

                        app.setName(name);
                        app.setLink(link);
                        app.setAccountLink(accountLink);
                        app.setIcon(icon);

                        appList.add(app);
                       Collections.shuffle(appList);
                        saveAppList(this.context, appList, listKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showAppList(context);
        }
    }

    /**
     * Counts a network that is still connecting as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Only the first broadcast sets networkReady; later broadcasts skip that step.
         */
        boolean firstEvent = true;
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("Network Available ", "Flag No 11");
            if(firstEvent){
                firstEvent = false;
                networkReady = true;
                Log.d("Network Available ", "Flag No 22");

            }

            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wifi or mobile must report available, and the active network must be connected or
            // connecting, before a retry is scheduled.
            if ((wifiNetwork != null && wifiNetwork.isAvailable()) ||
                    (mobileNetwork != null && mobileNetwork.isAvailable()))
            {
                Log.d("Network Available ", "Flag No 1");
                if(isNetworkAvailable()) {
                    Log.d("Network Available ", "Flag No 2");
                    fetchAppsDelayed(context);
                   // appsLoaded is reset after scheduling but well before the 4000 ms run checks
                   // it, so the delayed task sees false and may fetch again even after an earlier
                   // success.
                   networkReady = false;
                    appsLoaded = false;

                }
            }
        }
    }
}
