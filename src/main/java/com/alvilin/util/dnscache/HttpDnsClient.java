/*
 * Wraps a DefaultHttpClient so each HttpDnsGet goes to an IP address from an HTTP DNS service
 * instead of the system resolver. execute gets the address through lookup, which asks the service
 * set by setServer and caches the first address per host for all instances, then connects to that
 * IP with the url's host in the Host header.
 */
package com.alvilin.util.dnscache;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests to the address that the HTTP DNS service gives for the url's host, with the host
 * name in the Host header. Answers are kept for a minute.
 */
public class HttpDnsClient {
    private static final String TAG = "HttpDnsClient";
    private static final long CACHE_TIME = 60 * 1000;
    /**
     * Static, so one setServer call serves every instance; while it is null, every execute fails
     * with IOException.
     */
    private static volatile String sServer;
    /**
     * HashMap isn't thread-safe, so every access synchronizes on the map itself.
     */
    private static final Map<String, CachedAddress> sCache = new HashMap<String, CachedAddress>();

    private final DefaultHttpClient mClient;

    public HttpDnsClient(DefaultHttpClient client) {
        mClient = client;
    }

    /** The service url that the host name is appended to, e.g. "http://127.0.0.1:8053/d?dn=". */
    public static void setServer(String server) {
        sServer = server;
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    /** Throws IOException when the host's address can't be had from the service. */
    public HttpResponse execute(HttpDnsGet get) throws IOException {
        URI uri = get.getURI();
        String host = uri.getHost();
        int port = uri.getPort();
        String ip = lookup(host);
        get.setHeader("Host", port == -1 ? host : host + ":" + port);
        Log.d(TAG, "execute: " + host + " -> " + ip);
        return mClient.execute(new HttpHost(ip, port, uri.getScheme()), get);
    }

    private String lookup(String host) throws IOException {
        String server = sServer;
        if (server == null) {
            throw new IOException("no http dns service set");
        }
        long now = System.currentTimeMillis();
        // Only the map access is locked, not the service request, so two threads missing the same
        // host may both ask the service and the later put wins.
        synchronized (sCache) {
            CachedAddress cached = sCache.get(host);
            if (cached != null && now - cached.mTime < CACHE_TIME) {
                return cached.mIp;
            }
        }
        HttpResponse response = mClient.execute(new HttpGet(server + URLEncoder.encode(host, "UTF-8")));
        String body = EntityUtils.toString(response.getEntity()).trim();
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK || body.isEmpty()) {
            throw new IOException("no address for " + host + ", statusCode = " + statusCode);
        }
        String ip = body.split(";")[0];
        synchronized (sCache) {
            // Stamped with the time from before the request, so the 60000 ms lifetime counts from
            // when the lookup began.
            sCache.put(host, new CachedAddress(ip, now));
        }
        return ip;
    }

    private static class CachedAddress {
        final String mIp;
        final long mTime;

        CachedAddress(String ip, long time) {
            mIp = ip;
            mTime = time;
        }
    }
}
