package gr.cytaza.bemydrivercustomers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.Locale;

/**
 * One driver's details with the full description, from the extras DriversAdapter puts. Book opens
 * the checkout, whose result is handed back to the search screen.
 */
public class SingleDriverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_driver);

        final Bundle extras = getIntent().getExtras();

        Picasso.get().load(SecurePreferences.getStringValue(this, "api_url", "") + "/img/avatars/" + extras.getString("avatar")).into((ImageView) findViewById(R.id.driver_avatar));
        ((TextView) findViewById(R.id.driver_name)).setText(extras.getString("first_name") + " " + extras.getString("last_name"));

        // Ratings in tenths of a star name their image, e.g. "5" is star_05; any other value
        // shows five stars, as in the list.
        String rating = extras.getString("rating", "50");
        int stars = getResources().getIdentifier("star_" + (rating.length() == 1 ? "0" + rating : rating), "drawable", getPackageName());
        ((ImageView) findViewById(R.id.rate_stars)).setImageResource(stars != 0 ? stars : R.drawable.star_50);

        // Prices are in cents; without a night price the day price is shown in its place.
        String price_per_hour = String.format("%.2f", Float.parseFloat(extras.getString("price_per_hour")) / 100) + " CHF / " + getResources().getString(R.string.hour);
        String night = extras.getString("price_per_hour_night");
        ((TextView) findViewById(R.id.price)).setText(price_per_hour);
        if (night != null && !night.equals("null")) {
            ((TextView) findViewById(R.id.price_night)).setText(String.format("%.2f", Float.parseFloat(night) / 100) + " CHF / " + getResources().getString(R.string.hour));
        } else {
            ((TextView) findViewById(R.id.price_night)).setText(price_per_hour);
        }

        // French first on French devices, as in the list
        if (Locale.getDefault().getLanguage().equals("fr")) {
            ((TextView) findViewById(R.id.description)).setText(extras.getString("description_fr"));
        } else {
            ((TextView) findViewById(R.id.description)).setText(extras.getString("description_en"));
        }

        findViewById(R.id.book_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SingleDriverActivity.this, CompleteBookingActivity.class);
                intent.putExtras(extras);
                startActivityForResult(intent, 11111);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11111) {
            setResult(resultCode, data);
            finish();
        }
    }
}
