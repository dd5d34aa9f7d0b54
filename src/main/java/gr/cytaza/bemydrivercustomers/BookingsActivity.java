/*
 * Lists the signed-in customer's bookings fetched from the API. onCreateView warns when there is
 * no network, then getBookings POSTs the customer id with Basic authentication on the shared
 * Volley queue. A successful answer with a non-zero count is written to the default
 * SharedPreferences under BookingsTable. showBookings then reads it back, turns each entry into a
 * Bookings object, binds them to the list through BookingsAdapter and removes the key again. The
 * preference key is the hand-off between the response callback and showBookings, so the store must
 * come before the read.
 */
package gr.cytaza.bemydrivercustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookingsActivity extends MyFragment {
    /**
     * showBookings appends to this list and hands the same list to the adapter; nothing here
     * clears it.
     */
    List<Bookings> bookings = new ArrayList<Bookings>();
    JSONObject bookings_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_bookings, container, false);

        // This is only a warning: getBookings below still runs, so with no network the request
        // fails and the error dialog may follow this one. Pressing OK replaces this screen with
        // the search screen.
        if (!isNetworkAvailable()) { //If there is no internet connection
            //Popup alert warning
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    hideMenuItems();
                    //Go back to Search
                    FragmentManager frag_manager = getFragmentManager();
                    FragmentTransaction frag_transaction = frag_manager.beginTransaction();
                    frag_transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    SearchActivity search_fragment = new SearchActivity();
                    frag_transaction.replace(R.id.content_fragment, search_fragment);
                    frag_transaction.commit();
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_calls));
            alert.setIcon(R.drawable.nowifi);
            alert.show();
        }


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext()); //Load preferences from file
        // A customer with no stored UserID is sent as "0".
        String customer_id = preferences.getString("UserID", "0");

        getBookings(rootView, customer_id);
        return rootView;
    }

    public void getBookings(final View view, String customer_id) {
        // Shown at once and dismissed in both the success and the error listener, so every
        // finished request removes it.
        final ProgressDialog progress_bar = ProgressDialog.show(getContext(),  getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url","")+"/api/booking";

        JSONObject post_data = new JSONObject();
        try {
            post_data.put("customer_id", customer_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest mJsObjRequest = new JsonObjectRequest(Request.Method.POST, url, post_data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress_bar.dismiss();

                        try {
                            //Handle response only if it's not empty
                            if (!response.getString("count").equals("0")) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("BookingsTable", response.toString());
                                // apply updates the in-memory preferences at once, so showBookings
                                // just below reads this value even before it reaches disk.
                                editor.apply();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Display bookings
                        showBookings(view);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress_bar.dismiss();
                error.printStackTrace();
                // Without an answer the list stays empty, so the customer is told why.
                if (isAdded()) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle(getResources().getString(R.string.code_connection_error));
                    alert.setMessage(getResources().getString(R.string.code_error_network));
                    alert.setIcon(R.drawable.nowifi);
                    alert.show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();  //Setup headers and authentication details
                String cred_user = SecurePreferences.getStringValue(getContext(), "api_username","");
                String cred_pass = SecurePreferences.getStringValue(getContext(), "api_password","");
                // Credentials are joined as user:pass and Base64 encoded; NO_WRAP keeps a trailing
                // newline out of the header value.
                String auth = "Basic " + Base64.encodeToString(( cred_user + ":" + cred_pass).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        //Set timeout to 20 seconds with no retries.
        mJsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue from ApiHelper runs the request off the main thread and calls both
        // listeners back on it.
        ApiHelper.getRequestQueue(getContext()).add(mJsObjRequest);

    }

    /**
     * Reads only what getBookings stored. Called with nothing stored, it shows nothing and still
     * clears the key.
     */
    public void showBookings(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext()); //Load preferences from file
        String bookings_table = preferences.getString("BookingsTable", "0");

        //Get all bookings from API response (JSON array)
        try {
            bookings_json = new JSONObject(bookings_table);

            // The loop is bounded by the response's count field, not the array length. If count is
            // larger, getJSONObject throws, the outer catch skips the adapter, and the bookings
            // already parsed stay in the field list.
            for (int i=0; i<Integer.parseInt(bookings_json.getString("count")); i++) {
                // Every field is read with getString, so a JSON null arrives as the text "null"
                // and a missing key throws for the whole list.
                String id = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("id");
                String customer_id = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("customer_id");
                String driver_id = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("driver_id");
                String region_id = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("region_id");
                String start_address = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("start_address");
                String end_address = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("end_address");
                String start_lat = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("start_lat");
                String start_lng = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("start_lng");
                String pickup_date = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("pickup_date");
                String start_date = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("start_date");
                String end_date = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("end_date");
                String hours = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("hours");
                String duration = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("duration");
                String distance = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("distance");
                String cost = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("cost");
                String status = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("status");
                String payment_breakdown = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("payment_breakdown");
                String cancellation_reason = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("cancellation_reason");

                // Defaults for a booking with no assigned driver. The inner try leaves "-" in each
                // field not yet read, so a missing driver_data array keeps all four defaults,
                // while a missing mobile keeps the name already built.
                String driver_name = "-";
                String driver_mobile = "-";
                String driver_email = "-";
                String driver_avatar = "-";
                try {
                    driver_name = bookings_json.getJSONArray("bookings").getJSONObject(i).getJSONArray("driver_data").getJSONObject(0).getString("first_name")+" "+bookings_json.getJSONArray("bookings").getJSONObject(i).getJSONArray("driver_data").getJSONObject(0).getString("last_name");
                    driver_mobile = bookings_json.getJSONArray("bookings").getJSONObject(i).getJSONArray("driver_data").getJSONObject(0).getString("mobile");
                    driver_email = bookings_json.getJSONArray("bookings").getJSONObject(i).getJSONArray("driver_data").getJSONObject(0).getString("email");
                    driver_avatar = bookings_json.getJSONArray("bookings").getJSONObject(i).getJSONArray("driver_data").getJSONObject(0).getString("avatar");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                String chat_customer_count = bookings_json.getJSONArray("bookings").getJSONObject(i).getString("chat_customer_count");


                // Argument order must match the Bookings constructor, where payment_breakdown
                // comes just before cancellation_reason at the end.
                Bookings bookings_data = new Bookings(id, customer_id, driver_id, region_id, start_address, end_address, start_lat, start_lng, pickup_date, start_date, end_date, hours, duration, distance, cost, status, driver_name, driver_mobile, driver_email, driver_avatar, chat_customer_count, payment_breakdown, cancellation_reason);
                bookings.add(bookings_data);
            }

            ListView list = (ListView) view.findViewById(R.id.bookings_list);
            // The adapter is set only after every entry has parsed, so one bad entry means no list
            // is shown at all.
            BookingsAdapter adapter = new BookingsAdapter(bookings, BookingsActivity.this);
            list.setAdapter(adapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //Remove bookings preferences from file
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("BookingsTable");
        editor.commit();
    }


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
     * getActiveNetworkInfo is null when there is no default network, and isConnected must be true,
     * so a network that is still connecting counts as unavailable.
     */
    @Override
    public boolean isNetworkAvailable() { //Returns TRUE if there is any kind of working network connection
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }


}
