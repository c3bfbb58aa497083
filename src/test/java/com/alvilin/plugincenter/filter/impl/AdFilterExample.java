/*
 * Drives AdFilter from system properties and prints whether each url plays. Params load first when
 * -Dparams is set, -Dhttpdns sets or clears the HTTP DNS service, and all extras are set before
 * any check. Answers go into a queue that the loop takes from, so urls are checked one at a time
 * and an answer that never comes blocks forever.
 */
package com.alvilin.plugincenter.filter.impl;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.util.dnscache.HttpDnsClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player's part, under Robolectric: checks each url in turn and prints "URL play" or "URL skip".
 * mvn -q test -Dtest=AdFilterExample -Durls="URL URL" [-Dsource='{"qq_vid":"..."}']
 * [-Dcarousel=true] [-Dlive_program=true] [-Dparams=URL] [-Dhttpdns=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterExample {

    @Test
    public void run() throws Exception {
        if (System.getProperty("params") != null) {
            OnlineParamsLoader.load(System.getProperty("params"));
        }
        HttpDnsClient.setServer(System.getProperty("httpdns"));
        AdFilter filter = new AdFilter(RuntimeEnvironment.getApplication());
        final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<Boolean>();
        filter.setOnFilterListener(new AbstractUrlFilter.OnFilterListener() {
            @Override
            public void onCheckResult(String url, boolean pass) {
                answers.add(pass);
            }
        });
        if (System.getProperty("source") != null) {
            filter.setJsonExtra("source", new JSONObject(System.getProperty("source")));
        }
        // Boolean.getBoolean is true only when the property equals "true" in any case, so an
        // absent flag sets false.
        filter.setBooleanExtra("carousel", Boolean.getBoolean("carousel"));
        filter.setBooleanExtra("live_program", Boolean.getBoolean("live_program"));
        // With no urls property the empty string splits to one empty url, which is still checked.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            filter.checkUrl(url);
            System.out.println(url + (answers.take() ? " play" : " skip"));
        }
    }
}
