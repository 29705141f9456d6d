/*
 * Sends an email address to a fixed web endpoint and shows the server's reply as a toast. onCreate
 * makes the toolbar's up arrow close the screen and makes the send button check the field and
 * start SendPinTask. SendPinTask posts the address off the main thread and reads the whole
 * response body as text. It hands that text, or a fixed error string, to onPostExecute, which
 * shows it on the main thread.
 */
package org.alvenex.android.mass;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.alvenex.R;

public class restpas extends android.support.v7.app.AppCompatActivity {

    public EditText emailField;
    private Button sendButton;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email);
        Toolbar toolbar = findViewById(R.id.toolbarii);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar registered just above, so setSupportActionBar
        // must run first or this call would have no action bar to use.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        toolbar.setSubtitle(R.string.restore_account_title);
        sendButton = findViewById(R.id.send_pin_button);
        emailField = findViewById(R.id.pin_email_tv);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a generic toast and sends nothing; any text of length one
                // or more is sent exactly as typed, without trimming.
                if (emailField.getText().length() < 1 || emailField.getText() == null) {
                    showToast("Error");
                } else {
                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    new SendPinTask().execute(emailField.getText().toString());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class SendPinTask extends AsyncTask<String, Void, String> {
        /**
         * Fallback result: a ClientProtocolException leaves this value unchanged, so the toast
         * then reads "Error".
         */
        String response = "Error";

        @Override
        protected String doInBackground(String... emails) {
            // A fresh client for each request; the finally block shuts its connection manager down
            // whatever the outcome.
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("https://messenger.example/rest.php");
            BufferedReader reader;
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // Only the first argument is sent, as the URL-encoded form field email in the POST
                // body.
                pairs.add(new BasicNameValuePair("email",emails[0]));
                post.setEntity(new UrlEncodedFormEntity(pairs));
                HttpResponse httpResponse = client.execute(post);
                try {
                    reader = new BufferedReader
                            (new InputStreamReader(httpResponse.getEntity().getContent()));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    reader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    // I/O failures while opening or reading the body return this fixed text, which
                    // onPostExecute shows unchanged.
                    return "Network problem";
                }
                StringBuffer result = new StringBuffer("");
                String line = "";
                String lineSeparator = System.getProperty("line.separator");
                try {
                    while ((line = reader.readLine()) != null) {
                        // Each line gets the platform separator appended, so a body with lines "a"
                        // and "b" becomes "a\nb\n" on Android.
                        result.append(line + lineSeparator);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Network problem";
                }
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The full body text replaces the default, so the toast shows whatever the server
                // answered.
                response = result.toString();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                return "Network problem";
            } finally {
                client.getConnectionManager().shutdown();
            }
            return response;   //This response is what you return to onPostExecute
        }

        @Override
        protected void onPostExecute(String response) {

            // onPostExecute runs on the main thread, which is why the toast can be shown from
            // here.
            showResult(response);
        }


        protected void showResult(String response) {
            if (response != null) {
                Toast.makeText(restpas.this, response.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
