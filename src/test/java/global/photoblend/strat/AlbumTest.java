/*
 * Robolectric tests of the album path. Before each test, two PNGs and one text file are written
 * into the creations folder. Splash is then started with one listed app, its album button is
 * tapped, and the MyCreationActivity that the tap started is built. The tests check the listing
 * and thumbnails, the full view, sharing, home and back, and the banner. The helpers from
 * SplashTest set the network state, make the images and start Splash.
 */
package global.photoblend.strat;

import static global.photoblend.strat.SplashTest.png;
import static global.photoblend.strat.SplashTest.setOnline;
import static global.photoblend.strat.SplashTest.start;
import static global.photoblend.strat.SplashTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import global.photoblend.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    /**
     * This is the path that AppState.refreshFolder scans and Edit_Activity saves into, so the
     * album reads what the app writes.
     */
    private final File folder =
            new File(Environment.getExternalStorageDirectory(), AppState.folderName);
    private File first;
    private File second;
    private File notes;

    @Before
    public void writeCreations() throws IOException {
        // With all three permissions granted, Splash does not stop to request them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SplashTest.PERMISSIONS);
        folder.mkdirs();
        first = write(new File(folder, "first.png"), png(30, 40));
        second = write(new File(folder, "second.png"), png(60, 80));
        notes = write(new File(folder, "notes.txt"), "no image".getBytes());
        // fullBitmap is static, so it is cleared here; otherwise a bitmap from an earlier test
        // could make the full-view assertions pass.
        AppState.fullBitmap = null;
    }

    /** Opens the album through Splash's album button. */
    private MyCreationActivity openAlbum(boolean online) {
        // With one app already listed, Splash needs no fetch, so the album can open without a
        // server.
        Splash splash = start(online, "One");
        splash.findViewById(R.id.ivalbum).performClick();
        // The button's startActivity is only recorded here. The test checks its target and then
        // builds the activity from that intent itself.
        Intent album = shadowOf(splash).getNextStartedActivity();
        assertEquals(new ComponentName(splash, MyCreationActivity.class), album.getComponent());
        return Robolectric.buildActivity(MyCreationActivity.class, album).setup().get();
    }

    /** Taps the album's tile for file and opens the full view that the tap starts. */
    private Fullview_Activity tap(MyCreationActivity album, File file) {
        // The index is looked up by path, so the test does not depend on the order in which the
        // folder is listed.
        int position = album.filePaths.indexOf(file.getAbsolutePath());
        ((GridView) album.findViewById(R.id.grv_mycreation)).performItemClick(null, position, 0);
        Intent full = shadowOf(album).getNextStartedActivity();
        return Robolectric.buildActivity(Fullview_Activity.class, full).setup().get();
    }

    @Test
    public void albumListsEveryFileOfTheFolder() {
        MyCreationActivity album = openAlbum(true);
        // The album asked the media scanner for the whole folder path before listing it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder.getAbsolutePath()));
        // The paths are compared as sets because their order is not fixed. notes.txt is expected
        // too: every file in the folder becomes a tile, image or not.
        assertEquals(new HashSet<>(Arrays.asList(first.getAbsolutePath(),
                second.getAbsolutePath(), notes.getAbsolutePath())),
                new HashSet<>(album.filePaths));
        GridView grid = (GridView) album.findViewById(R.id.grv_mycreation);
        assertEquals(3, grid.getAdapter().getCount());
        int position = album.filePaths.indexOf(second.getAbsolutePath());
        ImageView tile = (ImageView) grid.getAdapter().getView(position, null, grid);
        // A height of 80 shows that the 60x80 file decoded at full size: its longer side is under
        // 512, so the sample size is 1.
        assertEquals(80, ((BitmapDrawable) tile.getDrawable()).getBitmap().getHeight());
        // With files present, the empty-album image is hidden, and while online the ad container
        // is visible.
        assertEquals(View.GONE, album.findViewById(R.id.img_mycreation).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.adviewer).getVisibility());
    }

    @Test
    public void emptyAlbumOfflineShowsTextAndNoAd() {
        // Deleting all three files leaves the folder empty; together with offline this covers the
        // opposite branch of both visibility checks.
        first.delete();
        second.delete();
        notes.delete();
        MyCreationActivity album = openAlbum(false);
        assertEquals(View.VISIBLE, album.findViewById(R.id.img_mycreation).getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.adviewer).getVisibility());
    }

    @Test
    public void tappedCreationIsShownFull() {
        MyCreationActivity album = openAlbum(true);
        Fullview_Activity full = tap(album, first);
        ImageView image = (ImageView) full.findViewById(R.id.ivfull);
        // 40 is the height of first.png, which shows that the full view decoded the tapped file
        // and not the other one.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // Tapping the text file leaves fullBitmap null. The full view reports this with a toast,
        // and the assertion reads that toast.
        tap(album, notes);
        assertNull(AppState.fullBitmap);
        assertEquals("Image Not Loaded...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheFile() {
        Fullview_Activity full = tap(openAlbum(true), second);
        full.findViewById(R.id.bshare).performClick();
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser does, so
        // the test unwraps it first.
        Intent share = shadowOf(full).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The stream is a file URI of the tapped file itself, built from the same path the album
        // listed.
        assertEquals(Uri.fromFile(second), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeOpensSplashAndBackCloses() {
        Fullview_Activity full = tap(openAlbum(true), first);
        // Home starts Splash by explicit component; only the recorded intent is checked.
        full.findViewById(R.id.home1).performClick();
        assertEquals(new ComponentName(full, Splash.class),
                shadowOf(full).getNextStartedActivity().getComponent());
        // Back sends an ACTION_CLOSE broadcast, the first one recorded in this test, and also
        // finishes the full view.
        full.onBackPressed();
        assertEquals("ACTION_CLOSE",
                shadowOf(full.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(full.isFinishing());
    }

    @Test
    public void bannerIsShownOnlyOnline() {
        RelativeLayout banner = (RelativeLayout) tap(openAlbum(true), first)
                .findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Online, the banner container is visible and an ad view has been added as its first
        // child.
        assertNotNull(banner.getChildAt(0));
        setOnline(false);
        Fullview_Activity offline =
                Robolectric.buildActivity(Fullview_Activity.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
    }
}
