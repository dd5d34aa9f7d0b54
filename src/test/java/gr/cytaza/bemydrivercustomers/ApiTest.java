package gr.cytaza.bemydrivercustomers;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;

import apistub.ApiServer;

import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import java.io.IOException;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in, with its data afresh, on the port of the app's api_url setting for
 * each test, and signs in customer 1 of its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {
    ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UserID", "1").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types an address in a place field and confirms it with the keyboard's done action. */
    static void typeAddress(Fragment search, int id, String address) {
        AutocompleteSupportFragment field = (AutocompleteSupportFragment) search.getChildFragmentManager().findFragmentById(id);
        field.a.setText(address);
        field.a.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
