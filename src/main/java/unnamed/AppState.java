/*
 * Holds only mutable statics, so every value lasts as long as the process and any screen can read
 * or replace it. The bitmap fields carry images between activities without intent extras, and a
 * screen that finds one null must handle that itself. isOnline and refreshFolder keep no state and
 * work through the Context the caller passes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * State and settings shared by the screens: the bitmaps handed from one activity to the next, the
 * creations folder on external storage, the preference file, the links and the ad ids.
 */
public class AppState {

    public static String prefsName = "photoblend_prefs";
    public static String policyUrl = "https://www.app-catalog.example/privacy_policy.html";
    public static String rateUrl = "market://details?id=global.photoblend";
    public static String bannerPlacementId = "PHOTOBLEND_BANNER_PLACEMENT";
    public static String interstitialAdUnitId = "PHOTOBLEND_INTERSTITIAL_UNIT";
    public static String folderName = "PhotoBlend";

    public static Bitmap fullBitmap;
    public static Bitmap editBitmap;
    public static String sharedImagePath;

    /** True when there is an active network and it is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the check below
        // counts that as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the media scanner to scan the creations folder, {@code <external storage>/<folderName>},
     * so that galleries see new files.
     */
    public static void refreshFolder(Context context) {
        // This is the same path that Edit_Activity saves into, so a scan after saving covers the
        // new files. The null mime types and the null callback ask for nothing back.
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        MediaScannerConnection.scanFile(context,
                new String[]{folder.getAbsolutePath()}, null, null);
    }
}
