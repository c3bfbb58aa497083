/*
 * Marks a GET as one that HttpDnsClient.execute accepts.
 */
package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpGet;

/** A GET request for HttpDnsClient. */
public class HttpDnsGet extends HttpGet {

    public HttpDnsGet(String url) {
        super(url);
    }
}
