package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The live-call screen. A plain placeholder stands where the map would be; below it a line tells
 * whether a call is active (CustomerCallID "0" means none).
 */
public class MapActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_map, container, false);

        String CustomerCallID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("CustomerCallID", "0");
        ((TextView) view.findViewById(R.id.call_status)).setText(CustomerCallID.equals("0") ? R.string.call_none : R.string.call_active);

        return view;
    }
}
