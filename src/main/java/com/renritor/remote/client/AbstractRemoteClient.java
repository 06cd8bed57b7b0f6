/*
 * Sends HTTP requests for subclasses through the JDK HttpClient and returns the answer body as
 * text. get and executePostRequest build the URI from the URL and query parameters, then hand a
 * request builder to execute. execute applies the read timeout, wraps the builder and walks the
 * interceptor list through proceed, one index per step, until the last step sends the request. The
 * client and the interceptor list are set once in the constructor and shared by all calls, and a
 * non-2xx status or an IOException both end in a DBException.
 */
package com.renritor.remote.client;

import com.google.gson.Gson;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jkiss.dbeaver.DBException;

/**
 * Base of HTTP service clients. Every request passes the interceptors in order; an answer other
 * than 2xx is an error, and a failure to connect keeps its IOException as the direct cause.
 */
public abstract class AbstractRemoteClient {

    /**
     * Serializes POST bodies that are not text, and one instance is shared by all clients.
     */
    private static final Gson gson = new Gson();

    private final String baseUrl;
    /**
     * The timeout is set on each request in execute, not on the client, and a value of 0 or less
     * leaves requests without one.
     */
    private final int readTimeout;
    /**
     * The caller's list is kept as given and read on every call, so its order is the order in
     * which the interceptors run.
     */
    private final List<HttpInterceptor> interceptors;
    private final HttpClient httpClient;

    /**
     * Timeouts are in milliseconds; 0 means none.
     */
    protected AbstractRemoteClient(String baseUrl, int connectTimeout, int readTimeout, List<HttpInterceptor> interceptors) {
        this.baseUrl = baseUrl;
        this.readTimeout = readTimeout;
        this.interceptors = interceptors;
        HttpClient.Builder builder = HttpClient.newBuilder();
        // Without a positive value the builder's default applies, and that default has no connect
        // timeout.
        if (connectTimeout > 0) {
            builder.connectTimeout(Duration.ofMillis(connectTimeout));
        }
        this.httpClient = builder.build();
    }

    protected String buildEndpointUrl(String endpoint) {
        return baseUrl + endpoint;
    }

    /**
     * Appends the parameters, URL-encoded, to the query of the URL; null values are left out.
     */
    protected URI buildUri(String url, Map<String, Object> params) {
        StringJoiner query = new StringJoiner("&");
        params.forEach((name, value) -> {
            // Null values are dropped here, so a map that holds only nulls yields an empty query.
            if (value != null) {
                query.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
            }
        });
        // The URL comes back unchanged when no parameter survived, so no bare "?" is added.
        if (query.length() == 0) {
            return URI.create(url);
        }
        return URI.create(url + (url.contains("?") ? "&" : "?") + query);
    }

    protected <T> T get(String url, Map<String, Object> params, Class<T> resultType) throws DBException {
        return execute(HttpRequest.newBuilder(buildUri(url, params)).GET(), resultType);
    }

    /**
     * Posts the body as it is when it is text, otherwise as JSON.
     */
    protected <T> T executePostRequest(String url, Map<String, Object> params, Object body, Class<T> resultType) throws DBException {
        // A null body is not a String, so Gson writes it as the text "null" and it is sent with
        // the JSON content type.
        String text = body instanceof String ? (String) body : gson.toJson(body);
        return execute(
            HttpRequest.newBuilder(buildUri(url, params))
                .POST(HttpRequest.BodyPublishers.ofString(text))
                .header("Content-Type", body instanceof String ? "text/plain" : "application/json"),
            resultType);
    }

    protected <T> T execute(HttpRequest.Builder request, Class<T> resultType) throws DBException {
        // The timeout goes on the builder before it is wrapped, so every interceptor sees a
        // request that already carries it.
        if (readTimeout > 0) {
            request.timeout(Duration.ofMillis(readTimeout));
        }
        HttpRequestWrapper wrapper = new HttpRequestWrapper(request);
        HttpResponse<String> response;
        try {
            response = proceed(wrapper, 0);
        } catch (IOException e) {
            // The URI comes from the wrapper built at the start, not from any wrapper an
            // interceptor passed on.
            throw new DBException("Error calling " + wrapper.build().uri() + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag, so it is set again here
            // to let the caller still see the interrupt.
            Thread.currentThread().interrupt();
            throw new DBException("Request interrupted", e);
        }
        // Integer division keeps only the hundreds digit. A 204 gives 2 and passes, while a 199
        // gives 1 and a 302 gives 3, and both of those become errors that carry the body text.
        if (response.statusCode() / 100 != 2) {
            throw new DBException("Service answered " + response.statusCode() + ": " + response.body());
        }
        // The body is always a String, so resultType must be String or one of its supertypes. Any
        // other class fails here with a ClassCastException.
        return resultType.cast(response.body());
    }

    /**
     * Walks the list by recursion: index 0 is the first interceptor, and each chain's proceed
     * calls back with the next index. When the index equals the list size, the request is sent.
     */
    private HttpResponse<String> proceed(HttpRequestWrapper request, int index) throws IOException, InterruptedException {
        if (index == interceptors.size()) {
            // Sends whichever wrapper the last step passed on, so headers added by interceptors
            // are part of the request.
            return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
        // An interceptor that returns without calling chain.proceed stops the walk, and its own
        // response is used with nothing sent.
        return interceptors.get(index).intercept(new HttpInterceptor.Chain() {
            @Override
            public HttpRequestWrapper request() {
                return request;
            }

            @Override
            public HttpResponse<String> proceed(HttpRequestWrapper next) throws IOException, InterruptedException {
                return AbstractRemoteClient.this.proceed(next, index + 1);
            }
        });
    }
}
