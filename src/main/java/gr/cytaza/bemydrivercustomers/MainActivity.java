/*
 * Starts the app. onCreate copies the API address and credentials from resources into secure
 * storage, where MyFragment.apiPost reads them, then wires the menu buttons and chooses the first
 * screen. showFragment swaps the screens for the menu buttons and for the fragments, which reach
 * it by casting getActivity(). Each swap also hides the menu panel.
 */
package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The app's one host activity: stores the API setting, shows the screens in content_fragment and
 * holds the menu panel that the action bar's menu item toggles. A start intent that carries
 * CustomerCallID is a driver's answer to a call and opens DriverRespondedActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Written on every create, before setupContext and before any screen is shown, so the
        // first request already finds api_url and the credentials.
        SecurePreferences.setValue(this, "api_url", getResources().getString(R.string.api_url));
        SecurePreferences.setValue(this, "api_username", getResources().getString(R.string.api_username));
        SecurePreferences.setValue(this, "api_password", getResources().getString(R.string.api_password));
        ApiHelper.setupContext(this);

        findViewById(R.id.menu_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SearchActivity());
            }
        });
        findViewById(R.id.menu_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new BookingsActivity());
            }
        });
        findViewById(R.id.menu_newsletter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new NewsletterActivity());
            }
        });

        // On recreation the fragment manager restores the shown screen, so the first screen is
        // chosen only on a fresh start.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("CustomerCallID")) {
                // CustomerCallID is saved for other screens; MapActivity reads it to tell whether
                // a call is active. response_value is set to "1".
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("CustomerCallID", extras.getString("CustomerCallID"))
                        .putString("response_value", "1")
                        .apply();
                DriverRespondedActivity driverResponded = new DriverRespondedActivity();
                // All the extras, not only the id, become the new screen's arguments.
                driverResponded.setArguments(extras);
                showFragment(driverResponded);
            } else {
                showFragment(new SearchActivity());
            }
        }
    }

    /**
     * Hides the menu panel and replaces the content with the given screen.
     */
    public void showFragment(Fragment fragment) {
        findViewById(R.id.menu_panel).setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // No back stack entry is added, so the replaced screen is discarded rather than kept for
        // the back button.
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, fragment);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View menu_panel = findViewById(R.id.menu_panel);
        // The item's id is not checked, so any selection toggles the panel between shown and gone.
        menu_panel.setVisibility(menu_panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        return true;
    }
}
