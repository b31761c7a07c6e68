/*
 * Sends one request with a new DefaultHttpClient, a 5-second connect timeout and a 10-second read
 * timeout, and returns the body decoded as UTF-8. Method 1 posts params as a UTF-8 form. Any other
 * method value ignores params and sends a GET. Every failure, whether an exception or a status
 * other than 200, returns the same "Error" string.
 */
package com.quadarix.middleware.urlparser.cloundparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Returns the body of a 200 answer, or "Error" when the request fails.
 */
public class RequestUrl {
    private static final String ERROR = "Error";
    private static final int METHOD_POST = 1;

    public static String getResponseByMethod(String url,
                                             HashMap<String, String> params, int method) {
        // For example, method 0 or 2 both take the GET path.
        if (method != METHOD_POST) {
            return getResponseDefult(url);
        }
        try {
            HttpPost httpPost = new HttpPost(url);
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // A null params map on the POST path throws here, and the catch below turns that into
            // ERROR.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            return execute(httpPost);
        } catch (Exception e) {
            return ERROR;
        }
    }

    public static String getResponseDefult(String url) {
        try {
            return execute(new HttpGet(url));
        } catch (Exception e) {
            return ERROR;
        }
    }

    private static String execute(HttpUriRequest request) throws Exception {
        // A new client per call means nothing such as cookies or connections is shared between
        // calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
        HttpResponse response = httpClient.execute(request);
        // Any status other than 200, e.g. 204 or 404, returns ERROR without reading the body.
        if (response.getStatusLine().getStatusCode() != 200) {
            return ERROR;
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
