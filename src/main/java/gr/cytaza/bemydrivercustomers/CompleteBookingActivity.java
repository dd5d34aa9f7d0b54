/*
 * Runs the checkout screen for booking one driver. It takes the driver's details from the
 * launching intent extras and the trip summary from default SharedPreferences. It shows a
 * day/night price breakdown, then asks the server for the fee breakdown through getFees. The
 * coupon button posts to check_coupon; the answer updates the shared coupon fields and calls
 * getFees again with or without a discount. getFees keeps its first non-zero breakdown as a
 * baseline, so later discounted results can be shown next to the struck-through baseline.
 * completeBooking posts the booking and returns a booking_created extra to the caller. Every
 * request uses the same Basic auth headers, timeout and ApiHelper queue.
 */
package gr.cytaza.bemydrivercustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen state lives in plain instance fields. onCreate fills them, and the network callbacks read
 * and overwrite them later on the main thread.
 */
public class CompleteBookingActivity extends AppCompatActivity {

    /**
     * Driver fields are overwritten from the intent extras in onCreate. These initial values stay
     * only when getIntent returns null.
     */
    String id = "";
    String avatar = "";
    String first_name = "";
    String last_name = "";
    String rating = "";
    String price_per_hour = "";
    String price_per_hour_night = "";
    /**
     * Baseline fee breakdown, kept as the server's raw strings. When all five are still "0", no
     * fees response has been stored yet. getFees fills them once from the first successful
     * response, and later responses are compared against them.
     */
    String initial_driver_fee = "0";
    String initial_driver_vat = "0";
    String initial_platform_fee = "0";
    String initial_platform_vat = "0";
    String initial_total = "0";
    /**
     * Coupon state. A coupon_id of "-" means no coupon has been accepted, and completeBooking
     * checks this before sending coupon_code. checkCoupon sets all three fields from the server on
     * success and resets them to "-" on rejection.
     */
    String coupon_id = "-";
    String coupon_code = "-";
    String coupon_discount = "-";

    /**
     * Day-plus-night subtotal in CHF, computed in onCreate. Formatted to two decimals, it is the
     * amount sent to get_fees on the first call and on every coupon check.
     */
    Double breakdown_total;

    /**
     * Hourly prices in CHF, converted from the cent values in the extras. thePriceNight and its
     * string fall back to the day price when no night price is given.
     */
    Float thePrice;
    Float thePriceNight;
    String thePriceString;
    String thePriceNightString;

    /**
     * These views are looked up again in getFees on every successful fees response, then used to
     * show either the baseline or the discounted values.
     */
    TextView total_textview;
    TextView driver_fee_textview;
    TextView driver_vat_textview;
    TextView platform_fee_textview;
    TextView platform_vat_textview;
    TextView total_initial_textview;
    TextView driver_fee_initial_textview;
    TextView driver_vat_initial_textview;
    TextView platform_fee_initial_textview;
    TextView platform_vat_initial_textview;

    JSONObject reviews_json;
    List<Reviews> reviews_list = new ArrayList<>();

    /**
     * Used to log the driver_checkout event in onCreate and the driver_book event in
     * completeBooking.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_booking);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getBaseContext());

        Intent PreviousActivityData = getIntent();
        if (PreviousActivityData != null) {

            // Get the Intent that started this activity and extract the string
            id = PreviousActivityData.getExtras().getString("id", "0");
            // Each getString returns the given default when the extra is missing. For example, a
            // missing rating becomes "0", which selects the empty star image, and a missing price
            // becomes "0", shown as 0.00 CHF.
            avatar = PreviousActivityData.getExtras().getString("avatar", "0");
            first_name = PreviousActivityData.getExtras().getString("first_name", "-");
            last_name = PreviousActivityData.getExtras().getString("last_name", "-");
            rating = PreviousActivityData.getExtras().getString("rating", "0");
            price_per_hour = PreviousActivityData.getExtras().getString("price_per_hour", "0");
            price_per_hour_night = PreviousActivityData.getExtras().getString("price_per_hour_night", "0");


            // Logs driver_checkout with the stored UserID ("" when unset) and the selected
            // driver's id.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String UserID = sharedPreferences.getString("UserID", "");
            Bundle bundle = new Bundle();
            bundle.putString("user_id", UserID);
            bundle.putString("driver_id", id);
            mFirebaseAnalytics.logEvent("driver_checkout", bundle);

            // SET DRIVER INFO

            // SET DRIVER AVATAR
            ImageView avatar_img = (ImageView) findViewById(R.id.driver_avatar);
            // Picasso loads the avatar asynchronously from the configured API base URL plus
            // /img/avatars/ and the file name taken from the extras.
            String API_URL = SecurePreferences.getStringValue(getBaseContext(), "api_url", "");
            Picasso.get().load(API_URL + "/img/avatars/" + avatar).into(avatar_img);

            // SET DRIVER FIRST & LAST NAME
            TextView driverfullname = (TextView) findViewById(R.id.driver_name);
            driverfullname.setText(first_name + " " + last_name);

            // SET DRIVER RATING
            ImageView rate_stars = (ImageView) findViewById(R.id.rate_stars);
            // The rating arrives as a string in steps of 5 from "0" to "50". Each known step picks
            // its star image. Any other string, including "50" itself and any unexpected value,
            // falls through to star_50.
            if (rating.equals("0")) {
                rate_stars.setImageResource(R.drawable.star_00);
            } else if (rating.equals("5")) {
                rate_stars.setImageResource(R.drawable.star_05);
            } else if (rating.equals("10")) {
                rate_stars.setImageResource(R.drawable.star_10);
            } else if (rating.equals("15")) {
                rate_stars.setImageResource(R.drawable.star_15);
            } else if (rating.equals("20")) {
                rate_stars.setImageResource(R.drawable.star_20);
            } else if (rating.equals("25")) {
                rate_stars.setImageResource(R.drawable.star_25);
            } else if (rating.equals("30")) {
                rate_stars.setImageResource(R.drawable.star_30);
            } else if (rating.equals("35")) {
                rate_stars.setImageResource(R.drawable.star_35);
            } else if (rating.equals("40")) {
                rate_stars.setImageResource(R.drawable.star_40);
            } else if (rating.equals("45")) {
                rate_stars.setImageResource(R.drawable.star_45);
            } else {
                rate_stars.setImageResource(R.drawable.star_50);
            }

            TextView price = (TextView) findViewById(R.id.price);
            // Price extras are in cents, so "2500" becomes 25.0 and is shown as "25.00 CHF /
            // hour". String.format uses the default locale, so on some devices the decimal
            // separator is a comma; commaToDot later undoes this for the fees request.
            thePrice = Float.parseFloat(price_per_hour) / 100;
            thePriceString = String.format("%.2f", thePrice);
            price.setText(thePriceString + " CHF / " + getResources().getString(R.string.hour));

            // A night price can arrive as the literal text "null". In that case the day price and
            // its formatted string are reused, both for the night label and for the night
            // breakdown below, so that breakdown never sees an unset price.
            if ((price_per_hour_night != null) && (!price_per_hour_night.equals("null"))) {
                TextView price_night = (TextView) findViewById(R.id.price_night);
                thePriceNight = Float.parseFloat(price_per_hour_night) / 100;
                thePriceNightString = String.format("%.2f", thePriceNight);
                price_night.setText(thePriceNightString + " CHF / " + getResources().getString(R.string.hour));
            } else {
                TextView price_night = (TextView) findViewById(R.id.price_night);
                price_night.setText(thePriceString + " CHF / " + getResources().getString(R.string.hour));
                thePriceNight = thePrice;
                thePriceNightString = thePriceString;
            }
        }

        // The trip summary below comes from default preferences under summary_booking_* keys. A
        // key that is absent shows as "-", or as "0" for duration.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // SET BOOKING REGION
        String booking_region = sharedPreferences.getString("summary_booking_region_label", "-");
        TextView booking_region_view = (TextView) findViewById(R.id.region);
        booking_region_view.setText(booking_region);

        // SET START ADDRESS
        String start_address = sharedPreferences.getString("summary_booking_start_address", "-");
        TextView start_address_view = (TextView) findViewById(R.id.pickup_address);
        start_address_view.setText(start_address);

        // SET END ADDRESS
        String summary_booking_dif_end_address = sharedPreferences.getString("summary_booking_dif_end_address", "-");
        String end_address = sharedPreferences.getString("summary_booking_end_address", "-");
        TextView end_address_view = (TextView) findViewById(R.id.dropoff_address);
        // Only the flag value "1" means a separate drop-off address. Any other value shows the
        // pickup address as the drop-off, the same rule completeBooking applies to the request
        // body.
        if (summary_booking_dif_end_address.equals("1")) {
            end_address_view.setText(end_address);
        } else {
            end_address_view.setText(start_address);
        }

        // SET PICKUP DATE
        String pickup_date = sharedPreferences.getString("summary_booking_pickup_date", "-");
        TextView pickup_date_view = (TextView) findViewById(R.id.pickup_date);
        pickup_date_view.setText(pickup_date);

        // SET PICKUP TIME
        String pickup_time = sharedPreferences.getString("summary_booking_pickup_time", "-");
        TextView pickup_time_view = (TextView) findViewById(R.id.pickup_time);
        pickup_time_view.setText(pickup_time);

        // SET DURATION
        String duration = sharedPreferences.getString("summary_booking_duration", "0");
        TextView duration_view = (TextView) findViewById(R.id.duration);
        // The singular hour label is used only for exactly "1". Values such as "0", "2" or "1.5"
        // get the plural label.
        if (duration.equals("1")) {
            duration_view.setText(duration + " " + getResources().getString(R.string.hour));
        } else {
            duration_view.setText(duration + " " + getResources().getString(R.string.hours));
        }

        // SET DEPOSIT
        TextView deposit_view = (TextView) findViewById(R.id.deposit);
        // The deposit is always shown as one hour. Tapping it opens an explanatory dialog whose
        // only button dismisses it.
        deposit_view.setText("1 " + getResources().getString(R.string.hour));
        deposit_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CompleteBookingActivity.this);
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setTitle(getResources().getString(R.string.deposit_title));
                alert.setMessage(getResources().getString(R.string.deposit_text));
                alert.setIcon(R.drawable.questionmarkbig);
                alert.show();
            }
        });

        // SET PAYMENT BREAKDOWN
        String duration_day = sharedPreferences.getString("summary_booking_duration_day", "0");
        // Day and night hour counts are stored separately and parsed below with Double.valueOf, so
        // they must be numeric strings. The night area is shown only when the night count is not
        // exactly "0".
        String duration_night = sharedPreferences.getString("summary_booking_duration_night", "0");

        // show the night breakdown only when there are night hours
        if (!duration_night.equals("0"))
            ((LinearLayout) findViewById(R.id.payment_breakdown_night_area)).setVisibility(View.VISIBLE);

        // ApiHelper.PaymentBreakdownDuration turns each numeric hour count into display text; the
        // wording is decided there.
        String duration_day_text = ApiHelper.PaymentBreakdownDuration(this.getApplicationContext(), Double.valueOf(duration_day));
        String duration_night_text = ApiHelper.PaymentBreakdownDuration(this.getApplicationContext(), Double.valueOf(duration_night));

        // Each line reads hours x hourly price = product. For example, 3 day hours at 25.00 gives
        // a text ending "x 25.00 CHF = 75.00 CHF".
        String payment_breakdown_day = duration_day_text + " x " + thePriceString + " CHF = " + String.format("%.2f", (thePrice * Double.valueOf(duration_day))) + " CHF";
        String payment_breakdown_night = duration_night_text + " x " + thePriceNightString + " CHF = " + String.format("%.2f", (thePriceNight * Double.valueOf(duration_night))) + " CHF";
        ((TextView) findViewById(R.id.payment_breakdown_day)).setText(payment_breakdown_day);
        ((TextView) findViewById(R.id.payment_breakdown_night)).setText(payment_breakdown_night);
        TextView breakdown_total_view = (TextView) findViewById(R.id.payment_breakdown_total);
        // The total is day hours times the day price plus night hours times the night price. For
        // example, 3 × 25.0 + 2 × 30.0 = 135.0, shown as "135.00 CHF".
        breakdown_total = (thePrice * Double.valueOf(duration_day)) + (thePriceNight * Double.valueOf(duration_night));
        // Right after this, the same total formatted to two decimals goes to getFees with discount
        // "0". That first response becomes the fee baseline.
        breakdown_total_view.setText(String.format("%.2f", breakdown_total) + " CHF");

        // GET FEES
        getFees(id, String.format("%.2f", breakdown_total), "0");

        Button coupon_button = (Button) findViewById(R.id.coupon_btn);
        coupon_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon text is sent exactly as typed, with UserID "0" when no user id is
                // stored. checkCoupon then updates the coupon fields and requests the fees again.
                String code = ((EditText) findViewById(R.id.input_coupon)).getText().toString();
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String UserID = sharedPrefs.getString("UserID", "0");
                checkCoupon(UserID, code);
            }
        });

        // Tapping the complete button opens ClosedServicesAlert.
        Button complete_button = (Button) findViewById(R.id.complete_btn);
        complete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosedServicesAlert();
            }
        });
    }


    /**
     * Shows an informational dialog with the app logo. The Continue button's handler is empty, so
     * pressing it only closes the dialog through the AlertDialog default behaviour.
     */
    public void ClosedServicesAlert() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.ClosedServicesAlert));
        alertDialog.setMessage(getResources().getString(R.string.ClosedServicesAlertMessage));
        alertDialog.setIcon(R.drawable.logo);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }


    /**
     * Posts the booking to /api/user/booking/add. The body combines the preference summary, the
     * selected driver id, the device language and any accepted coupon. A modal progress dialog
     * stays up until the response or error callback closes it.
     */
    public void completeBooking() {
        // SHOW PROGRESS BAR
        final ProgressDialog progress_bar = ProgressDialog.show(this, getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(getBaseContext(), "api_url", "");
        String URL = API_URL + "/api/user/booking/add";
        // Sends the device language code, such as "en" or "de", as locale, and logs it at wtf
        // level.
        String locale = Locale.getDefault().getLanguage();
        Log.wtf("LANGUAGE", locale);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String UserID = sharedPrefs.getString("UserID", "0");
        String region_id = sharedPrefs.getString("summary_booking_region_id", "-");
        String start_address = sharedPrefs.getString("summary_booking_start_address", "-");
        String summary_booking_dif_end_address = sharedPrefs.getString("summary_booking_dif_end_address", "-");
        String end_address = sharedPrefs.getString("summary_booking_end_address", "-");
        String pickup_date = sharedPrefs.getString("summary_booking_pickup_date", "-");
        String pickup_time = sharedPrefs.getString("summary_booking_pickup_time", "-");
        String duration = sharedPrefs.getString("summary_booking_duration", "0");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("customer_id", UserID);
            // coupon_code is included only after checkCoupon has accepted a coupon, which means
            // coupon_id is no longer "-".
            if (!coupon_id.equals("-"))
                jsonBody.put("coupon_code", coupon_code);
            jsonBody.put("driver_id", id);
            jsonBody.put("region", region_id);
            jsonBody.put("start_address", start_address);
            // Uses the same drop-off rule as the screen: flag "1" sends the separate address, and
            // any other value repeats the pickup address.
            if (summary_booking_dif_end_address.equals("1"))
                jsonBody.put("end_address", end_address);
            else
                jsonBody.put("end_address", start_address);
            jsonBody.put("pickup_date", pickup_date);
            jsonBody.put("pickup_time", pickup_time);
            jsonBody.put("duration", duration);
            jsonBody.put("locale", locale);
        } catch (Exception ex) {
            // A failing put is only printed. The request is still sent with the fields added
            // before the failure.
            ex.printStackTrace();
        }


        // Logs driver_book with the stored UserID ("" when unset) and the driver id, before the
        // request is queued.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String UserFID = sharedPreferences.getString("UserID", "");
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UserFID);
        bundle.putString("driver_id", id);
        mFirebaseAnalytics.logEvent("driver_book", bundle);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // CLOSE PROGRESS BAR
                progress_bar.dismiss();

                try {
                    // A count other than "0" means success: the activity finishes at once with
                    // RESULT_OK and booking_created "1". If count is missing, getString throws;
                    // the exception is caught and printed, and the screen stays open.
                    String total = response.getString("count");
                    if (!total.equals("0")) {
                        Intent data = new Intent();
                        data.putExtra("booking_created", "1");
                        setResult(RESULT_OK, data);
                        finish();
                    } else {

                        // On count "0", the failure dialog must be confirmed first. Only after OK
                        // does the activity finish, with RESULT_OK and booking_created "0".
                        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteBookingActivity.this);
                        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // APP DATA
                                Intent data = new Intent();
                                data.putExtra("booking_created", "0");
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });

                        // API MESSAGE
                        String message;
                        String failed_text = getResources().getString(R.string.booking_failed_text);
                        // Shows the server's error text when the response has an error key, and
                        // the local booking_failed_text otherwise.
                        if (response.has("error")) {
                            message = response.getString("error");
                        } else {
                            message = failed_text;
                        }

                        AlertDialog alert = builder.create();
                        alert.setTitle(getResources().getString(R.string.booking_failed));
                        alert.setMessage(message);
                        alert.setIcon(R.drawable.bookings);
                        alert.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // CLOSE PROGRESS BAR
                progress_bar.dismiss();
                // A network or HTTP error only dismisses the progress dialog and prints the error.
                // No message is shown, and the user stays on the screen.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String apiUsername = SecurePreferences.getStringValue(getBaseContext(), "api_username", "");
                String apiPassword = SecurePreferences.getStringValue(getBaseContext(), "api_password", "");
                String credentials = apiUsername + ":" + apiPassword;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // SET REQUEST TIMEOUT
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just above allows 20000 ms and zero retries, so the POST is
        // attempted once. The queue comes from ApiHelper.
        RequestQueue queue = ApiHelper.getRequestQueue(getBaseContext());
        queue.add(request);
    }


    /**
     * Posts the customer id and coupon text to /api/check_coupon, with a modal progress dialog.
     * Either outcome calls getFees again against the unchanged subtotal, so the fee rows follow
     * the coupon state.
     */
    public void checkCoupon(String customer_id, String coupon_code) {
        // SHOW PROGRESS BAR
        final ProgressDialog progress_bar = ProgressDialog.show(this, getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(getBaseContext(), "api_url", "");
        String URL = API_URL + "/api/check_coupon";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("customer_id", customer_id);
            jsonBody.put("coupon_code", coupon_code);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // CLOSE PROGRESS BAR
                progress_bar.dismiss();

                try {
                    // If count is missing, getString throws; the exception is caught and printed,
                    // and the coupon fields keep their previous values.
                    String total = response.getString("count");
                    if (!total.equals("0")) {
                        // On acceptance, stores the coupon id, the code as returned by the server
                        // and the discount. CompleteBookingActivity.this is needed because the
                        // coupon_code parameter shadows the field.
                        coupon_id = response.getString("coupon_id");
                        CompleteBookingActivity.this.coupon_code = response.getString("code");
                        coupon_discount = response.getString("discount");
                        // Requests fees with the coupon's discount. When the response differs from
                        // the baseline, getFees shows the baseline struck through next to the new
                        // values.
                        getFees(id, String.format("%.2f", breakdown_total), coupon_discount);

                        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteBookingActivity.this);
                        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setTitle(getResources().getString(R.string.coupon_found));
                        alert.setMessage(getResources().getString(R.string.coupon_found_text));
                        alert.setIcon(R.drawable.couponred);
                        alert.show();
                    } else {
                        // On rejection, any earlier accepted coupon is cleared, so completeBooking
                        // will not send it. Fees are requested again with discount "0", which
                        // normally matches the baseline and hides the struck-through values.
                        coupon_id = "-";
                        CompleteBookingActivity.this.coupon_code = "-";
                        coupon_discount = "-";
                        getFees(id, String.format("%.2f", breakdown_total), "0");

                        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteBookingActivity.this);
                        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setTitle(getResources().getString(R.string.coupon_not_found));
                        alert.setMessage(getResources().getString(R.string.coupon_not_found_text));
                        alert.setIcon(R.drawable.couponred);
                        alert.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // CLOSE PROGRESS BAR
                progress_bar.dismiss();
                // On a request error, only the progress dialog is closed. The coupon fields and
                // fee rows keep whatever state they had before.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String apiUsername = SecurePreferences.getStringValue(getBaseContext(), "api_username", "");
                String apiPassword = SecurePreferences.getStringValue(getBaseContext(), "api_password", "");
                String credentials = apiUsername + ":" + apiPassword;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        // SET REQUEST TIMEOUT
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getBaseContext());
        queue.add(request);
    }


    /**
     * Replaces every comma with a dot, so a locale-formatted amount such as "135,00" reaches the
     * server as "135.00". Null input returns null.
     */
    public String commaToDot(String string) {
        String newString = null;
        if (string != null) {
            try {
                newString = string.replace(',', '.');
            } catch (NumberFormatException e) {
                newString = string;
            }
        }
        return newString;
    }


    /**
     * Posts the driver id, amount and coupon discount to /api/get_fees and updates the fee rows
     * from payment_breakdown. Unlike the other requests, it shows no progress dialog, and errors
     * are only printed.
     */
    public void getFees(String driver_id, String amount, String coupon_discount) {
        final String API_URL = SecurePreferences.getStringValue(getBaseContext(), "api_url", "");
        String URL = API_URL + "/api/get_fees";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("driver_id", driver_id);
            // The amount comes from String.format under the default locale, so commas are
            // converted to dots before sending.
            jsonBody.put("amount", commaToDot(amount));
            jsonBody.put("coupon_discount", coupon_discount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String total = response.getString("count");
                    // A count of "0" leaves every fee view and the baseline untouched.
                    if (!total.equals("0")) {
                        // STORE BREAKDOWN
                        String breakdown_driver_fee = response.getJSONObject("payment_breakdown").getString("driver_fee");
                        String breakdown_driver_vat = response.getJSONObject("payment_breakdown").getString("driver_vat");
                        String breakdown_platform_fee = response.getJSONObject("payment_breakdown").getString("app_fee");
                        String breakdown_platform_vat = response.getJSONObject("payment_breakdown").getString("app_vat");
                        String breakdown_total = response.getJSONObject("payment_breakdown").getString("total");

                        // UPDATE INITIAL BREAKDOWN VALUES WHEN DEFAULT VALUES
                        if (initial_driver_fee.equals("0") && initial_driver_vat.equals("0") && initial_platform_fee.equals("0") && initial_platform_vat.equals("0") && initial_total.equals("0")) {
                            initial_driver_fee = breakdown_driver_fee;
                            initial_driver_vat = breakdown_driver_vat;
                            initial_platform_fee = breakdown_platform_fee;
                            initial_platform_vat = breakdown_platform_vat;
                            initial_total = breakdown_total;
                        }

                        driver_fee_textview = (TextView) findViewById(R.id.driver_fee);
                        driver_vat_textview = (TextView) findViewById(R.id.driver_vat);
                        platform_fee_textview = (TextView) findViewById(R.id.platform_fee);
                        platform_vat_textview = (TextView) findViewById(R.id.platform_vat);
                        total_textview = (TextView) findViewById(R.id.total_including);
                        driver_fee_initial_textview = (TextView) findViewById(R.id.driver_fee_initial);
                        driver_vat_initial_textview = (TextView) findViewById(R.id.driver_vat_initial);
                        platform_fee_initial_textview = (TextView) findViewById(R.id.platform_fee_initial);
                        platform_vat_initial_textview = (TextView) findViewById(R.id.platform_vat_initial);
                        total_initial_textview = (TextView) findViewById(R.id.total_including_initial);

                        // CHECK FEES
                        if (breakdown_driver_fee.equals(initial_driver_fee)
                                && breakdown_driver_vat.equals(initial_driver_vat)
                                && breakdown_platform_fee.equals(initial_platform_fee)
                                && breakdown_platform_vat.equals(initial_platform_vat)
                                && breakdown_total.equals(initial_total)) {
                            // NOT OFFERS - SET INITIAL
                            driver_fee_initial_textview.setVisibility(View.GONE);
                            driver_vat_initial_textview.setVisibility(View.GONE);
                            platform_fee_initial_textview.setVisibility(View.GONE);
                            platform_vat_initial_textview.setVisibility(View.GONE);
                            total_initial_textview.setVisibility(View.GONE);
                            driver_fee_textview.setText(String.format("%.2f", Double.valueOf(initial_driver_fee)) + " CHF");
                            driver_vat_textview.setText(String.format("%.2f", Double.valueOf(initial_driver_vat)) + " CHF");
                            platform_fee_textview.setText(String.format("%.2f", Double.valueOf(initial_platform_fee)) + " CHF");
                            platform_vat_textview.setText(String.format("%.2f", Double.valueOf(initial_platform_vat)) + " CHF");
                            total_textview.setText(String.format("%.2f", Double.valueOf(initial_total)) + " CHF");
                        } else {
                            // OFFERS - SET INITIAL AND OFFER STRIKE THROUGH
                            platform_fee_initial_textview.setVisibility(View.VISIBLE);
                            platform_vat_initial_textview.setVisibility(View.VISIBLE);
                            total_initial_textview.setVisibility(View.VISIBLE);
                            driver_fee_initial_textview.setText(String.format("%.2f", Double.valueOf(initial_driver_fee)) + " CHF");
                            driver_vat_initial_textview.setText(String.format("%.2f", Double.valueOf(initial_driver_vat)) + " CHF");
                            platform_fee_initial_textview.setText(String.format("%.2f", Double.valueOf(initial_platform_fee)) + " CHF");
                            platform_vat_initial_textview.setText(String.format("%.2f", Double.valueOf(initial_platform_vat)) + " CHF");
                            total_initial_textview.setText(String.format("%.2f", Double.valueOf(initial_total)) + " CHF");
                            // The strike-through flag is combined into the existing paint flags
                            // with OR, so applying it on every discounted response leaves it set
                            // exactly once.
                            driver_fee_initial_textview.setPaintFlags(driver_fee_initial_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            driver_vat_initial_textview.setPaintFlags(driver_vat_initial_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            platform_fee_initial_textview.setPaintFlags(platform_fee_initial_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            platform_vat_initial_textview.setPaintFlags(platform_vat_initial_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            total_initial_textview.setPaintFlags(total_initial_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            driver_fee_textview.setText(String.format("%.2f", Double.valueOf(breakdown_driver_fee)) + " CHF");
                            driver_vat_textview.setText(String.format("%.2f", Double.valueOf(breakdown_driver_vat)) + " CHF");
                            platform_fee_textview.setText(String.format("%.2f", Double.valueOf(breakdown_platform_fee)) + " CHF");
                            platform_vat_textview.setText(String.format("%.2f", Double.valueOf(breakdown_platform_vat)) + " CHF");
                            total_textview.setText(String.format("%.2f", Double.valueOf(breakdown_total)) + " CHF");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fees errors are only printed, so the views keep their previous values or layout
                // defaults.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String apiUsername = SecurePreferences.getStringValue(getBaseContext(), "api_username", "");
                String apiPassword = SecurePreferences.getStringValue(getBaseContext(), "api_password", "");
                String credentials = apiUsername + ":" + apiPassword;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        // SET REQUEST TIMEOUT
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getBaseContext());
        queue.add(request);
    }



    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
