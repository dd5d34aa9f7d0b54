/*
 * Robolectric tests of the search screen that MainActivity shows on start: its spinners and the
 * one-time closed-services alert, a driver search with typed addresses, the reasons a search
 * fails, and leaving while a search is pending. Addresses are typed into the place autocomplete
 * fragments with typeAddress. Each test waits for the regions spinner to hold three items before
 * acting, since the regions arrive after the start.
 */
package gr.cytaza.bemydrivercustomers;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class SearchTest extends ApiTest {

    @Test
    public void startShowsSearchWithItsSpinnersAndTheClosedServicesAlertOnce() {
        final MainActivity activity = AppHost.start(null);
        assertTrue(content(activity) instanceof SearchActivity);
        assertEquals(text(R.string.ClosedServicesAlert), dialogTitle());
        final Spinner regions = activity.findViewById(R.id.regions_spinner);
        AppHost.waitFor(() -> regions.getCount() == 3);
        assertEquals("Geneva", regions.getSelectedItem().toString());
        AppHost.waitFor(() -> ((TextView) activity.findViewById(R.id.menu_user_name)).getText().toString().equals("Anna Keller"));
        assertEquals(96, ((Spinner) activity.findViewById(R.id.pickuptimes_spinner)).getCount());
        assertEquals("2 hours", ((Spinner) activity.findViewById(R.id.duration_spinner)).getItemAtPosition(1).toString());

        // Robolectric's dialog record is cleared, so a null title after the second start means
        // that start showed no dialog.
        ShadowDialog.reset();
        AppHost.start(null);
        assertNull(dialogTitle());
    }

    @Test
    public void searchWithPickupAndDropOffListsTheRegionsDrivers() {
        final MainActivity activity = AppHost.start(null);
        AppHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.regions_spinner)).getCount() == 3);
        typeAddress(content(activity), R.id.pickup_autocomplete_fragment, "Rue du Rhône 1, Genève");
        activity.findViewById(R.id.switch_same_address).performClick();
        typeAddress(content(activity), R.id.dropoff_autocomplete_fragment, "Aéroport de Genève");
        activity.findViewById(R.id.search_btn).performClick();

        final ListView drivers = activity.findViewById(R.id.drivers_list);
        AppHost.waitFor(() -> drivers.getAdapter() != null);
        assertEquals(3, drivers.getAdapter().getCount());
        // The screen text is passed as the failure message, so a failed check prints what was
        // shown.
        String screen = AppHost.screen(activity);
        assertTrue(screen, screen.contains("Read more"));
    }

    @Test
    public void searchWithoutAddressOrWithAPastDateShowsWhyItFailed() {
        final MainActivity activity = AppHost.start(null);
        AppHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.regions_spinner)).getCount() == 3);
        // Searching with no address shows the failure dialog.
        activity.findViewById(R.id.search_btn).performClick();
        assertEquals(text(R.string.search_failure), dialogTitle());

        typeAddress(content(activity), R.id.pickup_autocomplete_fragment, "Rue du Rhône 1, Genève");
        ((EditText) activity.findViewById(R.id.pickup_date)).setText("01-01-2020");
        activity.findViewById(R.id.search_btn).performClick();
        AppHost.waitFor(() -> AppHost.screen(activity).contains("The pickup date must be a date after now."));
        // A refused search leaves the drivers list without an adapter.
        assertNull(((ListView) activity.findViewById(R.id.drivers_list)).getAdapter());

        // No answer from the server: the loading panel goes and the customer is told why
        server.stop();
        activity.findViewById(R.id.search_btn).performClick();
        AppHost.waitFor(() -> text(R.string.code_error_network).equals(dialogMessage()));
        // The loading panel must be hidden again after the network error.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void leavingSearchBeforeTheDriversArriveKeepsTheNewScreen() throws InterruptedException {
        final MainActivity activity = AppHost.start(null);
        AppHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.regions_spinner)).getCount() == 3);
        final Fragment search = content(activity);
        typeAddress(search, R.id.pickup_autocomplete_fragment, "Rue du Rhône 1, Genève");
        // The stand-in answers no request while the test holds it
        synchronized (server) {
            activity.findViewById(R.id.search_btn).performClick();
            activity.findViewById(R.id.menu_newsletter).performClick();
            AppHost.waitFor(() -> !search.isAdded());
        }
        // After the lock is released, the pending search answer may arrive. The half-second sleep
        // gives it time to come back from another thread, and idle runs what it posted, so the
        // check below proves that a late answer does not bring search back.
        AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.articles_list)).getAdapter() != null);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(content(activity) instanceof NewsletterActivity);
    }
}
