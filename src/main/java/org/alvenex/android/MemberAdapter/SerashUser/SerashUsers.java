/*
 * Searches the server's user directory for a typed query and lists the matches. A search starts
 * from the search icon (buyClick) or the keyboard's search action, and only when the query has at
 * least 3 characters. SearchTask shows the progress bar, queries the directory over the current
 * account's connection in the background, and turns each row into a SearchResult. It then hides
 * the bar and hands a non-null list to the adapter. The adapter is built in onCreate, so onCreate
 * must run before any search.
 */
package org.alvenex.android.MemberAdapter.SerashUser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.mass.MelodyService;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.Form;
import other.melody.xmpp.ReportedData;
import other.melody.xmpp.search.UserSearchManager;

public class SerashUsers extends AppCompatActivity {

    private MelodyService melodyService;

    private ProgressBar progressBar;
    private EditText searchEdit;
    private ImageView searchButton;
    private ListView resultList;

    /**
     * Made by each onCreate for its own screen.
     */
    public SerashUserAdapter adapter;

    /**
     * Reacts only when the view passed in is the search icon; any other view is ignored.
     */
    public void buyClick(View view) {
        if(view == searchButton) {
            // A query of fewer than 3 characters, such as "ab", starts no search.
            if (searchEdit.length()>= 3 && searchEdit.getText().toString().length()>= 3) {
                new SearchTask().execute();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();
        setContentView(R.layout.activity_search_friends);

        searchEdit = findViewById(R.id.search_friends_edit);
        searchButton = findViewById(R.id.friends_search_button);
        progressBar = findViewById(R.id.search_friends_progress);
        resultList = findViewById(R.id.search_friends_rv);

        adapter = new SerashUserAdapter( this );
        resultList.setAdapter(adapter);

        searchEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEdit.length()>= 3 && searchEdit.getText().toString().length()>= 3) {
                        new SearchTask().execute();
                    }
                    // Every search action is reported as handled, even when the query was too
                    // short and nothing started.
                    handled = true;
                }
                return handled;
            }
        });}

    /**
     * Takes no parameters: the query is read from searchEdit when the background step runs.
     */
    private class SearchTask extends AsyncTask<String, Void, List<SearchResult>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }



        @Override
        protected List<SearchResult> doInBackground(String... arg0) {

            XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
            List<SearchResult> results = new ArrayList<SearchResult>();
            results.clear();

            UserSearchManager searchManager = new UserSearchManager(connection);

            try {
                // The directory address is the connection's service name with "vjud." put in
                // front.
                String searchService = "vjud."+connection.getServiceName();

                Form searchForm = null;
                // The form comes from the same service that the query below goes to.
                searchForm = searchManager.getSearchForm(searchService);
                Form answerForm = searchForm.createAnswerForm();
                byte[] inputBytes = searchEdit.getText().toString().getBytes("UTF-8");

                String inputString = new String(inputBytes, Charset.forName("UTF-8"));
                // The query is lowercased, trimmed and given a trailing asterisk, so "  Ali " is
                // sent as "ali*".
                inputString = inputString.toLowerCase();
                inputString = inputString.trim();

                answerForm.setAnswer("user", inputString+"*");

                ReportedData data = searchManager.getSearchResults(answerForm, searchService);

                System.out.println(data);

                // A null row iterator returns null, so onPostExecute leaves the shown results as
                // they were.
                if(data.getRows()!= null) {

                    Iterator<ReportedData.Row> it = data.getRows();

                    while (it.hasNext()) {
                        System.out.println("row");

                        ReportedData.Row row = it.next();

                        // Only the first value of each of these five fields is used for a row.
                        Iterator jiditer = row.getValues("jid");
                        Iterator ctryiter = row.getValues("ctry");
                        Iterator nickiter = row.getValues("nick");
                        Iterator orgiter = row.getValues("orgname");
                        Iterator agiter = row.getValues("bday");

                        // Rows without a jid are skipped. A missing field or value of the other
                        // four fields is shown empty.
                        if (jiditer != null && jiditer.hasNext()) {

                            String jid_str = jiditer.next().toString();
                            String country_str = ctryiter != null && ctryiter.hasNext() ? ctryiter.next().toString() : "";
                            String nick_str = nickiter != null && nickiter.hasNext() ? nickiter.next().toString() : "";
                            String org_str = orgiter != null && orgiter.hasNext() ? orgiter.next().toString() : "";
                            String age_str = agiter != null && agiter.hasNext() ? agiter.next().toString() : "";

                            SearchResult result = new SearchResult();
                            result.jid = jid_str;
                            result.country = country_str;
                            result.nickname = nick_str;
                            // The orgname value is stored as gender and bday as age, and the
                            // adapter shows them in its gender and age views.
                            result.gender = org_str;
                            result.age = age_str;
                            results.add(result);
                            Log.e("Iteartor values......", " "+jid_str);
                            Log.e("nick......", " "+nick_str);
                        }

                    }
                } else {
                    return null;
                }

            } catch (XMPPException e) {
                e.printStackTrace();
                return null;
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<SearchResult> data) {
            super.onPostExecute(data);

            progressBar.setVisibility(View.GONE);

            // A null result keeps the old rows, while an empty list clears them through
            // setResults.
            if(data !=  null) {
                for(int i=0; i<data.size(); i++) {
                    Log.e("lissst.", data.get(i).jid);
                }

                adapter.setResults(data);
                adapter.notifyDataSetChanged();
            }



        }
    }
}
