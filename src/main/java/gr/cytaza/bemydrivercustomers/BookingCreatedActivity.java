/*
 * Shows the booking-created screen, whose only action replaces the content with the bookings list
 * through the host MainActivity.
 */
package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells the customer that the booking was created, with a button to My bookings.
 */
public class BookingCreatedActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_booking_created, container, false);

        // The click casts getActivity() to MainActivity, so this screen works only inside that
        // host, and showFragment also hides the menu panel.
        view.findViewById(R.id.booking_created_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new BookingsActivity());
            }
        });

        return view;
    }
}
