// Stand-in for Google's place autocomplete fragment: a text field whose typed address, confirmed
// with the keyboard's done action, is selected as a Place of that name. No place service is asked.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    public EditText a;
    private String country = "";
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        a = new EditText(inflater.getContext());
        a.setSingleLine(true);
        a.setImeOptions(EditorInfo.IME_ACTION_DONE);
        a.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE || listener == null) {
                    return false;
                }
                String name = v.getText().toString().trim();
                if (name.isEmpty()) {
                    listener.onError(new Status("No address typed"));
                } else {
                    // Here the country only prefixes the id; in the Places SDK, setCountry limits
                    // which places are suggested.
                    listener.onPlaceSelected(new Place(country + ":" + name, name));
                }
                return true;
            }
        });
        return a;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The list is ignored here; in the Places SDK it chooses the fields that the selected Place
     * carries.
     */
    public void setPlaceFields(List<Place.Field> fields) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
