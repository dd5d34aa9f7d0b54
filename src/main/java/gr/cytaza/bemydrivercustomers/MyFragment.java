package gr.cytaza.bemydrivercustomers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens shown in MainActivity's content_fragment: network check, the menu panel
 * (customer's name, unread newsletter count) and the API calls of the screens added to the app.
 */
public class MyFragment extends Fragment {

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void hideMenuItems() {
        getActivity().findViewById(R.id.menu_panel).setVisibility(View.GONE);
    }

    /**
     * Counts the article ids that NewsletterActivity saved under articles_ids and that are not in
     * articles_ids_viewed, and shows the count on the menu's Newsletter button.
     */
    public void checkUnread() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int unread = 0;
        try {
            JSONArray articles_ids = new JSONArray(preferences.getString("articles_ids", "[]"));
            JSONArray articles_ids_viewed = new JSONArray(preferences.getString("articles_ids_viewed", "[]"));
            List<String> viewed = new ArrayList<String>();
            for (int j = 0; j < articles_ids_viewed.length(); j++) {
                viewed.add(articles_ids_viewed.getString(j));
            }
            for (int i = 0; i < articles_ids.length(); i++) {
                if (!viewed.contains(articles_ids.getString(i))) {
                    unread++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button newsletter = (Button) getActivity().findViewById(R.id.menu_newsletter);
        newsletter.setText(getResources().getString(R.string.menu_newsletter) + (unread > 0 ? " (" + unread + ")" : ""));
    }

    /**
     * Asks the server for the customer and shows "first last" in the menu panel. The view is not
     * needed: the panel belongs to the activity.
     */
    public void getUser(View view, String customer_id) {
        final Activity activity = getActivity();
        JSONObject params = new JSONObject();
        try {
            params.put("customer_id", customer_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiPost("/api/user", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getString("count").equals("0")) {
                        JSONObject user = response.getJSONObject("user");
                        ((TextView) activity.findViewById(R.id.menu_user_name)).setText(user.getString("first_name") + " " + user.getString("last_name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Posts params to the API path with the stored Basic Auth credentials, 20 second timeout and
     * no retries, as the other requests of the app do. Errors are only logged.
     */
    public void apiPost(String path, JSONObject params, Response.Listener<JSONObject> listener) {
        final Context context = getContext();
        String url = SecurePreferences.getStringValue(context, "api_url", "") + path;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = SecurePreferences.getStringValue(context, "api_username", "") + ":" + SecurePreferences.getStringValue(context, "api_password", "");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiHelper.getRequestQueue(context).add(request);
    }
}
