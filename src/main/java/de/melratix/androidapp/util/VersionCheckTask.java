/*
 * Posts the JSON object given at construction to the device CheckVersion endpoint and hands the
 * parsed JSON reply to the callback on the UI thread. Both the connect and the read timeout are
 * 5000 ms, so an unreachable server fails fast instead of blocking the task. Any status other than
 * 200, any timeout, or any exception from the network call or JSON parsing yields null after
 * logging.
 */
package de.melratix.androidapp.util;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import util.LOG;
import util.json.JSONObject;

public class VersionCheckTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private final Callback callback;
    private final JSONObject jso;

    public VersionCheckTask(JSONObject jso, Callback callback) {
        this.callback = callback;
        this.jso = jso;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {

        JSONObject jsonResult = null;
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost("http://www.musicservice.example/soloapi/device/CheckVersion");
            // Connection timeout and socket read timeout are each 5000 ms; a timeout throws, lands
            // in the catch below and makes the result null.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 5000);
            StringEntity entity = new StringEntity(jso.toString());

            postRequest.setHeader("Content-Type", "application/json");
            postRequest.setHeader("Accept", "application/json");
            postRequest.setEntity(entity);
            HttpResponse response = httpclient.execute(postRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 is parsed; a reply with another status, including other 2xx codes, returns
            // null without reading the body.
            if (statusCode == 200) {

                String result = EntityUtils.toString(response.getEntity());
                jsonResult = new JSONObject(result);

            }

        } catch (Exception e) {

            // The exception text is passed as the log tag and the fixed message as the log body.
            Log.e(e.toString(), "exception in the VersionCheckTask");
            LOG.info("API VersionCheckTask exception : " + e.toString());
        }

        return jsonResult;
    }


    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        LOG.info("API VersionCheckTask onPostExecute :" + result);
        // Called on the UI thread with the parsed reply, or null on any failure.
        callback.onFinish(result);

    }

    public interface Callback {
        void onFinish(JSONObject result);
    }

}
