/*
 * Lets a customer pick a region, a pickup address, an optional separate dropoff address, a date, a
 * start time and a duration, then asks the server's /api/search endpoint for matching drivers and
 * lists them. The region spinner is filled from an asynchronous POST, while the time and duration
 * spinners are built locally; their listeners store the chosen values in the selected_* fields
 * that the search button later reads. A successful search writes the booking parameters under
 * summary_booking_* keys in the default shared preferences, and clearSummary wipes those keys each
 * time the view is created. Both requests send HTTP Basic credentials read from SecurePreferences.
 * onActivityResult either swaps in the booking confirmation fragment or reloads a fresh search
 * screen.
 */
package gr.cytaza.bemydrivercustomers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.adorsys.android.securestoragelibrary.SecurePreferences;
import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyFragment and overrides its isNetworkAvailable; form state lives in fields because the
 * anonymous listeners and Volley callbacks created in onCreateView read and write it later.
 */
public class SearchActivity extends MyFragment{

    /**
     * Root of the inflated layout; the search button handler and several callbacks look up child
     * views through it.
     */
    View view;
    ImageView toggle_icon, city_logo;
    /**
     * Each row holds two strings: for regions the server id and the name, for pickup times the
     * slot index and an "HH:mm" label, and for durations the hour count and a display label.
     */
    String [][] regions_array, pickuptimes_array, duration_array;
    /**
     * Row counts of the three arrays; the spinner builders loop up to them, so each must be set
     * together with its array. drivers_count is the number of drivers in the last result.
     */
    Integer regions_count, pickuptimes_count, duration_count, drivers_count;
    /**
     * Set only by the spinner selection listeners: selected_region holds a region id,
     * selected_pickuptime a slot index into pickuptimes_array, and selected_duration an hour
     * count. They stay null until a listener fires.
     */
    Integer selected_region, selected_pickuptime, selected_duration;
    String selected_region_label;
    /**
     * Place names from the autocomplete fragments; the empty start value makes the search button
     * refuse to search until a pickup place is chosen.
     */
    String pickup_address = "";
    String dropoff_address = "";
    TextView dropoff_autocomplete_fragment_label;
    String duration_day = "0";
    String duration_night = "0";
    /**
     * 1 while the dropoff address field is shown and 0 otherwise; it is sent as dif_end_address
     * and decides whether dropoff_address is checked and sent.
     */
    int different_address = 0;
    /**
     * "1" while the search form is visible and "0" while it is hidden; the toggle icon flips it.
     */
    String show_form = "1";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Reused across searches; showDrivers clears it before adding the new result.
     */
    List<Drivers> drivers_list = new ArrayList<>();

    /**
     * Inflates the layout, clears old booking summary keys, starts the region request, builds the
     * time and duration spinners, and wires the Places fields, the switch, the date picker and the
     * search button. The returned root is kept in the view field so later callbacks can reach its
     * children.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_search, container, false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        /*
         * Label that is only visible together with the dropoff address field.
         * */
        dropoff_autocomplete_fragment_label = (TextView) view.findViewById(R.id.dropoff_autocomplete_fragment_label);

        // Shown when a search finds no drivers and hidden when drivers are listed.
        city_logo = view.findViewById(R.id.city_logo);

        /*
         * Get User Data
         */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        try{
            // Any exception from getUser is only printed, so a failure there does not stop the
            // rest of the screen from being built.
            getUser(getView(), preferences.getString("UserID", "0"));
        }catch (Exception e){
            e.printStackTrace();
        }

        /*
         * Call clearSummary() to remove booking data from shared preferences, as a precautionary step
         */
        clearSummary();

        // Shows the closed-services notice at most once; see ClosedServicesAlert.
        ClosedServicesAlert(view);

        /*
         * Show/Hide panel opps
         * */
        toggle_icon = (ImageView) view.findViewById(R.id.toggle_icon);
        toggle_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looked up on each click through the view field instead of being cached.
                LinearLayout search_area = (LinearLayout) view.findViewById(R.id.search_area);
                // Both branches rotate the arrow as well; setFillAfter keeps it at the final
                // angle, so it points down while the form is hidden until the next click turns it
                // back.
                if(show_form.equals("1")){
                    show_form = "0";
                    search_area.setVisibility(View.GONE);
                    // Rotate arrow 180 degrees clockwise to point downwards
                    RotateAnimation rotate = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    // 800 ms linear spin around the icon's centre.
                    rotate.setDuration(800);
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setFillAfter(true);
                    toggle_icon.startAnimation(rotate);
                }else{
                    show_form = "1";
                    search_area.setVisibility(View.VISIBLE);
                    // Rotate arrow 180 degrees anti-clockwise to point upwards
                    RotateAnimation rotate = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(800);
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setFillAfter(true);
                    toggle_icon.startAnimation(rotate);
                }
            }
        });

        /*
         * GET DATA TO POPULATE THE SPINNERS
         */
        //1 Dropdown Menu with Regions of Operation
        getRegions(view);
        //2 Dropdown Menu with Pick up times
        getPickupTime(view);
        //3 Dropdown Menu with Appointment Duration
        getDuration(view);

        /*
         * This is essential for the call to Places Service.
         */
        if (!Places.isInitialized()) {
            // The Places client is set up once per process; later creations of this screen skip
            // this.
            Places.initialize(getContext(), "YOUR_PLACES_API_KEY");
        }

        /*
        * Pickup address
        * */
        AutocompleteSupportFragment pickup_auto_complete_fragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.pickup_autocomplete_fragment);
        // Predictions are limited to the country code CH, and only the place ID and name are
        // requested, so the listener uses only getName and getId from the returned Place.
        pickup_auto_complete_fragment.setCountry("CH");
        pickup_auto_complete_fragment.getView().setBackgroundColor(Color.WHITE);
        pickup_auto_complete_fragment.a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Specify the types of place data to return.
        pickup_auto_complete_fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));

        // Set up a PlaceSelectionListener to handle the response.
        pickup_auto_complete_fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(EventBus.TAG, "Place: " + place.getName() + ", " + place.getId());
                // Overwrites any earlier pickup choice with the newly selected place's name.
                pickup_address = place.getName();
            }

            @Override
            public void onError(Status status) {
                // Errors are only logged, leaving pickup_address unchanged.
                Log.i(EventBus.TAG, "An error occurred: " + status);
            }
        });


        /*
         * Dropoff address
         * */
        final AutocompleteSupportFragment dropoff_auto_complete_fragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.dropoff_autocomplete_fragment);
        // Starts hidden to match different_address starting at 0; the switch listener keeps the
        // field and its label in step with that flag.
        dropoff_auto_complete_fragment.getView().setVisibility(View.GONE); //to initially hide the view
        dropoff_autocomplete_fragment_label.setVisibility(View.GONE);  //to initially hide the label
        dropoff_auto_complete_fragment.setCountry("CH");
        dropoff_auto_complete_fragment.getView().setBackgroundColor(Color.WHITE);
        dropoff_auto_complete_fragment.a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Specify the types of place data to return.
        dropoff_auto_complete_fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));

        // Set up a PlaceSelectionListener to handle the response.
        dropoff_auto_complete_fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(EventBus.TAG, "Place: " + place.getName() + ", " + place.getId());
                // Kept even after the dropoff field is hidden again, but it is only validated and
                // sent while different_address is 1.
                dropoff_address = place.getName();
            }

            @Override
            public void onError(Status status) {
                Log.i(EventBus.TAG, "An error occurred: " + status);
            }
        });

        /*
         * Switch #1 -> SWITCH SAME ADDRESS, each change toggles the visibility of the dropoff address field.
         * */
        Switch switch_same_address = (Switch) view.findViewById(R.id.switch_same_address);
        switch_same_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The checked state in `on` is ignored; each change event flips different_address, so
            // the field's visibility follows the number of toggles, starting from hidden.
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                if(different_address == 0) {

                    different_address = 1;

                    // Change the dropoff_autocomplete_fragment Visibility to VISIBLE
                    dropoff_auto_complete_fragment.getView().setVisibility(View.VISIBLE);
                    dropoff_autocomplete_fragment_label.setVisibility(View.VISIBLE);

                } else {

                    different_address = 0;

                    // Change the dropoff_autocomplete_fragment Visibility to GONE
                    dropoff_auto_complete_fragment.getView().setVisibility(View.GONE);
                    dropoff_autocomplete_fragment_label.setVisibility(View.GONE);
                }
            }
        });

        final EditText pickup_date = (EditText) view.findViewById(R.id.pickup_date);

        // Default to tomorrow's date
        final Calendar calendar = Calendar.getInstance();
        // One day is added to today for the default pickup date; the same calendar later holds the
        // date chosen in the picker.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        try{

            // Shown as dd-MM-yyyy, the same pattern the picker listener writes and the text later
            // sent as pickup_date.
            String tomorrow_str = new SimpleDateFormat("dd-MM-yyyy").format(tomorrow);
            pickup_date.setText(tomorrow_str);

        } catch (Exception e){

            e.printStackTrace();
        }
        pickup_date.setShowSoftInputOnFocus(false); // To disable default keyboard of the device

        // Writes the picked date back into the shared calendar and the field, so reopening the
        // picker starts from that date.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so the value is stored
                // without adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                pickup_date.setText(sdf.format(calendar.getTime()));
            }
        };

        pickup_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picker on the date currently held in calendar: tomorrow at first, then
                // the last choice.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(getContext(), date, year, month, day);
                dialog.show();
            }
        });

        Button search_btn = view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final RelativeLayout loadingPanel = view.findViewById(R.id.loadingPanel);
                // Shown before validation; each path below must hide it again, either after 2.5 s
                // here or from the request callbacks.
                loadingPanel.setVisibility(View.VISIBLE);

                Log.wtf("REGION ID", String.valueOf(selected_region));
                Log.wtf("PICKUP ADDRESS", pickup_address);
                Log.wtf("DROPOFF ADDRESS", dropoff_address);
                Log.wtf("DIFFERENT ADDRESS", String.valueOf(different_address));
                Log.wtf("PICKUP DATE", String.valueOf(pickup_date.getText()));
                Log.wtf("PICKUP TIME", pickuptimes_array[selected_pickuptime][1]);
                Log.wtf("DURATION", String.valueOf(selected_duration));

                String pickup_date_str = String.valueOf(pickup_date.getText());
                // The slot index is turned into its label, for example index 36 gives "09:00", and
                // the label is sent as pickup_time. This needs the time spinner listener to have
                // set selected_pickuptime.
                String pickup_time_str = pickuptimes_array[selected_pickuptime][1];
                String region_id_str = String.valueOf(selected_region);
                String different_address_str = String.valueOf(different_address);
                // Region and duration are sent as their numeric ids in text form; for example, a
                // 3-hour choice sends "3".
                String duration_str = String.valueOf(selected_duration);

                // A pickup place is always required, and a dropoff place only while the
                // separate-address switch is on.
                if( isEmpty(pickup_address) || ( isEmpty(dropoff_address) && different_address == 1 ) ){

                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle( getResources().getString(R.string.search_failure) );
                    alertDialog.setMessage( getResources().getString(R.string.search_failure_text) );
                    alertDialog.setIcon(R.drawable.searchplace);

                    alertDialog.show();

                    final Handler handler  = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            loadingPanel.setVisibility(View.GONE);
                        }
                    };

                    // After 2500 ms the alert closes and the loading panel is hidden, since no
                    // request was sent that would hide it.
                    handler.postDelayed(runnable, 2500);


                } else {

                    // call api to get drivers (...if any)
                    getDrivers(view, region_id_str, pickup_address, dropoff_address, different_address_str, pickup_date_str, pickup_time_str, duration_str);

                }

            }
        });
        return view;
    }

    public void ClosedServicesAlert(View view){

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The notice is marked as seen before it is shown, so it appears once until this
        // preference is cleared. A first run reads "0", writes "1" and shows the dialog; later
        // runs skip it.
        if(preferences.getString("ClosedServicesAlert", "0").equals("0")){

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ClosedServicesAlert", "1");
            editor.apply();

            final AlertDialog alertDialog = new AlertDialog.Builder( view.getContext() ).create();
            alertDialog.setTitle( view.getResources().getString(R.string.ClosedServicesAlert) );
            alertDialog.setMessage( view.getResources().getString(R.string.ClosedServicesAlertMessage) );
            alertDialog.setIcon(R.drawable.logo);
            // A single button whose click does nothing beyond the default closing of the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, view.getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // pass, alertDialog just closes
                }
            });

            // Show Alert
            alertDialog.show();

        }

    }

    /**
     * Builds the search body from the form values passed in as strings and queues it on the shared
     * Volley queue. The answer arrives later on the listener, which either stores the booking
     * summary and lists drivers or shows the server's error. The parameters shadow the fields with
     * the same names.
     */
    public void getDrivers(View view, String region_id, String pickup_address, String dropoff_address, String different_address, String pickup_date, String pickup_time, String duration){

        // The base URL is read from SecurePreferences under api_url on each call.
        final String url                   =  SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/search";

        /*
         * Find what's the default language of this device
         */
        String preLang = Locale.getDefault().getLanguage();
        Log.wtf("LANGUAGE", preLang);

        JSONObject params                  = new JSONObject();

        try {
            params.put("region", region_id);
            params.put("pickup_date", pickup_date);
            params.put("pickup_time", pickup_time);
            params.put("start_address", pickup_address);
            // end_address is added only for a separate dropoff; dif_end_address is sent as the
            // number 1 or 0, while the other values are strings.
            if(different_address.equals("1")){
                params.put("end_address", dropoff_address);
                params.put("dif_end_address", 1);
            }else{
                params.put("dif_end_address", 0);
            }
            params.put("duration", duration);
            params.put("locale", preLang);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * Log the search to analytics
         */
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An empty string when no user id is stored.
        String user_id = sp.getString("UserID", "");

        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("search_params", params.toString());
        // The whole parameter object is logged as one JSON string under the driver_search event.
        mFirebaseAnalytics.logEvent("driver_search", bundle);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        Log.wtf("RESPONSE", object.toString());
                        // A search screen already left has nothing to show the answer on.
                        if (!isAdded()) {
                            return;
                        }
                        try {

                            // count is compared as text, so "0" means no drivers and any other
                            // value is treated as a hit. A missing count throws JSONException,
                            // which is caught below without touching the loading panel.
                            String drivers_count = object.getString("count");

                            if(!drivers_count.equals("0")) {

                                // Store the booking parameters in shared preferences for the following booking steps
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("summary_booking_region_id", region_id);
                                editor.putString("summary_booking_region_label", selected_region_label);
                                editor.putString("summary_booking_pickup_date", pickup_date);
                                editor.putString("summary_booking_pickup_time", pickup_time);
                                editor.putString("summary_booking_start_address", pickup_address);
                                editor.putString("summary_booking_end_address", dropoff_address);
                                editor.putString("summary_booking_dif_end_address", different_address);
                                editor.putString("summary_booking_duration", duration);
                                // The durations sit in a nested object; their own try lets the
                                // other keys still be saved when it is absent.
                                try {
                                    editor.putString("summary_booking_duration_day", object.getJSONObject("durations").getString("duration_day"));
                                    editor.putString("summary_booking_duration_night", object.getJSONObject("durations").getString("duration_night"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // apply writes to disk in the background, while the new values are
                                // visible at once to later reads in this process.
                                editor.apply();

                                city_logo.setVisibility(View.GONE);

                                // Drivers come as an object keyed by entry keys, not as an array;
                                // showDrivers walks those keys.
                                JSONObject drivers = object.getJSONObject("drivers");
                                showDrivers(view, drivers);

                            } else {

                                city_logo.setVisibility(View.VISIBLE);
                                if( object.has("errors") ){

                                    // An alert is shown only for pickup_date or end_address
                                    // errors; other error keys only reveal the logo and hide the
                                    // panel.
                                    if(object.getJSONObject("errors").has("pickup_date") || object.getJSONObject("errors").has("end_address")) {
                                        String pickup_date_error = "";
                                        if(object.getJSONObject("errors").has("pickup_date")){
                                            pickup_date_error = object.getJSONObject("errors").getString("pickup_date");
                                        }
                                        // The end address error takes precedence over the pickup date error
                                        String end_address_error = pickup_date_error;
                                        if(object.getJSONObject("errors").has("end_address")){
                                            end_address_error = object.getJSONObject("errors").getString("end_address");
                                        }

                                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle( getResources().getString(R.string.search_failure) );
                                        // Error values arrive as JSON array text; stripping the
                                        // bracket and quote pairs turns ["message"] into message.
                                        alertDialog.setMessage( end_address_error.replace("[\"", "").replace("\"]", "") );
                                        alertDialog.setIcon(R.drawable.searchplace);

                                        alertDialog.show();

                                        final Handler handler  = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        };

                                        // The error alert stays for 6000 ms, longer than the 2500
                                        // ms validation alert.
                                        handler.postDelayed(runnable, 6000);

                                    }
                                }

                                // Hidden here only on the no-driver path; on success showDrivers
                                // hides it.
                                final RelativeLayout loadingPanel = view.findViewById(R.id.loadingPanel);
                                loadingPanel.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // No answer: the loading panel goes and, while this screen shows, the
                        // customer is told why.
                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        if (isAdded()) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.search_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                            alertDialog.setIcon(R.drawable.searchplace);
                            alertDialog.show();
                        }
                    }}){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();

                // Adding Basic Auth headers
                final String webServiceUsername = SecurePreferences.getStringValue(getContext(), "api_username", "");
                final String webServicePassword = SecurePreferences.getStringValue(getContext(), "api_password", "");
                // "Basic " plus the Base64 of username:password, with NO_WRAP so no line break is
                // inserted; the header is rebuilt for each request.
                final String base64EncodedCredentials = "Basic " + Base64.encodeToString((webServiceUsername + ":" + webServicePassword).getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", base64EncodedCredentials);

                return params;
            }};
        // 20 s timeout and zero retries, so a slow search fails once instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());
        queue.add(request);
    }

    public void showDrivers(View view, JSONObject driversJSON){

        // performClick flips show_form, so the form is hidden only if it was visible when the
        // results arrived.
        toggle_icon.performClick(); // This actually hides area of the BOOK form once search returns drivers
        // The number of top-level keys, one per driver entry.
        drivers_count = driversJSON.length();
        try {
            String id, avatar, first_name, last_name, rating, price_per_hour, price_per_hour_night, description_en, description_fr;
            // Cleared first so drivers from an earlier search do not remain.
            drivers_list.clear();
            Iterator<String> iterator = driversJSON.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each driver entry must have all nine fields. A missing one throws, and the catch
                // below then skips setting the adapter and hiding the loading panel.
                id = driversJSON.getJSONObject(key).getString("id");
                avatar = driversJSON.getJSONObject(key).getString("avatar");
                first_name = driversJSON.getJSONObject(key).getString("first_name");
                last_name = driversJSON.getJSONObject(key).getString("last_name");
                rating = driversJSON.getJSONObject(key).getString("rating");
                price_per_hour = driversJSON.getJSONObject(key).getString("price_per_hour");
                price_per_hour_night = driversJSON.getJSONObject(key).getString("price_per_hour_night");
                description_en = driversJSON.getJSONObject(key).getString("description_en");
                description_fr = driversJSON.getJSONObject(key).getString("description_fr");

                Drivers driver = new Drivers(id, avatar, first_name, last_name, rating, price_per_hour, price_per_hour_night, description_en, description_fr);
                drivers_list.add(driver);
            }

            ListView drivers_listview = view.findViewById(R.id.drivers_list);
            // The adapter receives this fragment itself along with the list.
            DriversAdapter adapter = new DriversAdapter(drivers_list, SearchActivity.this);
            drivers_listview.setAdapter(adapter);
            final RelativeLayout loadingPanel = view.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a ListView's height to the sum of its rows' measured heights; it returns at once when
     * no adapter is set.
     */
    public static void updateListViewHeight(View view, ListView myListView) {

        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }

        ListView drivers_listview = view.findViewById(R.id.drivers_list);
        // Makes the drivers_list view under the given root visible, which need not be the same
        // view as myListView.
        drivers_listview.setVisibility(View.VISIBLE);

        //set listAdapter in loop for getting final size
        int totalHeight = 0;
        // Each row is created fresh from the adapter and measured with a zero MeasureSpec, which
        // means unspecified size. Then 10 px is added per row, so three rows of 120 px give 390.
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            Log.wtf("getMeasuredHeight", String.valueOf(listItem.getMeasuredHeight()));
            totalHeight += listItem.getMeasuredHeight() + 10;
        }

        // apply the total height to the listview
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // The height is in pixels and is set directly on the existing layout params.
        params.height = totalHeight;
        myListView.setLayoutParams(params);
    }

    /**
     * Posts with no body to the search endpoint and uses only the regions object of the answer to
     * fill the region spinner.
     */
    public void getRegions(View view){

        final String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/search";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            JSONObject regions = object.getJSONObject("regions");
                            // The array is sized from the key count, and i walks it in key
                            // iteration order; an entry without id or region throws and leaves the
                            // spinner unfilled.
                            regions_count = regions.length();
                            regions_array = new String[regions_count][2];
                            Iterator<String> iterator = regions.keys();
                            int i = 0;
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // The id must be numeric text, since populateRegionsSpinner parses
                                // it with Integer.valueOf.
                                regions_array[i][0] = regions.getJSONObject(key).getString("id");
                                regions_array[i][1] = regions.getJSONObject(key).getString("region");
                                i++;
                            }
                            // The spinner is filled before count is read, so a missing count does
                            // not keep the spinner empty.
                            populateRegionsSpinner(view);

                            String drivers_count = object.getString("count");
                            if(drivers_count.equals("0")) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }}){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();

                // Adding Basic Auth headers
                final String webServiceUsername = SecurePreferences.getStringValue(getContext(), "api_username", "");
                final String webServicePassword = SecurePreferences.getStringValue(getContext(), "api_password", "");
                final String base64EncodedCredentials = "Basic " + Base64.encodeToString((webServiceUsername + ":" + webServicePassword).getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", base64EncodedCredentials);

                return params;
            }};
        // Same 20 s, no-retry policy as the search. A failed region request is only printed, which
        // leaves the region spinner empty and selected_region null.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());
        queue.add(request);
    }

    /**
     * Copies regions_array into a map from id to name, so duplicate ids keep the last name. It
     * then lists one spinner item per entry, tagged with its id.
     */
    public void populateRegionsSpinner(View view){

        // Java Map to store the Regions of Operation
        Map<Integer, String> mRegions = new HashMap<Integer, String>() {{
            // Double-brace initialisation: this loop runs in the initialiser of an anonymous
            // HashMap subclass and reads the fields at the moment of construction.
            for(int i=0; i<regions_count; i++) {
                put(Integer.valueOf(regions_array[i][0]), regions_array[i][1]);
            }
        }};
        // Declare the spinner
        Spinner spinner = (Spinner) view.findViewById(R.id.regions_spinner);
        // Empty ArrayList
        List<StringWithTag> listRegionsTags = new ArrayList<StringWithTag>();
        // Iterate the Regions to populate the spinner items
        for (Map.Entry<Integer, String> entry : mRegions.entrySet()) {
            Integer RegionKey = entry.getKey();
            String RegionValue = entry.getValue();
            StringWithTag regionsTagPair = new StringWithTag(RegionValue, RegionKey);
            listRegionsTags.add(regionsTagPair);
        }
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(view.getContext(), android.R.layout.simple_spinner_item, listRegionsTags);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Selection stores the region's id and name, not the spinner position. A Spinner also
        // reports its first shown item to this listener, which gives selected_region its first
        // value.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                StringWithTag currentStringTagPair = (StringWithTag)adapterView.getItemAtPosition(position);
                Integer entryKey = (Integer) currentStringTagPair.tag;
                Log.wtf("REGION ID", String.valueOf(entryKey));
                Log.wtf("REGION LABEL", String.valueOf(mRegions.get(entryKey)));
                selected_region = entryKey;
                selected_region_label = mRegions.get(entryKey);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Function to clear all data related to the summary box
     * */
    public void clearSummary() {

        // All keys and values are stored in shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The summary keys are removed from shared preferences, this is a precautionary step
        SharedPreferences.Editor editor = preferences.edit();
        // Removes the seven driver keys and the ten booking keys; getDrivers writes the booking
        // keys again after a successful search.
        editor.remove("summary_driver_id");
        editor.remove("summary_driver_avatar");
        editor.remove("summary_driver_first_name");
        editor.remove("summary_driver_last_name");
        editor.remove("summary_driver_rating");
        editor.remove("summary_driver_price_per_hour");
        editor.remove("summary_driver_price_per_hour_night");
        editor.remove("summary_booking_region_id");
        editor.remove("summary_booking_region_label");
        editor.remove("summary_booking_pickup_date");
        editor.remove("summary_booking_pickup_time");
        editor.remove("summary_booking_start_address");
        editor.remove("summary_booking_end_address");
        editor.remove("summary_booking_dif_end_address");
        editor.remove("summary_booking_duration");
        editor.remove("summary_booking_duration_day");
        editor.remove("summary_booking_duration_night");
        // commit writes synchronously, so the keys are already gone when onCreateView continues.
        editor.commit();

    }

    /**
     * Builds 96 quarter-hour slots from 00:00 to 23:45 and preselects the first slot of the next
     * hour. The slot key equals the loop counter, so row t is labelled with t×15 minutes; for
     * example, t=38 gives "09:30".
     */
    public void getPickupTime(View view){

        pickuptimes_count = 96; // 24 Hours * 4, e.g. 9 AM (9:00), 9 AM (9:15), 9 AM (9:30), 9 AM (9:45), etc
        pickuptimes_array = new String[pickuptimes_count][2];
        int ix = 0;
        int target_ix = 0;
        // Only the current hour is taken from the clock; the calendar is then reset to midnight
        // and stepped by 15 minutes per row.
        Calendar c = new GregorianCalendar();
        int h = c.get(Calendar.HOUR_OF_DAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        for (Integer time = 0; time < pickuptimes_count; time++) {
            pickuptimes_array[time][0] = String.valueOf(ix);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            String formattedHour = hour<10?"0"+String.valueOf(hour):String.valueOf(hour);
            // Minutes are always 0, 15, 30 or 45, so only 0 needs padding.
            String formattedMinute = minute==0?"00":String.valueOf(minute);
            String timeField = formattedHour + ":" + formattedMinute;
            pickuptimes_array[time][1] = timeField;
            ix++;
            c.add(Calendar.MINUTE, 15);
            // Preselect the start of the next full hour
            if( hour==(h+1) && minute==0){
                target_ix = time;
            }
        }
        Log.wtf("pickuptimes_array", String.valueOf(pickuptimes_array));
        populatePickupTimeSpinner(view, target_ix);
    }

    /**
     * Uses the same map-and-tag scheme as the region spinner, with slot indexes as keys. The
     * listener stores the index, which the search button uses to look up the label.
     */
    public void populatePickupTimeSpinner(View view, int target_ix){

        // Java Map to store the Operating Hours
        Map<Integer, String> mPickupTimes = new HashMap<Integer, String>() {{
            for(int i=0; i<pickuptimes_count; i++) {
                put(Integer.valueOf(pickuptimes_array[i][0]), pickuptimes_array[i][1]);
            }
        }};
        // Declare the spinner
        Spinner spinner = (Spinner) view.findViewById(R.id.pickuptimes_spinner);
        // Empty ArrayList
        List<StringWithTag> listPickupTimesTags = new ArrayList<StringWithTag>();
        // Iterate the Operating Hours to populate the spinner items
        for (Map.Entry<Integer, String> entry : mPickupTimes.entrySet()) {
            Integer PickupTimeKey = entry.getKey();
            String PickupTimeValue = entry.getValue();
            StringWithTag pickupTimesTagPair = new StringWithTag(PickupTimeValue, PickupTimeKey);
            listPickupTimesTags.add(pickupTimesTagPair);
        }
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(view.getContext(), android.R.layout.simple_spinner_item, listPickupTimesTags);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                StringWithTag currentStringTagPair = (StringWithTag)adapterView.getItemAtPosition(position);
                Integer entryKey = (Integer) currentStringTagPair.tag;
                Log.wtf("PICKUP TIME ID", String.valueOf(entryKey));
                Log.wtf("PICKUP TIME LABEL", String.valueOf(mPickupTimes.get(entryKey)));
                selected_pickuptime = entryKey;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // setSelection takes an adapter position; target_ix is the slot index found in
        // getPickupTime.
        spinner.setSelection(target_ix);
    }

    public void getDuration(View view){

        // Maximum Duration Operations Time:
        duration_count = 12; // 12 Hours => [1 hour, 2 hours, 3 hours, 4 hours, .... 12 hours]
        // Rows hold the keys "1" to "12" and labels such as "1 hour" from the singular resource or
        // "3 hours" from the plural one.
        duration_array = new String[duration_count][2];
        for (int time = 0; time < duration_count; time++) {
            duration_array[time][0] = String.valueOf(time+1);
            // Only the first row, one hour, uses the singular resource.
            if(time == 0){
                duration_array[time][1] = String.valueOf(time+1)+" "+view.getResources().getString(R.string.hour);
            } else {
                duration_array[time][1] = String.valueOf(time+1)+" "+view.getResources().getString(R.string.hours);

            }

        }
        populateDurationSpinner(view);
    }

    /**
     * Uses the same map-and-tag scheme as the other spinners; the key is the hour count, which the
     * search sends as duration.
     */
    public void populateDurationSpinner(View view){

        // Java Map to store the Durations
        Map<Integer, String> mDuration = new HashMap<Integer, String>() {{
            for(int i=0; i<duration_count; i++) {
                put(Integer.valueOf(duration_array[i][0]), duration_array[i][1]);
            }
        }};
        // Declare the spinner
        Spinner spinner = (Spinner) view.findViewById(R.id.duration_spinner);
        // Empty ArrayList
        List<StringWithTag> listDurationHoursTags = new ArrayList<StringWithTag>();
        // Iterate the Durations to populate the spinner items
        for (Map.Entry<Integer, String> entry : mDuration.entrySet()) {
            Integer DurationHourKey = entry.getKey();
            String DurationHourValue = entry.getValue();
            StringWithTag durationHoursTagPair = new StringWithTag(DurationHourValue, DurationHourKey);
            listDurationHoursTags.add(durationHoursTagPair);
        }
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(view.getContext(), android.R.layout.simple_spinner_item, listDurationHoursTags);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                StringWithTag currentStringTagPair = (StringWithTag)adapterView.getItemAtPosition(position);
                Integer entryKey = (Integer) currentStringTagPair.tag;
                Log.wtf("DURATION ID", String.valueOf(entryKey));
                Log.wtf("DURATION LABEL", String.valueOf(mDuration.get(entryKey)));
                // Stores the hour count, not the spinner position.
                selected_duration = entryKey;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.wtf("SearchActivity", "onActivityResult");
        // Only results for request codes 11111 and 22222 with RESULT_OK are handled; all others
        // are ignored.
        if (requestCode == 11111 || requestCode == 22222) {
            if (resultCode == Activity.RESULT_OK) {

                // "1" leads to the confirmation fragment. Any other value replaces this screen
                // with a new SearchActivity, whose onCreateView clears the summary keys again.
                if(data.getStringExtra("booking_created").equals("1")){

                    FragmentTransaction booking_created_fragment = getFragmentManager().beginTransaction();
                    booking_created_fragment.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // The transaction replaces content_fragment and is not added to the back
                    // stack.
                    booking_created_fragment.replace(R.id.content_fragment,  new BookingCreatedActivity());
                    booking_created_fragment.commit();

                } else {


                    // Re-Load this same page
                    FragmentTransaction search_fragment = getFragmentManager().beginTransaction();
                    search_fragment.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    search_fragment.replace(R.id.content_fragment,  new SearchActivity());
                    search_fragment.commit();

                }

            }
        }
    }

    /**
     * This and the next three lifecycle overrides only forward to the superclass.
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

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
