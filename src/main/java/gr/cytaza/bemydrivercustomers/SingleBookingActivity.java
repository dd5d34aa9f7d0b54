/*
 * Shows the details of one booking that arrive as string fragment arguments, and lets the customer
 * go back to the bookings list, open the booking's chat or cancel the booking. onCreateView copies
 * the arguments into fields and fills the labels. It turns numeric status and cancellation codes
 * into text, and uses the status to decide whether the cancel button and the chat icon are shown.
 * It then wires three click listeners that read BookingID from the fields. Cancelling sends an
 * authenticated GET through a Volley request queue, shows a result dialog and, on a definite
 * answer from the server, replaces this screen with the bookings list after a delay.
 */
package gr.cytaza.bemydrivercustomers;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single booking; every screen change it makes goes through a transaction that
 * replaces the R.id.content_fragment container.
 */
public class SingleBookingActivity extends MyFragment {

    /**
     * Set in onCreateView and used later by the cancel listener to log the cancellation event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * These fields keep "" only when the fragment has no arguments bundle. With a bundle, a
     * missing key gives "0", so the checks below treat "0" as "not given".
     */
    String BookingID = "";
    String StartAddress = "";
    String EndAddress = "";
    String PickupDate = "";
    String StartDate = "";
    String EndDate = "";
    String Hours = "";
    String Duration = "";
    String Distance = "";
    String Cost = "";
    String Status = "";
    String DriverName = "";
    String DriverMobile = "";
    String DriverEmail = "";
    String DriverAvatar = "";
    /**
     * Number of unread chat messages as text; it is parsed with Integer.parseInt only when the
     * chat icon is shown.
     */
    String ChatCount = "";
    /**
     * JSON text with four fee fields; "0", "null" and empty all mean there is no breakdown to
     * show.
     */
    String PaymentBreakdown = "";
    /**
     * Numeric cancellation code as text; "0" means the booking was not cancelled.
     */
    String CancellationReason = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.activity_single_booking, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Null when the fragment was created without setArguments; then only the listeners below
        // are wired and the labels keep their layout text.
        Bundle bundle = getArguments();

        if(bundle != null) {
            // BookingID is read first because the chat and cancel listeners depend on it.
            this.BookingID = bundle.getString("BookingID", "0");
            this.StartAddress = bundle.getString("StartAddress", "0");
            this.PickupDate = bundle.getString("PickupDate", "0");
            this.StartDate = bundle.getString("StartDate", "0");
            this.EndAddress = bundle.getString("EndAddress", "0");
            this.EndDate = bundle.getString("EndDate", "0");
            this.Hours = bundle.getString("Hours", "0");
            this.Duration = bundle.getString("Duration", "0");
            this.Distance = bundle.getString("Distance", "0");
            this.Cost = bundle.getString("Cost", "0");
            this.Status = bundle.getString("Status", "0");
            this.DriverName = bundle.getString("DriverName", "0");
            this.DriverMobile = bundle.getString("DriverMobile", "0");
            this.DriverEmail = bundle.getString("DriverEmail", "0");
            this.DriverAvatar = bundle.getString("DriverAvatar", "0");
            this.ChatCount = bundle.getString("ChatCount", "0");

            this.PaymentBreakdown = bundle.getString("PaymentBreakdown", "0");
            this.CancellationReason = bundle.getString("CancellationReason", "0");

            // Logs the raw breakdown text at the highest log level before it is parsed.
            Log.wtf("PaymentBreakdown", this.PaymentBreakdown);

            // The reason area is made visible for any value other than "0", even when the code is
            // not one of the six mapped below.
            if(!this.CancellationReason.equals("0")) {
                LinearLayout booking_cancellation_reason_area = view.findViewById(R.id.booking_cancellation_reason_area);
                booking_cancellation_reason_area.setVisibility(View.VISIBLE);

                // Fallback text; for example a code of "7" leaves the reason shown as "-".
                String cancellationReason = "-";
                if(this.CancellationReason.equals("1")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_automatic);
                } else if(this.CancellationReason.equals("2")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_by_driver);
                } else if(this.CancellationReason.equals("3")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_by_customer_before_acceptance);
                } else if(this.CancellationReason.equals("4")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_by_customer_24h_before_booking);
                } else if(this.CancellationReason.equals("5")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_by_customer_12h_before_booking);
                } else if(this.CancellationReason.equals("6")) {
                    cancellationReason = view.getContext().getResources().getString(R.string.cancellation_by_customer_less_than_12_before_booking);
                }

                TextView booking_cancellation_reason = view.findViewById(R.id.booking_cancellation_reason);
                booking_cancellation_reason.setText(cancellationReason);
            }

            // Runs when the argument is present and is neither "0" nor the literal text "null".
            // All four keys below must exist, because getString throws on a missing key. A parse
            // or key error is caught, so the screen still loads and the labels keep their layout
            // text.
            if (this.PaymentBreakdown != null && !this.PaymentBreakdown.isEmpty() && !this.PaymentBreakdown.equals("null") && !this.PaymentBreakdown.equals("0")) {
                // The area is made visible before parsing, so a failed parse still shows it, with
                // the labels holding their layout text.
                LinearLayout payment_breakdown_area = view.findViewById(R.id.payment_breakdown_area);
                payment_breakdown_area.setVisibility(View.VISIBLE);

                try {
                    // JSONObject.getString turns numbers into text, so {"driver_fee": 12.5} shows
                    // as "12.5 CHF", while a string value "12.50" shows unchanged.
                    JSONObject PaymentBreakdownObject = new JSONObject(this.PaymentBreakdown);

                    Log.wtf("PaymentBreakdownJSON", PaymentBreakdownObject.toString());

                    String driver_fee = PaymentBreakdownObject.getString("driver_fee");
                    String driver_vat = PaymentBreakdownObject.getString("driver_vat");
                    String app_fee = PaymentBreakdownObject.getString("app_fee");
                    String app_vat = PaymentBreakdownObject.getString("app_vat");

                    TextView booking_driver_fee = view.findViewById(R.id.booking_driver_fee);
                    booking_driver_fee.setText(driver_fee + " CHF");

                    TextView booking_driver_vat = view.findViewById(R.id.booking_driver_vat);
                    booking_driver_vat.setText(driver_vat + " CHF");

                    TextView booking_platform_fee = view.findViewById(R.id.booking_platform_fee);
                    booking_platform_fee.setText(app_fee + " CHF");

                    TextView booking_platform_vat = view.findViewById(R.id.booking_platform_vat);
                    booking_platform_vat.setText(app_vat + " CHF");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ImageView booking_avatar = view.findViewById(R.id.booking_avatar);
            // The same base URL is read again in the cancel listener to build the request URL.
            String APIUrl = SecurePreferences.getStringValue(view.getContext(), "api_url", "");

            // Picasso loads the image asynchronously; for an avatar value "a.png" the URL is the
            // base URL followed by "/img/avatars/a.png".
            Picasso.get().load(APIUrl + "/img/avatars/" + this.DriverAvatar).into(booking_avatar);

            TextView booking_pickup_date = view.findViewById(R.id.booking_pickup_date);
            booking_pickup_date.setText(this.PickupDate);

            TextView booking_driver = view.findViewById(R.id.booking_driver);
            booking_driver.setText(this.DriverName);

            TextView booking_pickup_address = view.findViewById(R.id.booking_pickup_address);
            booking_pickup_address.setText(this.StartAddress);

            TextView booking_end_address = view.findViewById(R.id.booking_end_address);
            booking_end_address.setText(this.EndAddress);

            TextView booking_hours = view.findViewById(R.id.booking_hours);
            booking_hours.setText(this.Hours);

            // parseFloat throws NumberFormatException on non-numeric text, and no handler in this
            // method catches it. The default "0" parses to 0.0.
            Float myFloatDistance = Float.parseFloat(this.Distance);
            // A distance of zero or less keeps the layout's own distance text. For example "12.5"
            // is shown as "12.5 Km".
            if(myFloatDistance > 0) {
                TextView booking_distance = view.findViewById(R.id.booking_distance);
                booking_distance.setText(myFloatDistance + " Km");
            }

            // Cost is stored in cents
            Float myFloatCost = Float.parseFloat(this.Cost) / 100;
            // Example: Cost "1250" gives 12.5 and then "12.50". String.format uses the default
            // locale, so some locales show "12,50".
            String myFloatFormatCost = String.format("%.2f", myFloatCost);
            // A zero cost keeps the layout's cost text. The formatted string is built before this
            // check, even though it is used only inside it.
            if(myFloatCost > 0) {
                TextView booking_cost = view.findViewById(R.id.booking_cost);
                booking_cost.setText(myFloatFormatCost + " CHF");
            }

            // Codes without a mapping, such as "6" or the default "0", show "-".
            String status = "-";
            if(this.Status.equals("1")) {
                status = view.getContext().getResources().getString(R.string.status_initialized);
            } else if(this.Status.equals("2")) {
                status = view.getContext().getResources().getString(R.string.status_accepted);
            } else if(this.Status.equals("3")) {
                status = view.getContext().getResources().getString(R.string.status_arrived);
            } else if(this.Status.equals("4")) {
                status = view.getContext().getResources().getString(R.string.status_cancelled);
            } else if(this.Status.equals("5")) {
                status = view.getContext().getResources().getString(R.string.status_start_trip);
            } else if(this.Status.equals("7")) {
                status = view.getContext().getResources().getString(R.string.status_end_trip);
            }

            TextView booking_status = view.findViewById(R.id.booking_status);
            booking_status.setText(status);

            // Only initialized (1) and accepted (2) bookings can be cancelled. For every other
            // status the button keeps the visibility it was inflated with.
            if(this.Status.equals("1") || this.Status.equals("2")) {
                Button cancel_button = view.findViewById(R.id.cancel_button);
                cancel_button.setVisibility(View.VISIBLE);
            }

            // Chat is offered while the booking is active: initialized, accepted, arrived or trip
            // started. Cancelled (4) and ended (7) bookings do not make the icon visible here.
            if(this.Status.equals("1") || this.Status.equals("2") || this.Status.equals("3") || this.Status.equals("5")) {
                final ImageView booking_chat = view.findViewById(R.id.booking_chat);
                booking_chat.setVisibility(View.VISIBLE);

                // parseInt throws on non-numeric text; the default "0" skips the shake.
                if(Integer.parseInt(this.ChatCount) > 0) {
                    // Shake the chat icon to signal unread messages
                    ObjectAnimator
                            .ofFloat(booking_chat, "translationX",
                                    0f, 21f, -21f, 18f, -18f, 15f, -15f, 15f, -15f, 10f, -10f, 8f, -8f, 4f, -4f, 2f, -2f, 0f
                            )
                            .setDuration(2000)
                            .start();

                    // Runs on the main thread 2500 ms after the shake starts, which is 500 ms
                    // after the 2000 ms animation ends. At that point it swaps in the orange icon
                    // to mark the unread messages.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            booking_chat.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.chat_icon_orange));
                        }
                    }, 2500);
                }
            }
        }

        // Works whether or not the fragment received arguments. hideMenuItems is called before the
        // list replaces this screen.
        Button btnGoBack = view.findViewById(R.id.btn_go_back);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuItems();

                // The transaction is not added to the back stack, so pressing Back afterwards does
                // not return to this booking.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                BookingsActivity bookingsActivity = new BookingsActivity();
                fragmentTransaction.replace(R.id.content_fragment, bookingsActivity);
                fragmentTransaction.commit();
            }
        });

        // The listener is attached even when the icon was not made visible, because a view that is
        // not visible gets no clicks.
        ImageView booking_chat = view.findViewById(R.id.booking_chat);
        booking_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View option) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // The chat screen receives only the booking id; the other fields are not passed
                // on.
                ChatActivity chatActivity = new ChatActivity();
                Bundle bundle = new Bundle();
                bundle.putString("BookingID", BookingID);
                chatActivity.setArguments(bundle);

                fragmentTransaction.replace(R.id.content_fragment, chatActivity);
                fragmentTransaction.commit();
            }
        });

        // The request is sent only if the button is visible, which the status check above limits
        // to statuses 1 and 2.
        Button cancel_button = view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final ProgressDialog progressDialog;
                // Shown before the request is queued; both the response listener and the error
                // listener dismiss it first.
                progressDialog = ProgressDialog.show(v.getContext(), v.getResources().getString(R.string.code_loading), v.getResources().getString(R.string.code_please_wait));

                String APIUrl = SecurePreferences.getStringValue(v.getContext(), "api_url", "");
                // For BookingID "42" the path ends in "/api/booking/user/cancel/42".
                String URL = APIUrl + "/api/booking/user/cancel/" + BookingID;

                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(v.getContext());

                // An empty string is used when no UserID is stored. The event is logged before the
                // request is sent, so it is recorded whatever the server answers.
                String user_id = shared.getString("UserID", "");
                Bundle bundleAnalytics = new Bundle();
                bundleAnalytics.putString("user_id", user_id);
                bundleAnalytics.putString("booking_id", BookingID);
                mFirebaseAnalytics.logEvent("booking_cancelled", bundleAnalytics);

                // A final alias of the clicked view, so the listeners and getHeaders below can
                // reach a context and resources.
                final View view = v;

                // A GET with a null body; Volley delivers the parsed JSON object to onResponse on
                // the main thread.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (com.android.volley.Request.Method.GET, URL, null, new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                progressDialog.dismiss();

                                try {
                                    // A missing "count" key throws JSONException and leads to the
                                    // catch branch below. A value of "0" means nothing was
                                    // cancelled, and any other value counts as success.
                                    String CountBookings = response.getString("count");

                                    if(!CountBookings.equals("0")) {
                                        // Built from the clicked view's context, so it is tied to
                                        // the hosting activity.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();

                                        alertDialog.setTitle(view.getResources().getString(R.string.cancel_booking_success));
                                        alertDialog.setMessage(view.getResources().getString(R.string.cancel_booking_success_text));
                                        alertDialog.setIcon(R.drawable.bookings);
                                        alertDialog.show();

                                        // After 4 seconds the dialog closes and the bookings list
                                        // replaces this screen, unless the customer has left it
                                        // (state loss is allowed, so a backgrounded app still
                                        // shows the list). The failure branch below does the
                                        // same, so both outcomes leave the screen.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                                // A screen already left keeps the one shown now.
                                                if (!isAdded()) {
                                                    return;
                                                }

                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                BookingsActivity bookingsActivity = new BookingsActivity();
                                                fragmentTransaction.replace(R.id.content_fragment, bookingsActivity);
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                        }, 4000);
                                    } else {
                                        // The failure case also leaves for the bookings list after
                                        // 4 seconds, so the customer sees the booking's current
                                        // state there.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();

                                        alertDialog.setTitle(view.getResources().getString(R.string.cancel_booking_failure));
                                        alertDialog.setMessage(view.getResources().getString(R.string.cancel_booking_failure_text));
                                        alertDialog.setIcon(R.drawable.bookings);
                                        alertDialog.show();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                                // A screen already left keeps the one shown now.
                                                if (!isAdded()) {
                                                    return;
                                                }

                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                BookingsActivity bookingsActivity = new BookingsActivity();
                                                fragmentTransaction.replace(R.id.content_fragment, bookingsActivity);
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                        }, 4000);
                                    }
                                } catch(JSONException e) {
                                    // A malformed response is the only failure that keeps the
                                    // customer on this screen; the dialog closes after 2 seconds.
                                    final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();

                                    alertDialog.setTitle(view.getResources().getString(R.string.cancel_booking_failure));
                                    alertDialog.setMessage(view.getResources().getString(R.string.code_insert_correct_info));
                                    alertDialog.setIcon(R.drawable.bookings);
                                    alertDialog.show();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialog.dismiss();
                                        }
                                    }, 2000);

                                    e.printStackTrace();
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Network or HTTP errors also keep this screen. The dialog closes
                                // after 3 seconds, and the cancel button stays available for
                                // another try.
                                progressDialog.dismiss();

                                final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();

                                alertDialog.setTitle(view.getResources().getString(R.string.cancel_booking_failure));
                                alertDialog.setMessage(view.getResources().getString(R.string.code_error_network));
                                alertDialog.setIcon(R.drawable.bookings);
                                alertDialog.show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                }, 3000);

                                error.printStackTrace();
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError
                    {
                        // Built again for each request, so changes to the stored credentials apply
                        // to the next cancel.
                        Map<String, String> headers = new HashMap<String, String>();
                        String credentials = null;

                        String username = SecurePreferences.getStringValue(view.getContext(), "api_username", "");
                        String password = SecurePreferences.getStringValue(view.getContext(), "api_password", "");

                        // Example: username "u" and password "p" give "u:p", which is then Base64
                        // encoded into the Basic header.
                        credentials = username + ":" + password;

                        String auth = "Basic "
                                + Base64.encodeToString(credentials.getBytes(),
                                Base64.NO_WRAP);
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", auth);

                        return headers;
                    }
                };

                // 20000 ms timeout and 0 retries, so the cancel request is sent once and a timeout
                // goes to onErrorResponse.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The queue comes from ApiHelper for this context rather than being created here.
                RequestQueue requestQueue = ApiHelper.getRequestQueue(v.getContext());
                requestQueue.add(jsObjRequest);
            }
        });

        return view;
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

    /**
     * Overrides the MyFragment method. It returns true only when an active network exists and
     * reports itself connected; getActiveNetworkInfo returns null when there is no default
     * network.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
