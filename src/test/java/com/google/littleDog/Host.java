/*
 * Supplies what the tests need beyond Robolectric. A child Java process runs stubs/AdServer.java
 * on port 8765, and the lines it prints fill the shared requests list. runUntil sleeps in real
 * time and idles the main looper speed times as far. After each idle, step starts the services and
 * in-app activities the app asked for, tears down finishing activities, and completes new
 * DownloadManager requests by fetching their URLs and broadcasting DOWNLOAD_COMPLETE. The server
 * and requests are static and shared by every Host, and each constructor clears requests.
 */
package com.google.littleDog;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out, for the tests and AppStart: the stubs/ ad server,
 * the main looper advanced while background threads work, the activities and services the app
 * starts, the played video's duration, and DownloadManager fetching each request and
 * broadcasting DOWNLOAD_COMPLETE. Intents for other apps are kept in others.
 */
public class Host {

    /**
     * The port must match the one passed to the server at launch.
     */
    public static final String SERVER = "http://localhost:8765";
    /**
     * Written by the reader thread and read by the test thread; requested also locks it while
     * streaming, as iterating a synchronized list requires.
     */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null whenever no server process is running.
     */
    private static Process server;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    /**
     * Started intents whose component is missing or belongs to another package.
     */
    public final List<Intent> others = new ArrayList<>();
    /**
     * Kept in step with activities: start adds to both and step removes from both.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final int speed;
    /**
     * How many DownloadManager requests step has served so far, which is also the id of the next
     * one.
     */
    private int downloads;

    /** speed: looper milliseconds per real millisecond. */
    public Host(int speed) throws Exception {
        // Starts the server only if none is running, then clears requests so that got sees only
        // this test's traffic.
        startServer();
        this.speed = speed;
        requests.clear();
        // Every media source reports a 6000 ms duration and a 200 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 200));
    }

    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server's source file with this JVM's java launcher; stderr is merged so a
        // startup error shows in the first line.
        server = new ProcessBuilder(java, "stubs/AdServer.java", "8765").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks for the server's first line; end of stream, or a line without "listening", means
        // it did not start.
        String line = out.readLine();
        System.out.println(line);
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("AdServer did not start: " + line);
        }
        // Each later line is one request: printed, then stored without its "REQUEST " prefix.
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    System.out.println("AdServer: " + l);
                    requests.add(l.replace("REQUEST ", ""));
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so it never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stopServer));
    }

    public static synchronized void stopServer() {
        if (server != null) {
            // Waits for the process to end so that a following startServer can start a new one on
            // the same port.
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
            }
            server = null;
        }
    }

    public static boolean requested(String path) {
        synchronized (requests) {
            // Prefix match, so "/track/vs?ms=0" is also found when the recorded path continues
            // past it.
            return requests.stream().anyMatch(r -> r.startsWith(path));
        }
    }

    /** Runs until the server has received each path, for up to ten seconds. */
    public boolean got(String... paths) throws Exception {
        return runUntil(() -> java.util.Arrays.stream(paths).allMatch(Host::requested), 10000);
    }

    public <T extends Activity> T start(Class<T> cls) {
        // setup runs the activity through create, start and resume before it is held.
        return start(Robolectric.buildActivity(cls).setup());
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        activities.add(controller.get());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (Activity a : activities) {
            if (cls.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    /** Runs for up to ms real milliseconds until done holds. */
    public boolean runUntil(BooleanSupplier done, long ms) throws Exception {
        // Example: at speed 5 with ms 10000 there are about 500 rounds, each idling 100 looper ms.
        // Sleeping first gives background threads real time to finish work that the looper then
        // delivers.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowMainLooper().idleFor(Duration.ofMillis(20L * speed));
            step();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void step() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Each started service is built with its intent, created and given one start command.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i)
                    .create().startCommand(0, 1);
        }
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            // Only intents naming a component in this app's package become activities; everything
            // else goes to others.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                start(Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup());
            } else {
                others.add(i);
            }
        }
        // Iterates over a copy because finishing controllers are removed inside the loop; each is
        // paused, stopped and destroyed first.
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                controllers.remove(c);
                activities.remove(c.get());
            }
        }
        ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        while (downloads < dm.getRequestCount()) {
            long id = downloads++; // the shadow numbers its requests from 0
            DownloadManager.Request request = dm.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            int status = DownloadManager.STATUS_SUCCESSFUL;
            // Fetches the request's URL into its destination file; any failure, such as an
            // unreachable server, marks the request failed instead.
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(shadow.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                status = DownloadManager.STATUS_FAILED;
            }
            shadow.setStatus(status);
            // DOWNLOAD_COMPLETE is sent for failures as well, with the id the shadow assigned to
            // the request.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The views of cls under root, depth first. */
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        // Pre-order: the root comes before its children, and children in index order.
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }
}
