/*
 * Turns a list of Bookings into list rows. getView inflates a row for each position, fills it from
 * the booking's getters and maps the numeric status to a label. A row click packs the booking's
 * fields into a Bundle for SingleBookingActivity. BookingsActivity supplies the list and is kept
 * to reach MainActivity, which swaps in the new screen.
 */
package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the customer's bookings. A row click opens SingleBookingActivity with the
 * booking in its arguments.
 */
public class BookingsAdapter extends BaseAdapter {
    /**
     * The constructor's list replaces this empty one; getCount and getView read that list
     * directly, so it must not be null.
     */
    private List<Bookings> bookings = new ArrayList<>();
    /**
     * Used only at click time, through getActivity(), to reach the host MainActivity.
     */
    private BookingsActivity activity;

    /**
     * Status codes 1 to 7 in order; 6 has no label and shows "-".
     */
    private static final int[] STATUS_LABELS = {R.string.status_initialized, R.string.status_accepted, R.string.status_arrived, R.string.status_cancelled, R.string.status_start_trip, 0, R.string.status_end_trip};

    public BookingsAdapter(List<Bookings> bookings, BookingsActivity activity) {
        this.bookings = bookings;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.bookings.size();
    }

    @Override
    public Object getItem(int position) {
        return this.bookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a booking when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call; convertView is not reused.
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookings_adapter_item, parent, false);

        final Bookings item = this.bookings.get(position);

        ((TextView) result.findViewById(R.id.booking_pickup_date)).setText(item.getPickupDate());
        ((TextView) result.findViewById(R.id.booking_pickup_address)).setText(item.getStartAddress());
        ((TextView) result.findViewById(R.id.booking_end_address)).setText(item.getEndAddress());
        ((TextView) result.findViewById(R.id.booking_driver)).setText(item.getDriverName());
        // The duration is in seconds
        ((TextView) result.findViewById(R.id.booking_hours)).setText(ApiHelper.DurationToText(result.getContext(), Integer.valueOf(item.getDuration())));

        // getStatus must hold a decimal integer, because Integer.parseInt throws
        // NumberFormatException otherwise. Integer.valueOf on the duration above throws in the
        // same way.
        int status = Integer.parseInt(item.getStatus());
        String status_text = "-";
        // Status n reads index n - 1, so 4 gives STATUS_LABELS[3], the cancelled label. Status 6
        // hits the 0 entry, and 0 or 8 fall outside 1 to 7, so all three keep "-".
        if (status >= 1 && status <= STATUS_LABELS.length && STATUS_LABELS[status - 1] != 0) {
            status_text = result.getResources().getString(STATUS_LABELS[status - 1]);
        }
        ((TextView) result.findViewById(R.id.booking_status)).setText(status_text);

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The getters run when the row is clicked, on the item captured for this position,
                // and each value is stored as a string under its own key.
                Bundle bundle = new Bundle();
                bundle.putString("BookingID", item.getID());
                bundle.putString("StartAddress", item.getStartAddress());
                bundle.putString("PickupDate", item.getPickupDate());
                bundle.putString("StartDate", item.getStartDate());
                bundle.putString("EndAddress", item.getEndAddress());
                bundle.putString("EndDate", item.getEndDate());
                bundle.putString("Hours", item.getHours());
                bundle.putString("Duration", item.getDuration());
                bundle.putString("Distance", item.getDistance());
                bundle.putString("Cost", item.getCost());
                bundle.putString("Status", item.getStatus());
                bundle.putString("DriverName", item.getDriverName());
                bundle.putString("DriverMobile", item.getDriverMobile());
                bundle.putString("DriverEmail", item.getDriverEmail());
                bundle.putString("DriverAvatar", item.getDriverAvatar());
                bundle.putString("ChatCount", item.getChatCount());
                bundle.putString("PaymentBreakdown", item.getPaymentBreakdown());
                bundle.putString("CancellationReason", item.getCancellationReason());

                // The new screen receives the bundle as its arguments and replaces the bookings
                // list in the host's content area.
                SingleBookingActivity singleBooking = new SingleBookingActivity();
                singleBooking.setArguments(bundle);
                ((MainActivity) activity.getActivity()).showFragment(singleBooking);
            }
        });

        return result;
    }
}
