/*
 * Stand-in: nothing in the project says what StartupHelper does beyond Splash handing each later
 * online launch to onFirstRun, so here it does nothing.
 */
package unnamed;

import android.app.Activity;

public class StartupHelper {

    public static void onFirstRun(Activity activity) {
    }
}
