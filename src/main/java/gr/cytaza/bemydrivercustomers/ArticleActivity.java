/*
 * Shows one news article passed in through fragment arguments and records that the user has opened
 * it. The article's id is looked up in a JSON array of viewed ids kept in the default
 * SharedPreferences under articles_ids_viewed. An id not found there is appended and saved, and
 * checkUnread is then called. The title, text and date go straight into text views, Picasso
 * fetches the image from the stored api_url, and the back button puts the newsletter list back
 * into content_fragment.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.json.JSONArray;

public class ArticleActivity extends MyFragment {

    String new_article = "1"; //1 if new article & not seen before
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_article, container, false);

        //Get article details from parent Fragment's arguments
        Bundle args = getArguments();
        // Each missing argument falls back to the text "0", so an absent id is checked and
        // recorded as "0".
        String article_id = args.getString("article_id", "0");
        String article_title = args.getString("article_title", "0");
        String article_text = args.getString("article_text", "0");
        String article_image = args.getString("article_image", "0");
        String article_date = args.getString("article_date", "0");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        //Check if this is a new article that user has not seen
        //Try to get its id from Array of previously saved articles viewed by user
        try {
            // On a first visit nothing is stored yet, so the default "[]" parses as an empty array
            // and the article counts as new.
            JSONArray articles_ids_viewed = new JSONArray(preferences.getString("articles_ids_viewed", "[]"));
            for (int j = 0; j < articles_ids_viewed.length(); j++) {
                // getInt also converts numeric text, so an id saved below as the string "12" reads
                // back as 12 and matches article_id "12". A non-numeric entry throws, and the
                // catch skips recording.
                if (article_id.equals(String.valueOf(articles_ids_viewed.getInt(j)))) {
                    new_article = "0";
                }
            }

            //If this is a new article, then add it to Array of viewed articles and update file
            if (new_article.equals("1")) {
                // Stored as a string element; the whole array is rewritten as one JSON string each
                // time.
                articles_ids_viewed.put(article_id);
                editor.putString("articles_ids_viewed", articles_ids_viewed.toString());
                Log.wtf("articles_ids_viewed", articles_ids_viewed.toString());
                // commit writes synchronously, so the updated list is already stored when
                // checkUnread runs.
                editor.commit();
                checkUnread();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //Add article info to layout
        TextView title = (TextView) rootView.findViewById(R.id.article_title);
        title.setText(article_title);
        TextView text = (TextView) rootView.findViewById(R.id.article_text);
        text.setText(article_text);
        TextView date = (TextView) rootView.findViewById(R.id.article_date);
        date.setText(article_date);

        ImageView image = (ImageView) rootView.findViewById(R.id.article_image);
        //Load image with Picasso from API Server
        String url = SecurePreferences.getStringValue(getContext(), "api_url","");
        // The image name is appended to api_url + "/images/articles/"; Picasso loads it in the
        // background and fills the view when it arrives.
        Picasso.get().load(url+"/images/articles/"+article_image).into(image);


        //Handle click on back button
        Button back = (Button) rootView.findViewById(R.id.newsletter_back);
        back.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                hideMenuItems();
                // The transaction is not added to the back stack, so the system back key does not
                // return to this article.
                FragmentManager frag_manager = getFragmentManager();
                FragmentTransaction frag_transaction = frag_manager.beginTransaction();
                frag_transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                NewsletterActivity newsletter = new NewsletterActivity();
                frag_transaction.replace(R.id.content_fragment, newsletter);
                frag_transaction.commit();
            }
        });


        return rootView;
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
     * getActiveNetworkInfo returns null when there is no default network, hence the null check
     * before isConnected.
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
