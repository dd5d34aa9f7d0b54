/*
 * Robolectric test of the newsletter. Opening it from the menu loads the articles, stores their
 * ids as a JSON array string in the default SharedPreferences, and shows the unread count on the
 * menu button. The count drops by one when an article is opened and stays lower after going back.
 */
package gr.cytaza.bemydrivercustomers;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class NewsletterTest extends ApiTest {

    @Test
    public void theNewsletterListsArticlesAndReadingOneLowersTheUnreadCount() {
        final MainActivity activity = AppHost.start(null);
        activity.findViewById(R.id.menu_newsletter).performClick();
        final Button newsletter = activity.findViewById(R.id.menu_newsletter);
        // The count appears only once the articles have loaded, hence the wait.
        AppHost.waitFor(() -> newsletter.getText().toString().equals("Newsletter (3)"));
        assertEquals("[\"3\",\"2\",\"1\"]", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("articles_ids", ""));

        ListView articles = activity.findViewById(R.id.articles_list);
        assertEquals("Now in Zurich", articles.getAdapter().getItem(0));
        // The null view and zero id pass only the position to the list's item click listener.
        articles.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> content(activity) instanceof ArticleActivity);
        assertEquals("Now in Zurich", ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
        assertEquals("Newsletter (2)", newsletter.getText().toString());

        activity.findViewById(R.id.newsletter_back).performClick();
        AppHost.waitFor(() -> content(activity) instanceof NewsletterActivity && ((ListView) activity.findViewById(R.id.articles_list)).getAdapter() != null);
        // Going back to the list does not raise the count: the read article stays read.
        assertEquals("Newsletter (2)", newsletter.getText().toString());
    }
}
