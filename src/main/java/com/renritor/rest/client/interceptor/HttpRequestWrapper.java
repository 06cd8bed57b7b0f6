package com.renritor.rest.client.interceptor;

import java.net.http.HttpRequest;

/**
 * A request that is not built yet; each change gives a new wrapper.
 */
public class HttpRequestWrapper {

    private final HttpRequest.Builder builder;

    public HttpRequestWrapper(HttpRequest.Builder builder) {
        this.builder = builder;
    }

    public HttpRequestWrapper withHeader(String name, String value) {
        // Works on a copy of the builder, so this wrapper and the caller's builder stay unchanged.
        return new HttpRequestWrapper(builder.copy().header(name, value));
    }

    public HttpRequest build() {
        return builder.build();
    }
}
