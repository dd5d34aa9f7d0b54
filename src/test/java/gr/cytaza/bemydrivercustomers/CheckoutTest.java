/*
 * Robolectric tests of a driver's details and of the checkout screen reached from the search
 * results. searchDrivers gives a MainActivity showing the drivers list. The tests click a row's
 * buttons, take the intent that the click started and build that activity themselves, since
 * Robolectric records started activities without launching them. A finished activity's result is
 * handed back by hand with receiveResult, after which MainActivity is expected to show the
 * booking-created screen.
 */
package gr.cytaza.bemydrivercustomers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends ApiTest {

    /**
     * Unlike the bookings helper it does not wait, so the drivers list must already have its
     * adapter, or getAdapter returns null and this throws.
     */
    static View row(MainActivity activity, int position) {
        ListView drivers = activity.findViewById(R.id.drivers_list);
        return drivers.getAdapter().getView(position, null, drivers);
    }

    static String shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void readMoreShowsTheWholeDescriptionAndBookingFromThereEndsOnBookingCreated() {
        MainActivity main = searchDrivers();
        String shortened = ((TextView) row(main, 1).findViewById(R.id.description)).getText().toString();
        row(main, 1).findViewById(R.id.read_more_btn).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        SingleDriverActivity driver = Robolectric.buildActivity(SingleDriverActivity.class, details).setup().get();
        assertEquals("Sophie M.", shown(driver, R.id.driver_name));
        assertTrue(shortened.endsWith(" ..."));
        // The comparison uses the first 100 characters of the shortened text, so that text must be
        // at least that long; the full description must begin the same way and be longer.
        assertTrue(shown(driver, R.id.description).startsWith(shortened.substring(0, 100)));
        assertTrue(shown(driver, R.id.description).length() > shortened.length());

        driver.findViewById(R.id.book_btn).performClick();
        completeBooking(driver, shadowOf(driver).getNextStartedActivity());
        // Completing the booking from the details screen finishes that screen with a result.
        assertTrue(driver.isFinishing());
        // Robolectric does not deliver that result itself, so it goes to main with the intent that
        // opened the details screen.
        shadowOf(main).receiveResult(details, shadowOf(driver).getResultCode(), shadowOf(driver).getResultIntent());
        AppHost.waitFor(() -> content(main) instanceof BookingCreatedActivity);
    }

    @Test
    public void checkoutShowsTheBookingWithFeesAndACouponLowersOnlyThePlatformFee() {
        MainActivity main = searchDrivers();
        row(main, 0).findViewById(R.id.book_btn).performClick();
        final CompleteBookingActivity checkout = Robolectric.buildActivity(CompleteBookingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Luca R.", shown(checkout, R.id.driver_name));
        assertEquals("Geneva", shown(checkout, R.id.region));
        assertEquals("Rue du Rhône 1, Genève", shown(checkout, R.id.dropoff_address));
        assertEquals("10:00", shown(checkout, R.id.pickup_time));
        assertEquals("1h 0m x 40.00 CHF = 40.00 CHF", shown(checkout, R.id.payment_breakdown_day));
        assertEquals(View.GONE, checkout.findViewById(R.id.payment_breakdown_night_area).getVisibility());
        // The total is waited for because it is filled in after the screen opens: 40.00 driver fee
        // + 3.08 VAT + 4.00 platform fee + 0.31 VAT = 47.39, each VAT matching 7.7% of its fee
        // rounded to cents.
        AppHost.waitFor(() -> shown(checkout, R.id.total_including).equals("47.39 CHF"));
        assertEquals("4.00 CHF", shown(checkout, R.id.platform_fee));

        checkout.findViewById(R.id.deposit).performClick();
        assertEquals(text(R.string.deposit_title), dialogTitle());

        ((EditText) checkout.findViewById(R.id.input_coupon)).setText("WELCOME10");
        checkout.findViewById(R.id.coupon_btn).performClick();
        // WELCOME10 takes 10% off the platform fee only: 4.00 becomes 3.60 and its VAT 0.28, so
        // the total is 40.00 + 3.08 + 3.60 + 0.28 = 46.96.
        AppHost.waitFor(() -> shown(checkout, R.id.total_including).equals("46.96 CHF"));
        assertEquals(text(R.string.coupon_found), dialogTitle());
        assertEquals("40.00 CHF", shown(checkout, R.id.driver_fee));
        assertEquals("3.08 CHF", shown(checkout, R.id.driver_vat));
        assertEquals("3.60 CHF", shown(checkout, R.id.platform_fee));
        assertEquals("0.28 CHF", shown(checkout, R.id.platform_vat));
        TextView initial = checkout.findViewById(R.id.platform_fee_initial);
        assertEquals("4.00 CHF", initial.getText().toString());
        // The undiscounted fee stays visible, struck through, next to the reduced one.
        assertTrue((initial.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        ((EditText) checkout.findViewById(R.id.input_coupon)).setText("OLD5");
        checkout.findViewById(R.id.coupon_btn).performClick();
        // An unknown coupon restores the full total and hides the struck-through fee.
        AppHost.waitFor(() -> shown(checkout, R.id.total_including).equals("47.39 CHF"));
        assertEquals(text(R.string.coupon_not_found), dialogTitle());
        assertEquals(View.GONE, initial.getVisibility());

        checkout.findViewById(R.id.complete_btn).performClick();
        assertEquals(text(R.string.ClosedServicesAlert), dialogTitle());
        // Completing checkout here shows the closed-services alert, and the checkout is not
        // finished.
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void aCompletedBookingShowsBookingCreatedAndARefusedOneTheServersErrorThenSearchAgain() {
        MainActivity main = searchDrivers();
        row(main, 0).findViewById(R.id.book_btn).performClick();
        CompleteBookingActivity booking = completeBooking(main, shadowOf(main).getNextStartedActivity());
        // The result extra is "1" when the booking was created and "0" when it was refused.
        assertEquals("1", shadowOf(booking).getResultIntent().getStringExtra("booking_created"));
        AppHost.waitFor(() -> content(main) instanceof BookingCreatedActivity);
        main.findViewById(R.id.booking_created_bookings).performClick();
        AppHost.waitFor(() -> content(main) instanceof BookingsActivity);

        // The same driver at the same time again: the stand-in refuses it
        MainActivity again = searchDrivers();
        // The current search fragment is kept so the last wait can tell that a new one replaced
        // it.
        SearchActivity search = (SearchActivity) content(again);
        row(again, 0).findViewById(R.id.book_btn).performClick();
        booking = completeBooking(again, shadowOf(again).getNextStartedActivity());
        // The refusal shows the server's own message in the latest alert dialog.
        assertEquals("The driver is not available at this time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", shadowOf(booking).getResultIntent().getStringExtra("booking_created"));
        AppHost.waitFor(() -> content(again) instanceof SearchActivity && content(again) != search);
    }
}
