/*
 * Lists the newsletter article titles and keeps the stored article ids current. The fetched ids
 * overwrite articles_ids before checkUnread counts them against the viewed ids, so the menu's
 * unread count follows each load. A tap passes the tapped article's fields to ArticleActivity as
 * arguments.
 */
package gr.cytaza.bemydrivercustomers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newsletter's articles. Their ids are saved under articles_ids for the unread count, and a
 * tap opens the article.
 */
public class NewsletterActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself; it is returned now and filled later, when the
        // reply arrives.
        final ListView articles_list = (ListView) inflater.inflate(R.layout.activity_newsletter, container, false);

        apiPost("/api/articles", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Kept final so that the click handler can look up the full article by its list
                // position.
                final JSONArray articles = response.optJSONArray("articles");
                List<String> titles = new ArrayList<String>();
                JSONArray articles_ids = new JSONArray();
                // Titles and ids are added in the same order as the articles, so list position i
                // is articles entry i. A missing array gives an empty list and stores "[]".
                for (int i = 0; articles != null && i < articles.length(); i++) {
                    titles.add(articles.optJSONObject(i).optString("title"));
                    articles_ids.put(articles.optJSONObject(i).optString("id"));
                }
                // commit writes synchronously, so checkUnread below reads the new ids.
                PreferenceManager.getDefaultSharedPreferences(articles_list.getContext()).edit().putString("articles_ids", articles_ids.toString()).commit();
                // The reply can arrive after this screen was replaced, and checkUnread needs an
                // attached fragment for getContext and getActivity.
                if (isAdded()) {
                    checkUnread();
                }
                articles_list.setAdapter(new ArrayAdapter<String>(articles_list.getContext(), android.R.layout.simple_list_item_1, titles));
                articles_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JSONObject article = articles.optJSONObject(position);
                        Bundle bundle = new Bundle();
                        bundle.putString("article_id", article.optString("id"));
                        bundle.putString("article_title", article.optString("title"));
                        bundle.putString("article_text", article.optString("text"));
                        bundle.putString("article_image", article.optString("image"));
                        bundle.putString("article_date", article.optString("date"));
                        ArticleActivity articleActivity = new ArticleActivity();
                        articleActivity.setArguments(bundle);
                        ((MainActivity) getActivity()).showFragment(articleActivity);
                    }
                });
            }
        });

        return articles_list;
    }
}
