/*
 * Robolectric tests of Splash, the start screen. They cover permissions, the app grid filled from
 * a local HTTP server or from cached preferences, refetching after the network returns, the tile,
 * rate and policy links, exiting by pressing back twice, the first-run flag, and the pick, crop,
 * edit and save path. The static helpers are shared with AlbumTest: setOnline fakes the active
 * network, start lists apps in the static Splash.appList before launching, png and write make
 * image files, and waitFor polls while running the main looper. The local server counts list
 * requests and can hold them at a latch to simulate a slow fetch.
 */
package global.photoblend.strat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import eu.janmuller.android.simplecropimage.CropImage;

import global.photoblend.Edit_Activity;
import global.photoblend.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppItem;
import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {

    private HttpServer server;
    /**
     * Counts every request to /apps as it arrives, including those still held at the gate, so a
     * second fetch shows up even before it is answered.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    /**
     * With a count of zero, await returns at once. A test swaps in a count of one to hold every
     * list response until it counts down; the handler reads the field per request, so the swap
     * takes effect whenever it is made.
     */
    private CountDownLatch listGate = new CountDownLatch(0);

    /**
     * These are the three permissions Splash requests, in the order that the
     * startsWithArrowAndAsksForPermissions test expects them in the request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void reset() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // appList is static, so apps added by one test would still be listed in the next and would
        // stop Splash from fetching.
        Splash.appList.clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once; the server stays null in tests that never
            // call serveApps.
            server.stop(0);
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what AppState.isOnline treats as offline; a connected Wi-Fi
        // info makes it report online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts Splash with the app's start intent; with apps already listed it fetches nothing. */
    static Splash start(boolean online, String... apps) {
        setOnline(online);
        for (String name : apps) {
            AppItem app = new AppItem();
            app.setName(name);
            app.setLink("https://apps.example/" + name);
            Splash.appList.add(app);
        }
        // The MAIN/LAUNCHER intent is the one the app is started with. setup runs the activity
        // through create, start, resume and making it visible, so receivers, the grid and toasts
        // are in place when this returns.
        return Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap is enough, because the tests only check the dimensions of what is
        // decoded.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline fails the test with "timed out" instead of hanging. Each round
        // sleeps 20 ms so that real background threads progress, then idles the paused main looper
        // so the results they posted there are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves three apps, the last lacking app_icon, and a PNG icon, on this machine. */
    private String serveApps() throws Exception {
        // Binding to port 0 lets the system pick a free port; a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/apps", exchange -> {
            listRequests.incrementAndGet();
            try {
                // When the gate is closed, the request has already been counted but gets no answer
                // until the test counts down, which keeps the fetch in flight.
                listGate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // %1$s reuses the first argument, the name, inside the link. The second %s takes
            // either the app_icon member or an empty string, so One and Two get the icon and Three
            // has none.
            String entry = "{\"app_name\":\"%s\",\"app_link\":\"https://apps.example/%1$s\","
                    + "\"account_link\":\"https://apps.example/dev\"%s}";
            String icon = ",\"app_icon\":\"" + base + "/icon.png\"";
            byte[] body = ("{\"data\":[" + String.format(entry, "One", icon) + ","
                    + String.format(entry, "Two", icon) + "," + String.format(entry, "Three", "")
                    + "]}").getBytes("UTF-8");
            // The declared length is the exact byte count of the UTF-8 body, so the client reads
            // to the end and does not wait for more.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        final byte[] icon = png(8, 8);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.start();
        // Tests pass this URL to the fetch task or set it as Splash.listUrl.
        return base + "/apps";
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static HashSet<String> names(ListAdapter adapter) {
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((AppItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void startsWithArrowAndAsksForPermissions() {
        // Denying the permissions first makes Splash request them, so the request it records can
        // be inspected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        Splash splash = start(false);
        FloatingActionButton arrow = (FloatingActionButton) splash.findViewById(R.id.btntxt);
        assertNotNull(arrow.getDrawable());
        assertNotNull(arrow.getAnimation());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Request code 1 is the one that onRequestPermissionsResult below is called back with.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. All granted gives "Permission
        // Granted", and one denial among the three gives "Permission Denied".
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("Permission Granted", toast());
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, -1, 0});
        assertEquals("Permission Denied", toast());
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        Splash splash = start(false);
        // Because reset granted everything, Splash skips the request and only reports it with a
        // toast.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals("All Permissions Granted Successfully", toast());
    }

    @Test
    public void fetchesAppsIntoGridAndPreferences() throws Exception {
        // Splash starts offline so it fetches nothing by itself; the test then goes online and
        // runs a single fetch by hand against the local server.
        final Splash splash = start(false);
        setOnline(true);
        splash.new AppListFetchTask(serveApps(), splash).execute();
        // The task sets appsLoaded when it finishes, and waitFor idles the looper until then,
        // because the request runs on a real thread.
        waitFor(() -> splash.appsLoaded);

        GridView grid = (GridView) splash.findViewById(R.id.gridview);
        // Only One and Two are expected. Three, served without app_icon, is missing from both the
        // grid and the list stored under applistmain.
        assertEquals(new HashSet<>(Arrays.asList("One", "Two")), names(grid.getAdapter()));
        assertEquals(2, Splash.loadAppList(splash, "applistmain").size());
        final ListAdapter tiles = grid.getAdapter();
        View tile = tiles.getView(0, null, grid);
        assertEquals(((AppItem) tiles.getItem(0)).getName(),
                ((TextView) tile.findViewById(R.id.app_name)).getText().toString());
        // Each getView call builds a fresh tile. The loop ends once a tile's icon view has a
        // drawable, after the icon download on its background thread has been delivered to the
        // main looper.
        waitFor(() -> ((ImageView) tiles.getView(0, null, grid).findViewById(R.id.app_icon))
                .getDrawable() != null);
    }

    @Test
    public void showsCachedAppsOffline() {
        ArrayList<AppItem> cached = new ArrayList<>();
        for (String name : new String[]{"One", "Two"}) {
            AppItem app = new AppItem();
            app.setName(name);
            cached.add(app);
        }
        // commit writes synchronously, so the list is stored under applistmain before Splash,
        // started offline, reads it to fill the grid.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("applistmain", new Gson().toJson(cached)).commit();
        Splash splash = start(false);
        GridView grid = (GridView) splash.findViewById(R.id.gridview);
        assertEquals(new HashSet<>(Arrays.asList("One", "Two")), names(grid.getAdapter()));
    }

    @Test
    public void networkComingBackFetchesFourSecondsLater() throws Exception {
        Splash splash = start(false);
        // listUrl is set before the broadcast so that the delayed fetch goes to the local server.
        splash.listUrl = serveApps();
        setOnline(true);
        // The connectivity broadcast reaches the receiver that Splash registered, which schedules
        // the fetch on the main looper.
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 3999 ms of fake time runs nothing and no request is counted. One more millisecond
        // reaches the 4000 ms delay and the fetch starts.
        looper.idleFor(Duration.ofMillis(3999));
        assertEquals(0, listRequests.get());
        looper.idleFor(Duration.ofMillis(1));
        // The fetch runs on a real background thread, so the test polls instead of idling once. It
        // then checks that exactly one request was made.
        waitFor(() -> Splash.appList.size() == 2);
        assertEquals(1, listRequests.get());
    }

    @Test
    public void networkComingBackDuringASlowFetchFetchesNoMore() throws Exception {
        final Splash splash = start(false);
        // The gate is closed before the server starts, so the hand-started fetch below stays in
        // flight while the broadcast and its delay are processed.
        listGate = new CountDownLatch(1);
        splash.listUrl = serveApps();
        setOnline(true);
        splash.new AppListFetchTask(splash.listUrl, splash).execute();
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the full 4000 ms reaches the point at which the broadcast would start a fetch,
        // while the first fetch is still held at the gate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // Tasks run one after another, so this one ends after any fetch started so far.
        CountDownLatch fetchesDone = new CountDownLatch(1);
        AsyncTask.execute(fetchesDone::countDown);
        // The marker is queued before the gate opens, so by the time it runs the held fetch and
        // any fetch queued after it have finished.
        listGate.countDown();
        fetchesDone.await();
        waitFor(() -> splash.appsLoaded);
        assertEquals(2, Splash.appList.size());
        // Exactly one request reached the server, so the network coming back during the slow fetch
        // added none. The list holds the two apps from that fetch.
        assertEquals(1, listRequests.get());
    }

    @Test
    public void destroyedStartScreenStopsListeningForTheNetwork() {
        // Destroying the screen must unregister the connectivity receiver registered at create, or
        // the application would still hold a receiver for that action.
        Robolectric.buildActivity(Splash.class).setup().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void appTileOpensItsLinkOnlyOnline() {
        Splash splash = start(true, "One");
        GridView grid = (GridView) splash.findViewById(R.id.gridview);
        // With a null view, the click still reaches the grid's item listener for position 0, the
        // app One.
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://apps.example/One"), view.getData());

        setOnline(false);
        grid.performItemClick(null, 0, 0);
        // Offline, the same tap starts nothing and shows a toast instead.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Start Internet Connection", toast());
    }

    @Test
    public void rateOpensMarketOrSaysWhyNot() {
        Splash splash = start(true, "One");
        View rate = splash.findViewById(R.id.rate);
        rate.performClick();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(AppState.rateUrl), view.getData());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Splash catches this and shows the market toast, whose text begins with a space.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rate.performClick();
        assertEquals(" unable to find market app", toast());
        setOnline(false);
        // The offline toast comes after the two online cases, so being offline is checked on every
        // tap and not only at start.
        rate.performClick();
        assertEquals("No Internet Connection Available", toast());
    }

    @Test
    public void policyOpensOnlyOnline() {
        Splash splash = start(true, "One");
        TextView policy = (TextView) splash.findViewById(R.id.txtpolicy);
        // The policy text view is clickable, and its label is checked together with the URL it
        // opens.
        assertEquals("Privacy Policy", policy.getText().toString());
        policy.performClick();
        assertEquals(Uri.parse(AppState.policyUrl), shadowOf(splash).getNextStartedActivity().getData());
        setOnline(false);
        policy.performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Check Internet", toast());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        Splash splash = start(false);
        splash.onBackPressed();
        assertEquals("Please click BACK again to exit", toast());
        // After 2000 ms the first press has expired, so the next press only warns again; a further
        // press, with no time elapsed, finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunPreferenceAdvancesOnline() {
        start(false);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        // gm is read from AppState.prefsName. It is "0" after an offline start, becomes "1" after
        // an online one, and stays "1" on a later online start.
        assertEquals("0", prefs.getString("gm", ""));
        start(true, "One");
        assertEquals("1", prefs.getString("gm", ""));
        start(true);
        assertEquals("1", prefs.getString("gm", ""));
    }

    @Test
    public void startButtonPicksAnImage() {
        Splash splash = start(false);
        splash.findViewById(R.id.ivstart).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(splash).getNextStartedActivityForResult();
        // Request code 200 marks the image pick; the crop that follows uses 400.
        assertEquals(200, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
    }

    /** Picks a photo of width x height through the start button; answers the crop request. */
    static ShadowActivity.IntentForResult pickPhoto(Splash splash, int width, int height)
            throws Exception {
        // The picked file is created in the temp directory, outside the creations folder, so it
        // does not add to the files counted there later.
        File picked = write(File.createTempFile("picked", ".png"), png(width, height));
        splash.findViewById(R.id.ivstart).performClick();
        // The pick is answered with RESULT_OK and a file URI, and Splash responds by starting the
        // crop for a result, which is returned here.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return shadowOf(splash).getNextStartedActivityForResult();
    }

    @Test
    public void pickedPhotoIsCopiedAndCropped() throws Exception {
        Splash splash = start(false);
        ShadowActivity.IntentForResult crop = pickPhoto(splash, 40, 20);
        assertEquals(400, crop.requestCode);
        assertEquals(new ComponentName(splash, CropImage.class), crop.intent.getComponent());
        // The crop is asked for a 3:4 aspect. The image-path extra names a copy of the picked
        // file, which keeps the picked width of 40.
        assertEquals(3, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(4, crop.intent.getIntExtra("aspectY", 0));
        Bitmap copy = BitmapFactory.decodeFile(crop.intent.getStringExtra("image-path"));
        assertEquals(40, copy.getWidth());
    }

    @Test
    public void croppedPhotoIsEditedAndSaved() throws Exception {
        Splash splash = start(false);
        ShadowActivity.IntentForResult crop = pickPhoto(splash, 400, 400);
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // The assertion shows CropImage has already set RESULT_OK by the end of setup; its result
        // intent is then handed back to Splash as the answer to request 400.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(splash).receiveResult(crop.intent, Activity.RESULT_OK,
                shadowOf(cropper).getResultIntent());
        // A 3:4 crop of a 400x400 picture keeps the full height and three quarters of the width:
        // 400 * 3 / 4 = 300 wide and 400 high.
        assertEquals(300, AppState.editBitmap.getWidth());
        assertEquals(400, AppState.editBitmap.getHeight());

        // After the crop, Splash starts Edit_Activity, whose intent is used here only to build
        // that activity.
        Intent edit = shadowOf(splash).getNextStartedActivity();
        Edit_Activity editor = Robolectric.buildActivity(Edit_Activity.class, edit).setup().get();
        ImageView shown = (ImageView) editor.findViewById(R.id.ivedit);
        // Edit_Activity reads the static AppState.editBitmap rather than the intent, so the shown
        // bitmap is that very object.
        assertEquals(AppState.editBitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        editor.findViewById(R.id.bsave).performClick();
        // Each save gets a new random name, so two taps give two files. The count of 2 assumes the
        // folder held no earlier files.
        editor.findViewById(R.id.bsave).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), AppState.folderName)
                .listFiles();
        assertEquals(2, saved.length);
        // Both files hold the same 300-pixel-wide bitmap, so checking whichever file listFiles
        // returns first is enough.
        assertEquals(300, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals("Image Saved", toast());
    }
}
