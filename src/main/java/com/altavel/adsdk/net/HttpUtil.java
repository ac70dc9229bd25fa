/*
 * Runs GET requests one at a time on a single daemon thread that starts with the first request.
 * Each request reads the body as UTF-8 and hands it to the parser on that thread. The parsed
 * result, or null on any failure, is then posted to the callback on the main thread. download
 * instead streams a URL to a file on the caller's thread.
 */
package com.altavel.adsdk.net;

import android.os.Handler;
import android.os.Looper;

import com.altavel.adsdk.utils.SDKLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/** A queue of GET requests worked by one background thread. */
public class HttpUtil {

    public interface Parser<T> {
        T parse(String body) throws Exception;
    }

    public interface Callback<T> {
        void onResult(int requestCode, T result);
    }

    /**
     * Tasks are added at the head and taken from the head, so the newest waiting request runs
     * first.
     */
    private static final LinkedBlockingDeque<Runnable> QUEUE = new LinkedBlockingDeque<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Thread worker;

    public static <T> void AddTaskToQueueHead(final String url, final int requestCode,
                                              final Parser<T> parser, final Callback<T> callback) {
        QUEUE.offerFirst(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // A non-2xx status, a network error or a parser exception all leave result
                    // null.
                    String body = new String(get(url), "UTF-8");
                    // A null parser still fetches the URL but yields null.
                    result = parser == null ? null : parser.parse(body);
                } catch (Exception e) {
                    SDKLog.e("HttpUtil", url + " failed: " + e);
                }
                // With no callback the response is dropped once fetched.
                if (callback != null) {
                    final T r = result;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(requestCode, r);
                        }
                    });
                }
            }
        });
        startWorker();
    }

    /**
     * Synchronized so that concurrent first requests start only one worker.
     */
    private static synchronized void startWorker() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        QUEUE.take().run();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "altavel-http");
        // A daemon thread does not keep the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private static byte[] get(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        get(url, out);
        return out.toByteArray();
    }

    /** Fetches url into file, through a part file so that a broken download leaves no file. */
    public static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        // Creates the target directory; file must have a parent path.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(part)) {
            get(url, out);
        } catch (Exception e) {
            SDKLog.e("HttpUtil", url + " failed: " + e);
            part.delete();
            return false;
        }
        // The file appears only once complete; false if the rename fails.
        return part.renameTo(file);
    }

    private static void get(String url, OutputStream out) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 20 s between reads.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            // Any status outside 200–299 throws, e.g. 304 or 404.
            if (conn.getResponseCode() / 100 != 2) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
