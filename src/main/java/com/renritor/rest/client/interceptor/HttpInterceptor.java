package com.renritor.rest.client.interceptor;

import java.io.IOException;
import java.net.http.HttpResponse;

/**
 * Sees each request before it is sent; it may change the request and must hand it on.
 */
@FunctionalInterface
public interface HttpInterceptor {

    /**
     * Must call chain.proceed to pass the request on; returning without that call means the
     * request is never sent.
     */
    HttpResponse<String> intercept(Chain chain) throws IOException, InterruptedException;

    interface Chain {

        HttpRequestWrapper request();

        /**
         * Hands the request to the next interceptor, or sends it after the last one.
         */
        HttpResponse<String> proceed(HttpRequestWrapper request) throws IOException, InterruptedException;
    }
}
