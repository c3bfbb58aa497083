package com.alvilin.plugincenter.filter.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Decides per url whether playback goes ahead: true passes the url to the listener, false skips
 * it. Every error path passes the url.
 */
public class AdFilter extends AbstractUrlFilter {
    private static final String TAG = "AdFilter_v1.0";
    private OnFilterListener mListener;
    private static final String TARGET_EXTINF = "#EXTINF";
    private static final String TARGET_ENDLIST = "#EXT-X-ENDLIST";
    private static final String TARGET_M3U8 = "#EXTM3U";

    private static final String KEY_ENABLE_ADVERTISING = "enable_advertising";
    private static final long NEW_USER_TIME = 7 * 24 * 60 * 60 * 1000;
    private Context mContext;
    private boolean mIsCarousel;
    private boolean mIsLiveProgram;
    private static final int PACKAGE_INFO_FLAGS = 0;

    private JSONObject mSources;

    private static final int SIZE_1_M = 1024 * 1024;
    private static final int SIZE_2_M = 2 * SIZE_1_M;
    private static final int SIZE_10_M = 10 * SIZE_1_M;

    private static final int TYPE_CHECK_ID_NORMAL = 0;
    private static final int TYPE_CHECK_ID_NET_ERROR = 1;

    public AdFilter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Without a listener nothing can be reported, so the call returns silently. Null or empty url
     * or no "source" json also passes without a check.
     */
    public void checkUrl(final String url) {
        try {
            if (mListener == null) {
                Log.d(TAG, "you are lost set OnFilterListener ???");
                return;
            }
            Log.d(TAG, "check url : " + url);
            if (url != null && !TextUtils.isEmpty(url) && mSources != null) {
                // The online param defaults to 1, so ads are blocked only when it is explicitly 0.
                boolean blockAd = OnlineParamsLoader.getInt(KEY_ENABLE_ADVERTISING, 1) == 0;
                // Probing runs only for these four cases; all other urls pass at once.
                if (BasicMediaPlayer.isWeboxDevice() || blockAd || mIsCarousel || mIsLiveProgram) {
                    String qqvid = mSources.optString("qq_vid");
                    String cid = mSources.optString("qq_cid");
                    Log.d(TAG, "cid : " + cid + "   vid :   " + qqvid);
                    // A url containing the program's own qq_vid is the feature itself, not an ad.
                    boolean isProgram = !TextUtils.isEmpty(qqvid) && url.contains(qqvid);
                    if (isProgram) {
                        mListener.onCheckResult(url, true);
                    } else {
                        // This duration is only logged and plays no part in the decision.
                        long duration = mSources.optLong("duration", 0);
                        Log.d(TAG, "duration = " + duration);
                        Log.d(TAG, "Carousel: " + mIsCarousel + " ,LiveProgram: " + mIsLiveProgram);
                        checkUrlAsync(url);
                    }
                } else {
                    mListener.onCheckResult(url, true);
                }
            } else {
                //param error , force to pass
                mListener.onCheckResult(url, true);
            }
        } catch (Throwable th) {
            // Any failure while deciding passes the url.
            th.printStackTrace();
            if (mListener != null) {
                mListener.onCheckResult(url, true);
            }
        }
    }

    private boolean checkInstallTime(long duration) {
        // 7 days = 604,800,000 ms, which still fits the int product before widening to long.
        return (duration < NEW_USER_TIME);
    }

    private long getInstallTime() {
        // Stays -1 when the package lookup fails or the clock reads earlier than the install time.
        long duration = -1;
        Context context = mContext.getApplicationContext();
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PACKAGE_INFO_FLAGS);
            long installTime = info.firstInstallTime;
            long currentTime = getCurrentTime();
            if (currentTime > installTime) {
                duration = currentTime - installTime;
            }
            Log.d(TAG ,"getInstallTime: "+duration+" ---> currentTime: "+currentTime+" - installTime: "+installTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return duration;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private void checkUrlAsync(final String url) {
        // One thread per check; the listener is called on that thread, not the caller's.
        new Thread() {
            @Override
            public void run() {
                boolean checkResult = judgeUrl(url);
                mListener.onCheckResult(url, checkResult);
            }
        }.start();
    }

    @Override
    public void setOnFilterListener(OnFilterListener listener) {
        mListener = listener;
    }

    @Override
    public void setBooleanExtra(String key, boolean booleanValue) {
        if ("carousel".equals(key)) {
            mIsCarousel = booleanValue;
        } else if ("live_program".equals(key)) {
            mIsLiveProgram = booleanValue;
        }
    }

    @Override
    public void setJsonExtra(String key, JSONObject jsonValue) {
        if ("source".equals(key)) {
            mSources = jsonValue;
        }
    }

    private boolean judgeUrl(String url) {
        boolean shouldPlay = false;
        HttpDnsClient httpClient = null;
        DefaultHttpClient defaultHttpClient = null;
        HttpResponse response = null;
        try {
            httpClient = createHttpClient(10000);
            if (httpClient == null) {
                Log.e(TAG, "createHttpClient create failed.");
                return true;
            }
            // Raw "|" characters are sent as "%7C".
            String requestUrl = url.replaceAll("\\|", URLEncoder.encode("|"));
            HttpDnsGet get = new HttpDnsGet(requestUrl);
            try {
                response = httpClient.execute(get);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Http dns get error, use default http client. err msg: " + e.getMessage());
                // The same request is retried once over plain DNS; if that also throws, the outer
                // catch passes the url.
                defaultHttpClient = createDefaultHttpClient(10000);
                response = defaultHttpClient.execute(get);
            }
            if (response == null) {
                Log.e(TAG, "judgeUrl: response is null.");
                return true;
            }
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "judgeUrl: response error statusCode = " + statusCode);
                // On a non-200 status only the url id rule decides.
                return checkId(url, TYPE_CHECK_ID_NET_ERROR);
            }
            HttpEntity entity = response.getEntity();
            long contentLength = entity.getContentLength();
            Log.d(TAG, "judgeUrl: content length : " + contentLength);
            // Example: 1.5M fails the 2M test and is skipped, 3M passes, and carousel or live
            // never passes here.
            if (contentLength >= SIZE_1_M) {
                // large responses of at least 2M are treated as real program content
                boolean notAdSource = contentLength >= SIZE_2_M;
                Log.d(TAG, "!AdSource " + notAdSource);
                if (mIsCarousel || mIsLiveProgram) {
                    shouldPlay = false;
                } else {
                    shouldPlay = notAdSource;
                }
            } else if (contentLength > 0) {
                // Under 1M with a known length, the whole body is read at once.
                shouldPlay = judgeM3u8(url, EntityUtils.toString(entity));
            } else {
                // Length is unknown or 0, so the body is read line by line with a line cap.
                shouldPlay = judgeM3u8(url, readString(entity.getContent()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            shouldPlay = true;
        } finally {
            // Each shutdown has its own try so a failure in the first still closes the second.
            try {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (defaultHttpClient != null) {
                    defaultHttpClient.getConnectionManager().shutdown();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return shouldPlay;
    }

    private String readString(InputStream inputStream) {
        BufferedReader bufferedReader = null;
        try {
            int lineNum = 0;
            int maxLine = 5000;
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String result = "";
            // readLine runs before the counter test, so one extra line is consumed and dropped at
            // the cap.
            while ((line = bufferedReader.readLine()) != null && lineNum < maxLine) {
                result += line + "\n";
                lineNum++;
            }
            Log.d(TAG, "readString: line num : " + lineNum);
            return result.trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty result makes judgeM3u8 pass the url.
        return "";
    }

    private boolean judgeM3u8(String url, String content) {
        boolean shouldPlay = true;
        if (TextUtils.isEmpty(content)) {
            Log.d(TAG, "Network response is null, default value: play video.");
            return shouldPlay;
        } else if (!content.contains(TARGET_M3U8)) {
            Log.d(TAG, "Not m3u8 source.");
            return false;
        } else if (mIsCarousel || mIsLiveProgram) {
            Log.d(TAG, "Carousel or liveProgram file end contain target end list: " + !content.contains(TARGET_ENDLIST));
            // For carousel or live, only a playlist without an end marker (still growing) passes.
            return !content.contains(TARGET_ENDLIST);
        }
        String[] lines = content.split("\n");
        int totalDuration = 0;
        for (String line : lines) {
            if (!TextUtils.isEmpty(line) && line.startsWith(TARGET_EXTINF)) {
                try {
                    // Example: "#EXTINF:10.5, title" gives "10.5" and adds 10500 ms. Lines that
                    // fail to parse are ignored.
                    String durationString = line.split(",\\s*")[0];
                    // The compound assignment narrows the float sum back to int.
                    totalDuration += Float.parseFloat(durationString.split(":")[1]) * 1000;
                    // A playlist of 2 minutes (120000 ms) or more passes at once. Shorter ones
                    // fall through to the id rule.
                    if (totalDuration >= 2 * 60 * 1000) {
                        Log.d(TAG, "duration > 2min, play video.");
                        return shouldPlay;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "get duration failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        boolean isIdCheckOk = checkId(url, TYPE_CHECK_ID_NORMAL);
        if (isIdCheckOk) {
            Log.d(TAG, "ID conform to the rules, play video.");
        } else {
            Log.d(TAG, "check result - skip.");
            Log.d(TAG, "judgeM3u8: total duration : " + totalDuration);
            shouldPlay = false;
        }
        return shouldPlay;
    }

    // a vodhls m3u8 url whose second path segment (split("/")[4]) starts with "3" fails the id rule
    private boolean checkId(String url, int checkType) {
        // checkType is only logged.
        boolean isIdRule = false;
        Log.d(TAG, "Check type: " + checkType);
        try {
            if (!"".equals(url.trim()) && url.contains("vodhls") && url.contains("m3u8")) {
                String[] segments = url.split("/");
                if (segments != null && segments.length > 4) {
                    Log.d(TAG, "split4 = " + segments[4]);
                    if (!segments[4].startsWith("3")) {
                        isIdRule = true;
                    }
                } else {
                    Log.e(TAG, "Url length not support id check, url = " + url);
                }
            } else {
                Log.e(TAG, "Url not support id check, url = " + url);
            }
        } catch (Exception e) {
            Log.d(TAG, "Check id error msg: " + e.getMessage());
        }
        return isIdRule;
    }

    private HttpParams createHttpParams(int timeout) {
        HttpParams params = new BasicHttpParams();
        // Stale checking is off, and the same timeout covers both connect and read.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    private HttpDnsClient createHttpClient(int timeout) {
        HttpDnsClient httpDnsClient;
        DefaultHttpClient defaultHttpClient = createDefaultHttpClient(timeout);
        if (defaultHttpClient == null) {
            Log.e("ziv", "defaultHttpClient create failed.");
            httpDnsClient = null;
        } else {
            httpDnsClient = new HttpDnsClient(defaultHttpClient);
        }
        return httpDnsClient;
    }

    private DefaultHttpClient createDefaultHttpClient(int timeout) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        // Only http on port 80 is registered, so a request with another scheme throws and judgeUrl
        // then passes the url.
        supportedSchemes.register(new Scheme("http", sf, 80));
        HttpParams params = createHttpParams(timeout);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
        return new DefaultHttpClient(ccm, params);
    }
}
