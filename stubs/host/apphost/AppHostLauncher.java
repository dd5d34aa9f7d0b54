// Stand-in for the Android device's launcher: starts the app under Robolectric against the API
// server of the app's api_url setting (start the API stand-in first) and prints the first screen.
// Run by README's start command: mvn -q test -Dtest=AppHostLauncher -Dsurefire.failIfNoSpecifiedTests=false
package apphost;

import android.widget.Spinner;

import gr.cytaza.bemydrivercustomers.MainActivity;
import gr.cytaza.bemydrivercustomers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHostLauncher {

    @Test
    public void start() {
        final MainActivity activity = AppHost.start(null);
        AppHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.regions_spinner)).getCount() > 0);
        System.out.println("---- first screen ----\n" + AppHost.screen(activity));
    }
}
