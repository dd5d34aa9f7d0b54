/*
 * Feeds the driver search list in SearchActivity with one row per Drivers entry. getView inflates
 * a new row for each position and fills in the name, star image, avatar, day and night prices and
 * a shortened description, then attaches two buttons. Both buttons save the driver's summary
 * fields to the default shared preferences and also pass them as intent extras. Booking opens
 * CompleteBookingActivity and read more opens SingleDriverActivity; each is started through the
 * activity with its own request code, so SearchActivity can tell the results apart.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DriversAdapter extends BaseAdapter {
    private List<Drivers> drivers = new ArrayList<>();
    private SearchActivity activity;

    /**
     * The given list is kept by reference, not copied, and it replaces the empty list from the
     * field initializer.
     */
    public DriversAdapter(List<Drivers> drivers, SearchActivity activity) {
        this.drivers = drivers;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.drivers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.drivers_adapter_item, parent, false);

        // The row and item are final because the button listeners below capture them.
        final Drivers item = this.drivers.get(position);

        String FullName = item.getFirstName() + " " + item.getLastName();

        TextView text = (TextView) result.findViewById(R.id.driver_name);
        text.setText(FullName);

        String rating = item.getRating();
        ImageView stars = (ImageView) result.findViewById(R.id.rate_stars);
        // Ratings arrive as strings in tenths of a star, in steps of 5, so "35" shows 3.5 stars.
        // "50" and any unlisted value fall to the last branch and show five stars.
        if (rating.equals("0")) {
            // 0 stars
            stars.setImageResource(R.drawable.star_00);
        } else if (rating.equals("5")) {
            // 0.5 stars
            stars.setImageResource(R.drawable.star_05);
        } else if (rating.equals("10")) {
            // 1 star
            stars.setImageResource(R.drawable.star_10);
        } else if (rating.equals("15")) {
            // 1.5 stars
            stars.setImageResource(R.drawable.star_15);
        } else if (rating.equals("20")) {
            // 2 stars
            stars.setImageResource(R.drawable.star_20);
        } else if (rating.equals("25")) {
            // 2.5 stars
            stars.setImageResource(R.drawable.star_25);
        } else if (rating.equals("30")) {
            // 3 stars
            stars.setImageResource(R.drawable.star_30);
        } else if (rating.equals("35")) {
            // 3.5 stars
            stars.setImageResource(R.drawable.star_35);
        } else if (rating.equals("40")) {
            // 4 stars
            stars.setImageResource(R.drawable.star_40);
        } else if (rating.equals("45")) {
            // 4.5 stars
            stars.setImageResource(R.drawable.star_45);
        } else {
            // 5 stars
            stars.setImageResource(R.drawable.star_50);
        }

        ImageView avatar = (ImageView) result.findViewById(R.id.avatar);

        // item.getAvatar() is a file name under /img/avatars/ on the configured api_url, and
        // Picasso loads it into the view asynchronously.
        String url = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/img/avatars/" + item.getAvatar();

        Picasso.get().load(url).into(avatar);

        // Prices are stored in cents
        TextView price = (TextView) result.findViewById(R.id.price);
        // Dividing by 100 turns cents into francs, so "2550" becomes 25.50. String.format uses the
        // default locale, so the decimal separator may be a comma, and a non-numeric price makes
        // parseFloat throw.
        final String price_per_hour = String.format("%.2f", Float.parseFloat(item.getPricePerHour()) / 100);
        price.setText(price_per_hour + " CHF / " + result.getResources().getString(R.string.hour));

        // A missing night price, given as null or as the text "null", shows the day price instead.
        if (item.getPricePerHourNight() != null && !item.getPricePerHourNight().equals("null")) {
            ((TextView) result.findViewById(R.id.price_night)).setText(String.format("%.2f", Float.parseFloat(item.getPricePerHourNight()) / 100) + " CHF / " + result.getResources().getString(R.string.hour));
        } else {
            ((TextView) result.findViewById(R.id.price_night)).setText(price_per_hour + " CHF / " + result.getResources().getString(R.string.hour));
        }

        String locale_lan = Locale.getDefault().getLanguage();
        TextView description = (TextView) result.findViewById(R.id.description);
        String full_description = "";
        // French devices prefer the French text and all others prefer English. Both getters fall
        // back to the other language and then to "-".
        if (locale_lan.equals("fr")) {
            full_description = item.getDescriptionFr();
        } else {
            full_description = item.getDescription();
        }

        // Descriptions longer than 100 characters are cut to their first 100 plus " ...", so 150
        // characters become 100 and the ellipsis. Text of 100 characters or fewer is shown whole.
        if (full_description.length() > 100) {
            full_description = full_description.substring(0, Math.min(full_description.length(), 100)) + " ...";
        }
        description.setText(full_description);

        result.findViewById(R.id.book_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary keys are written with apply, which returns before the disk write,
                // and the same values also travel in the intent extras. The stored last name is
                // already the abbreviated initial.
                PreferenceManager.getDefaultSharedPreferences(result.getContext()).edit()
                        .putString("summary_driver_id", item.getID())
                        .putString("summary_driver_avatar", item.getAvatar())
                        .putString("summary_driver_first_name", item.getFirstName())
                        .putString("summary_driver_last_name", item.getLastName())
                        .putString("summary_driver_rating", item.getRating())
                        .putString("summary_driver_price_per_hour", item.getPricePerHour())
                        .putString("summary_driver_price_per_hour_night", item.getPricePerHourNight())
                        .apply();

                Intent intent = new Intent(result.getContext(), CompleteBookingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.getID());
                bundle.putString("avatar", item.getAvatar());
                bundle.putString("first_name", item.getFirstName());
                bundle.putString("last_name", item.getLastName());
                bundle.putString("rating", item.getRating());
                bundle.putString("price_per_hour", item.getPricePerHour());
                bundle.putString("price_per_hour_night", item.getPricePerHourNight());

                intent.putExtras(bundle);

                // Request code 11111 marks a booking result in SearchActivity's onActivityResult.
                activity.startActivityForResult(intent, 11111);
            }
        });

        result.findViewById(R.id.read_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(result.getContext()).edit()
                        .putString("summary_driver_id", item.getID())
                        .putString("summary_driver_avatar", item.getAvatar())
                        .putString("summary_driver_first_name", item.getFirstName())
                        .putString("summary_driver_last_name", item.getLastName())
                        .putString("summary_driver_rating", item.getRating())
                        .putString("summary_driver_price_per_hour", item.getPricePerHour())
                        .putString("summary_driver_price_per_hour_night", item.getPricePerHourNight())
                        .apply();

                Intent intent = new Intent(result.getContext(), SingleDriverActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.getID());
                bundle.putString("avatar", item.getAvatar());
                bundle.putString("first_name", item.getFirstName());
                bundle.putString("last_name", item.getLastName());
                bundle.putString("rating", item.getRating());
                bundle.putString("price_per_hour", item.getPricePerHour());
                bundle.putString("price_per_hour_night", item.getPricePerHourNight());
                // to see on full description
                bundle.putString("description_en", item.getDescription());
                bundle.putString("description_fr", item.getDescriptionFr());

                intent.putExtras(bundle);

                // Request code 22222 separates the read-more result from a booking.
                activity.startActivityForResult(intent, 22222);
            }
        });

        return result;
    }
}
