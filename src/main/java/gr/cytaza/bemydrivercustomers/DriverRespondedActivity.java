/*
 * Shows the customer which driver accepted a call and lets the customer cancel it. onCreateView
 * copies the call id, driver id, name and estimated wait from the fragment arguments into fields,
 * fills the screen and wires the cancel button to cancelCall with the stored call id. cancelCall
 * checks connectivity through isNetworkAvailable, then posts a status change to the server with
 * Basic auth headers. A reply with a nonzero count clears the stored call state in the default
 * shared preferences and swaps this screen for the map, while a failed request shows an error
 * dialog.
 */
package gr.cytaza.bemydrivercustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRespondedActivity extends MyFragment {

    /**
     * These are filled from the arguments in onCreateView, and the cancel button reads
     * CustomerCallID later, so it stays null when no arguments were given.
     */
    String CustomerCallID;
    String DriverID;
    String DriverName;
    String EstimatedWait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_driver_responded, container, false);

        TextView driver_name = (TextView) view.findViewById(R.id.driver_name);
        TextView estimated_wait = (TextView) view.findViewById(R.id.estimated_wait);
        ImageView avatar = (ImageView) view.findViewById(R.id.driver_avatar);

        // The bundled avatar is set first so the view has an image before DownloadImageTask is
        // started below.
        avatar.setImageResource(R.drawable.avatar);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.wtf("MY LOG", "Bundle Not null");
            // Each missing key falls back to "0"; EstimatedWait must hold a whole number of
            // minutes because it is parsed as an int below.
            CustomerCallID = bundle.getString("CustomerCallID", "0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            EstimatedWait = bundle.getString("EstimatedWait", "0");
            driver_name.setText(DriverName);
            // Singular or plural units are chosen here: "5" fills the format with 5 and the
            // minutes string, "1" uses the minute string, and "0" (the default) or any negative
            // value shows the under-a-minute text instead.
            if (Integer.parseInt(EstimatedWait) > 1) {
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minutes)));
            } else if (Integer.parseInt(EstimatedWait) == 1) {
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minute)));
            } else {
                estimated_wait.setText(getResources().getString(R.string.code_estimated_wait_under_minute));
            }

            // The avatar address is the configured api_url plus /img/avatars/user_<DriverID>.png,
            // so DriverID 42 gives .../img/avatars/user_42.png.
            String DriverImage = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/img/avatars/user_" + DriverID + ".png";
            new DownloadImageTask(avatar).execute(DriverImage);
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCall(CustomerCallID);
            }
        });

        return view;
    }

    /**
     * Asks the server to cancel the call. It does nothing while offline. On success it clears the
     * stored call state and returns to the map; when the server can't be reached it says so.
     */
    public void cancelCall(final String CustomerCallID) {

        if (isNetworkAvailable() == true) {

            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            // The call id goes into the path, while the new status travels in the JSON body built
            // below.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject params = new JSONObject();

            // Status 4 marks the call as canceled
            try {
                params.put("status", "4");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            try {
                                // Any count other than "0" is taken as a successful cancel. A
                                // reply without a count key throws JSONException, which is only
                                // logged, so the screen stays as it is.
                                String status_result = response.getString("count");
                                if (!status_result.equals("0")) {
                                    // The stored call id and response value are reset to "0"
                                    // before leaving, so the map starts without an active call.
                                    // The dialog's context stays valid after this screen is left.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(progress.getContext()).edit();
                                    // If successfully canceled then reset the Value to 0
                                    editor.putString("CustomerCallID", "0");
                                    // Change the LifeRequest Value
                                    editor.putString("response_value", "0");
                                    editor.apply();
                                    // A screen already left keeps the one shown now.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Reinitialize the Map
                                    hideMenuItems();
                                    // Animations are given in enter, exit, popEnter, popExit
                                    // order. Allowing state loss lets a backgrounded app still
                                    // show the map when it comes back.
                                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new MapActivity());
                                    ft.commitAllowingStateLoss();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    error.printStackTrace();
                    // The call stays active, so the customer is told that cancelling failed.
                    if (isAdded()) {
                        // getActivity and getResources need an attached fragment, which the
                        // isAdded check guarantees here.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                        alertDialog.show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    final Map<String, String> params = new HashMap<>();

                    // HTTP Basic Auth
                    String username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    // NO_WRAP keeps the encoded credentials on one line, because a header value
                    // cannot contain a line break.
                    final String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", basicAuth);

                    return params;
                }
            };

            // 20-second timeout, zero retries so the cancel is sent only once, and the default
            // backoff multiplier.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
            requestQueue.add(jsonRequest);

        }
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

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
