/*
 * Sends HTTP requests through an Apache HttpClient facade over OkHttp, with 10-second connect and
 * read timeouts. The parameters are turned into name-value pairs: GET and DELETE send them as a
 * URL-encoded query string, and POST and PUT send them as a UTF-8 form body. Headers are set after
 * the request is built. The raw response is wrapped to expose only the status code, the reason and
 * the content stream.
 */
package transport;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.apache.OkApacheClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class OkApacheClientHttpTransport extends HttpTransportBase {

    private final OkApacheClient okApacheClient;

    public OkApacheClientHttpTransport(final OkHttpClient okHttpClient) {

        // The timeouts are set on the caller's client object itself, so they also apply to
        // anything else that uses that client.
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        this.okApacheClient = new OkApacheClient(okHttpClient);
    }

    @Override
    public HttpTransport.Response request(final HttpTransport.RequestMethod method, final String url, final HttpTransport.Headers headers,
                        final HttpTransport.Parameters parameters) throws IOException {

        List<NameValuePair> nameValuePairs = new LinkedList<>();

        for (Map.Entry<String, String> entry : parameters.entries()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        HttpRequestBase httpRequest;
        if (method == HttpTransport.RequestMethod.GET || method == HttpTransport.RequestMethod.DELETE) {
            // A "?" is always added, so with no parameters the URL ends in a bare "?". For
            // example, "/a" with q="x y" becomes "/a?q=x+y".
            final String fullUrl = url + "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
            if (method == HttpTransport.RequestMethod.GET) {
                httpRequest = new HttpGet(fullUrl);
            } else if (method == HttpTransport.RequestMethod.DELETE) {
                httpRequest = new HttpDelete(fullUrl);
            } else {
                // The outer test already limits the method to GET or DELETE; this branch only
                // ensures httpRequest is assigned on every path.
                throw new IllegalArgumentException("Unsupported request method: " + method);
            }
        } else {
            HttpEntityEnclosingRequestBase request;
            if (method == HttpTransport.RequestMethod.POST) {
                request = new HttpPost(url);
            } else if (method == HttpTransport.RequestMethod.PUT) {
                request = new HttpPut(url);
            } else {
                throw new IllegalArgumentException("Unsupported request method: " + method);
            }

            // The body is form-urlencoded in UTF-8 and is empty when there are no parameters.
            final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            request.setEntity(postEntity);
            httpRequest = request;
        }

        for (Map.Entry<String, String> header : headers.entries()) {
            // setHeader replaces any earlier header with the same name, so one value is sent for
            // each name.
            httpRequest.setHeader(header.getKey(), header.getValue());
        }

        // Network failures propagate as IOException. A non-2xx status returns normally and is read
        // from the wrapped response.
        final HttpResponse response = okApacheClient.execute(httpRequest);
        return new SimplifiedResponse(response);
    }

    private static class SimplifiedResponse implements HttpTransport.Response {

        private final HttpResponse response;

        public SimplifiedResponse(final HttpResponse response) {

            this.response = response;
        }

        @Override
        public int getStatusCode() {

            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getStatusReason() {

            return response.getStatusLine().getReasonPhrase();
        }

        @Override
        public InputStream getContentStream() throws IOException {

            // The stream is handed out as is, and the caller reads and closes it.
            return response.getEntity().getContent();
        }
    }
}
