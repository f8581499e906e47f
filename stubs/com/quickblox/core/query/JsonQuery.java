// Stand-in for QuickBlox core's JSON query base: a subclass sets the method, parameters and URL; perform()
// sends the request over HTTP to the API base URL given by the system property "quickblox.api.url" (query
// string for GET/DELETE, form body for POST/PUT) and parses the JSON answer with its parser.
package com.quickblox.core.query;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quickblox.core.RestMethod;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.parser.QBJsonParser;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.core.server.Performer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class JsonQuery<T> implements Performer<T> {

    public static final String API_URL_PROPERTY = "quickblox.api.url";

    private final QBJsonParser<T> parser = new QBJsonParser<T>();
    private Bundle bundle;

    public QBJsonParser<T> getParser() {
        return parser;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public abstract String getUrl();

    protected void setMethod(RestRequest request) {
    }

    protected void setParams(RestRequest request) {
    }

    // Called with the parsed answer when the caller gave a Bundle for extras.
    protected void putExtras(Object answer, Bundle extras) {
    }

    protected String buildQueryUrl(Object... parts) {
        String base = System.getProperty(API_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("System property " + API_URL_PROPERTY + " (the QuickBlox API base URL) is not set");
        }
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        for (Object part : parts) {
            url.append('/').append(part);
        }
        return url.append(".json").toString();
    }

    protected void putValue(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    @Override
    public T perform() throws QBResponseException {
        RestRequest request = new RestRequest();
        setMethod(request);
        setParams(request);
        Object answer = parser.parseJson(send(request));
        if (bundle != null) {
            putExtras(answer, bundle);
        }
        return parser.getEntity(answer);
    }

    private String send(RestRequest request) throws QBResponseException {
        RestMethod method = request.getMethod();
        boolean inBody = method == RestMethod.POST || method == RestMethod.PUT;
        String url = getUrl();
        try {
            String params = encode(request.getParameters());
            if (!inBody && !params.isEmpty()) {
                url = url + "?" + params;
            }
            // No session token header is set, so every request goes out unauthenticated, unlike
            // the QuickBlox SDK, whose REST calls carry the session's QB-Token.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            if (inBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            connection.disconnect();
            if (status >= 300) {
                throw new QBResponseException(status, errorsOf(body), null);
            }
            return body;
        } catch (IOException e) {
            throw new QBResponseException(0, Collections.singletonList(method + " " + url + ": " + e), e);
        }
    }

    private static String encode(Map<String, Object> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    // The server answers errors as {"errors": ["..."]}; anything else is kept as it came.
    private static List<String> errorsOf(String body) {
        List<String> errors = new ArrayList<String>();
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject() && json.getAsJsonObject().get("errors") instanceof JsonArray) {
                for (JsonElement error : json.getAsJsonObject().getAsJsonArray("errors")) {
                    errors.add(error.getAsString());
                }
                return errors;
            }
        } catch (RuntimeException e) {
            // not JSON: keep the body
        }
        errors.add(body);
        return errors;
    }
}
