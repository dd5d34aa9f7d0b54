/*
 * Robolectric tests of a driver's answer to a customer call, which arrives as extras of
 * MainActivity's start intent. The app is expected to store the call id and a response value of 1
 * in the default SharedPreferences and show the driver who answered. Cancelling resets both values
 * to 0, and the second test checks that this reset also happens when the customer leaves before
 * the cancel is answered, without the screen returning.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DriverRespondedTest extends ApiTest {

    /** How a driver's answer to call 1 reaches the app: Sophie Martin, 5 minutes away. */
    static Intent answer() {
        // Every extra is a string, including the driver id and the wait in minutes.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CustomerCallID", "1").putExtra("DriverID", "2")
                .putExtra("DriverName", "Sophie Martin").putExtra("EstimatedWait", "5");
    }

    @Test
    public void aDriversAnswerShowsTheDriverAndCancellingTheCallLeadsToTheMap() {
        final MainActivity activity = AppHost.start(answer());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("1", preferences.getString("CustomerCallID", ""));
        assertEquals("1", preferences.getString("response_value", ""));
        AppHost.waitFor(() -> content(activity) instanceof DriverRespondedActivity);
        assertEquals("Sophie Martin", ((TextView) activity.findViewById(R.id.driver_name)).getText().toString());
        // The wait of "5" minutes is shown inside a full sentence, not as the bare number.
        assertEquals("Estimated wait: 5 minutes", ((TextView) activity.findViewById(R.id.estimated_wait)).getText().toString());

        activity.findViewById(R.id.btn_cancel).performClick();
        AppHost.waitFor(() -> content(activity) instanceof MapActivity);
        assertEquals("0", preferences.getString("CustomerCallID", ""));
        assertEquals("0", preferences.getString("response_value", ""));
        // After the reset, the map's call status shows that there is no call.
        assertEquals(text(R.string.call_none), ((TextView) activity.findViewById(R.id.call_status)).getText().toString());
    }

    @Test
    public void leavingBeforeTheCancelIsAnsweredStillResetsTheCallAndKeepsTheNewScreen() {
        final MainActivity activity = AppHost.start(answer());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        AppHost.waitFor(() -> content(activity) instanceof DriverRespondedActivity);
        // The fragment is kept so the wait inside the block can tell when it has been removed.
        final Fragment responded = content(activity);
        // The stand-in answers no request while the test holds it
        synchronized (server) {
            activity.findViewById(R.id.btn_cancel).performClick();
            activity.findViewById(R.id.menu_search).performClick();
            // This wait ends inside the block, so the fragment is gone before any answer to the
            // cancel can arrive.
            AppHost.waitFor(() -> !responded.isAdded());
        }
        // The reset reaches the preferences only after the cancel is answered, and search must
        // still be shown afterwards.
        AppHost.waitFor(() -> preferences.getString("CustomerCallID", "").equals("0"));
        assertEquals("0", preferences.getString("response_value", ""));
        assertTrue(content(activity) instanceof SearchActivity);
    }
}
