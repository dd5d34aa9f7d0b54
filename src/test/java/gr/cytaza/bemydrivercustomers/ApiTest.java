package gr.cytaza.bemydrivercustomers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;

import apphost.AppHost;

import apistub.ApiServer;

import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in, with its data afresh, on the port of the app's api_url setting for
 * each test, and signs in customer 1 of its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {
    ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UserID", "1").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** The newest alert that shows, progress dialogs left aside, or null. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static String dialogTitle() {
        return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
    }

    static String dialogMessage() {
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the app and lists region 1's drivers for tomorrow at 10:00, for one hour. */
    static MainActivity searchDrivers() {
        final MainActivity activity = AppHost.start(null);
        AppHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.regions_spinner)).getCount() == 3);
        ((Spinner) activity.findViewById(R.id.pickuptimes_spinner)).setSelection(40);
        AppHost.waitFor(() -> ((SearchActivity) content(activity)).selected_pickuptime == 40);
        typeAddress(content(activity), R.id.pickup_autocomplete_fragment, "Rue du Rhône 1, Genève");
        activity.findViewById(R.id.search_btn).performClick();
        AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.drivers_list)).getAdapter() != null);
        return activity;
    }

    /** Opens the checkout that the caller started, completes the booking and hands its result back. */
    static CompleteBookingActivity completeBooking(Activity caller, Intent checkout) {
        CompleteBookingActivity booking = Robolectric.buildActivity(CompleteBookingActivity.class, checkout).setup().get();
        booking.completeBooking();
        AppHost.waitFor(() -> booking.isFinishing() || dialogTitle() != null && dialogTitle().equals(text(R.string.booking_failed)));
        if (!booking.isFinishing()) {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(booking::isFinishing);
        }
        shadowOf(caller).receiveResult(checkout, shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
        return booking;
    }

    /** Types an address in a place field and confirms it with the keyboard's done action. */
    static void typeAddress(Fragment search, int id, String address) {
        AutocompleteSupportFragment field = (AutocompleteSupportFragment) search.getChildFragmentManager().findFragmentById(id);
        field.a.setText(address);
        field.a.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
