/*
 * Shortens entityUrl in the background by sending a GET to the address in the tiny_url_api string
 * resource, with the long URL UTF-8 encoded and appended, then passes the first line of the reply
 * to the callback on the UI thread. Any exception, from building the URI to reading the reply,
 * makes the result the long URL itself, so sharing can go on without a short link.
 */
package de.melratix.androidapp.util;

import android.content.Context;
import android.os.AsyncTask;

import com.solo.v2.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class TinyUrlTask extends AsyncTask<String, Void, String> {

    private final String entityUrl;
    private final Context ctx;
    private final Callback callback;

    public TinyUrlTask(String entityUrl, Context ctx, Callback callback) {
        this.entityUrl = entityUrl;
        this.ctx = ctx;
        this.callback = callback;
    }

    /**
     * Input comes from the constructor fields; the execute arguments are not read. The reader is
     * closed and the connection manager shut down even when a step throws. An empty reply body
     * makes readLine return null, which is passed on as the result.
     */
    @Override
    protected String doInBackground(String... params) {

        String result;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet();
                URI website = new URI(ctx.getString(R.string.tiny_url_api) + URLEncoder.encode(entityUrl, "UTF-8"));
                request.setURI(website);
                HttpResponse response = httpclient.execute(request);

                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                try {
                    result = in.readLine();
                } finally {
                    in.close();
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            // fall back to the long url
            result = entityUrl;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns.
        callback.onFinish(result);
    }

    public interface Callback {
        void onFinish(String result);
    }

}
