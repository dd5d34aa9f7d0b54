/*
 * Robolectric tests of the My bookings screens. Each test starts MainActivity, opens the bookings
 * list through the menu panel, then follows the fragment that content reports as clicks move it
 * between the list, one booking, the chat and search. openBookings and row are the shared steps,
 * and shown reads the text a view displays. Dialogs are checked by title or message after each
 * action that opens one, and waits come before each check because screens and lists change after
 * the clicks that cause them.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import apphost.AppHost;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class BookingsTest extends ApiTest {

    /** Starts the app and opens My bookings from the action bar's menu. */
    static MainActivity openBookings() {
        // A null intent starts the app with no extras, as a launch from the home screen would.
        MainActivity activity = AppHost.start(null);
        // Selecting a bare RoboMenuItem is expected to show the menu panel, which is checked
        // before a button inside it is clicked.
        activity.onOptionsItemSelected(new RoboMenuItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
        activity.findViewById(R.id.menu_bookings).performClick();
        return activity;
    }

    /**
     * Builds a row's view straight from the adapter, so it works for positions not laid out on
     * screen. It first waits until the bookings fragment is shown and its list has an adapter,
     * since the adapter may still be null just after the screen opens. Each call builds a fresh
     * view, so a row taken after a cancel shows the reloaded data.
     */
    static View row(final MainActivity activity, int position) {
        AppHost.waitFor(() -> content(activity) instanceof BookingsActivity && ((ListView) activity.findViewById(R.id.bookings_list)).getAdapter() != null);
        ListView bookings = activity.findViewById(R.id.bookings_list);
        return bookings.getAdapter().getView(position, null, bookings);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if view
     * holds no such id.
     */
    static String shown(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void myBookingsListsTheCustomersBookingsWithDriverAndDuration() {
        MainActivity activity = openBookings();
        View first = row(activity, 0);
        // The adapter is not null here because row has already waited for it.
        assertEquals(3, ((ListView) activity.findViewById(R.id.bookings_list)).getAdapter().getCount());
        assertEquals("Luca Rossi", shown(first, R.id.booking_driver));
        assertEquals("3 hours", shown(first, R.id.booking_hours));
        assertEquals(text(R.string.status_accepted), shown(first, R.id.booking_status));
        assertEquals("Geneva Airport", shown(first, R.id.booking_end_address));
        assertEquals(text(R.string.status_end_trip), shown(row(activity, 1), R.id.booking_status));
    }

    @Test
    public void withoutNetworkMyBookingsAlertsAndLeadsBackToSearch() {
        // Clearing the active network before the app starts makes it find no connection from its
        // first request.
        shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = openBookings();
        AppHost.waitFor(() -> text(R.string.code_connection_error).equals(dialogTitle()));
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the positive button's click is expected to lead back to search.
        AppHost.waitFor(() -> content(activity) instanceof SearchActivity);
    }

    @Test
    public void aBookingShowsItsDetailsAndCancellingItShowsItCancelledWithItsReason() {
        final MainActivity activity = openBookings();
        // The row view is not inside the list, so this click reaches only a listener the adapter
        // set on the row itself, not the list's item click listener.
        row(activity, 1).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        assertEquals("42.5 Km", shown(activity.getWindow().getDecorView(), R.id.booking_distance));
        assertEquals("213.25 CHF", shown(activity.getWindow().getDecorView(), R.id.booking_cost));
        assertEquals("18.00 CHF", shown(activity.getWindow().getDecorView(), R.id.booking_platform_fee));
        // Row 1 is a finished booking, so it offers no cancel button; row 0, the accepted one,
        // does.
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_button).getVisibility());
        activity.findViewById(R.id.btn_go_back).performClick();

        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        activity.findViewById(R.id.cancel_button).performClick();
        AppHost.waitFor(() -> text(R.string.cancel_booking_success).equals(dialogTitle()));
        // After the success dialog the app returns to the list by itself, and the reloaded list
        // shows row 0 as cancelled.
        AppHost.waitFor(() -> content(activity) instanceof BookingsActivity);
        assertEquals(text(R.string.status_cancelled), shown(row(activity, 0), R.id.booking_status));
        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        assertEquals(text(R.string.cancellation_by_customer_24h_before_booking), shown(activity.getWindow().getDecorView(), R.id.booking_cancellation_reason));
    }

    @Test
    public void leavingABookingWhileItsCancelMessageShowsKeepsTheNewScreen() {
        final MainActivity activity = openBookings();
        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        activity.findViewById(R.id.cancel_button).performClick();
        AppHost.waitFor(() -> text(R.string.cancel_booking_success).equals(dialogTitle()));
        activity.findViewById(R.id.menu_search).performClick();
        // Leaving for search while the success dialog shows, then letting 5 seconds of looper
        // clock pass, gives any delayed return to the list its chance to run; search must still be
        // shown after it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(content(activity) instanceof SearchActivity);
    }

    @Test
    public void cancellingShowsFailureWhenRefusedAndANetworkErrorWhenTheServerIsDown() throws Exception {
        final MainActivity activity = openBookings();
        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        // Cancelled meanwhile elsewhere: the stand-in refuses a second cancel
        HttpURLConnection cancel = (HttpURLConnection) new URL(text(R.string.api_url) + "/api/booking/user/cancel/1").openConnection();
        // Basic authentication: the base64 of username:password, both taken from the app's string
        // resources.
        cancel.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((text(R.string.api_username) + ":" + text(R.string.api_password)).getBytes()));
        // getResponseCode sends the request, and 200 means this first cancel was accepted, so the
        // app's cancel below is a second one.
        assertEquals(200, cancel.getResponseCode());
        activity.findViewById(R.id.cancel_button).performClick();
        AppHost.waitFor(() -> text(R.string.cancel_booking_failure).equals(dialogTitle()));
        assertEquals(text(R.string.cancel_booking_failure_text), dialogMessage());
        // A refused cancel shows its dialog and then goes back to the list.
        AppHost.waitFor(() -> content(activity) instanceof BookingsActivity);

        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        server.stop();
        activity.findViewById(R.id.cancel_button).performClick();
        AppHost.waitFor(() -> dialogMessage().equals(text(R.string.code_error_network)));
        // With the server stopped, the network error leaves the booking screen open, unlike the
        // refused cancel above.
        assertTrue(content(activity) instanceof SingleBookingActivity);
    }

    @Test
    public void theChatIconOpensTheBookingsMessagesAndSendsATypedOne() {
        final MainActivity activity = openBookings();
        row(activity, 0).performClick();
        AppHost.waitFor(() -> content(activity) instanceof SingleBookingActivity);
        final ImageView chat = activity.findViewById(R.id.booking_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // The wait is needed because the icon's drawable may change after the screen opens; it
        // compares the resource id the drawable was created from.
        AppHost.waitFor(() -> shadowOf(chat.getDrawable()).getCreatedFromResId() == R.drawable.chat_icon_orange);
        chat.performClick();
        AppHost.waitFor(() -> content(activity) instanceof ChatActivity);
        final ListView messages = activity.findViewById(R.id.chat_list);
        AppHost.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        assertEquals("Driver: No problem, see you tomorrow.", messages.getAdapter().getItem(1));

        // A send with the message field still empty must add nothing: if it added a line, the
        // count would reach 3 early and item 2 would not be the typed message.
        activity.findViewById(R.id.chat_send).performClick();
        ((EditText) activity.findViewById(R.id.chat_message)).setText("I am at the door.");
        activity.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor(() -> messages.getAdapter().getCount() == 3);
        // The customer's own lines start with "You:", the driver's with "Driver:".
        assertEquals("You: I am at the door.", messages.getAdapter().getItem(2));
        activity.findViewById(R.id.btn_go_back).performClick();
        AppHost.waitFor(() -> content(activity) instanceof BookingsActivity);
    }
}
