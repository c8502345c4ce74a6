/*
 * Starts the app the way a device launcher would. It asks the package manager for the package's
 * launch intent, loads the activity class named there by reflection, and drives it through setup.
 * After the main looper has run all pending work, it draws the whole decor view into an ARGB
 * bitmap, saves it as a PNG and prints its absolute path.
 */
package global.photoblend.strat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would, Robolectric being the host here: the launcher activity that
 * the manifest names, with the MAIN/LAUNCHER intent. It writes a PNG of the window under target/.
 * Run it with {@code mvn -q test -Dtest=Launch}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("global.photoblend");
        // Taking the class from the manifest's launch intent rather than naming Splash means the
        // test follows whatever the manifest declares. asSubclass throws ClassCastException when
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling runs the posted layout and handler work, so the decor view has its measured size
        // before it is drawn. A width or height of zero would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under Maven, so
        // the image lands in the build's output directory.
        File png = new File("target/launch.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(png);
    }
}
