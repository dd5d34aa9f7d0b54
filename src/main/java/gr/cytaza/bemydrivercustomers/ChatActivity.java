/*
 * Shows one booking's chat and lets the customer add to it. onCreateView reads the booking id,
 * wires the send and back buttons and loads the messages. getMessages posts the id and rebuilds
 * the list from the reply. A successful send clears the field and calls getMessages again. The
 * view field is shared so that getMessages can find the list after creation.
 */
package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat between the customer and the driver about one booking (argument BookingID). Sending
 * posts the typed message and reloads the messages; an empty message is not sent.
 */
public class ChatActivity extends MyFragment {

    /**
     * Stays "0" when there are no arguments or no BookingID key; both requests send it as
     * booking_id.
     */
    String BookingID = "0";
    /**
     * Kept from onCreateView so that getMessages, which also runs later from the send callback,
     * can reach chat_list.
     */
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_chat, container, false);

        if (getArguments() != null) {
            BookingID = getArguments().getString("BookingID", "0");
        }

        final EditText chat_message = (EditText) view.findViewById(R.id.chat_message);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = chat_message.getText().toString();
                // isEmpty trims, so a message made only of spaces is not sent either.
                if (isEmpty(message)) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("booking_id", BookingID);
                    params.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // apiPost only logs failures, so after an error the typed text stays and the list
                // is not reloaded.
                apiPost("/api/chat/add", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        chat_message.setText("");
                        getMessages();
                    }
                });
            }
        });

        view.findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new BookingsActivity());
            }
        });

        // Runs after BookingID is read, because the request sends it.
        getMessages();
        return view;
    }

    /**
     * Loads the booking's messages into the list, each shown as "sender: message".
     */
    public void getMessages() {
        JSONObject params = new JSONObject();
        try {
            params.put("booking_id", BookingID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ListView chat_list = (ListView) view.findViewById(R.id.chat_list);
        apiPost("/api/chat", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<String> lines = new ArrayList<String>();
                try {
                    JSONArray messages = response.optJSONArray("messages");
                    // A reply without a messages array ends the loop at once and shows an empty
                    // list.
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        // Any sender other than "driver" is labelled as the customer.
                        int sender = message.getString("sender").equals("driver") ? R.string.chat_driver : R.string.chat_you;
                        lines.add(chat_list.getResources().getString(sender) + ": " + message.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed message stops the loop, but the lines read before it are still
                    // shown below.
                    e.printStackTrace();
                }
                chat_list.setAdapter(new ArrayAdapter<String>(chat_list.getContext(), android.R.layout.simple_list_item_1, lines));
            }
        });
    }
}
