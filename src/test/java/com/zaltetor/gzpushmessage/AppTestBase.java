/*
 * Boots the app under Robolectric for each test, against a separate service process, and gives
 * tests helpers to launch screens, wait, and check what reached the service and the disk. The
 * first test in the JVM starts the service on a free port, and a reader thread keeps copying its
 * output into serviceLog. Before every test, freshApp clears that log and resets the library's
 * singleton with a delegate that records callbacks into events. It also points the HTTP proxy at
 * the service and registers a browser for http links. Each wait idles the main looper and sleeps
 * 20 ms per round, and fails after 30 s.
 */
package com.zaltetor.gzpushmessage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against stubs/PushMessageService.java, which the app reaches
 * through the JVM's proxy setting, with a browser registered as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A fake browser activity. Http VIEW intents resolve to it, so tests can assert a link click
     * by the intent's component.
     */
    static final ComponentName BROWSER = new ComponentName("com.example.browser", "com.example.browser.Browser");
    /**
     * Holds each line the service prints after its start line. It is shared across tests and
     * appended from the reader thread, which is why it is a copy-on-write list.
     */
    static final List<String> serviceLog = new CopyOnWriteArrayList<>();
    /**
     * Stays 0 until the first test starts the service; later tests reuse that same process.
     */
    static int servicePort;

    /**
     * Records delegate callbacks in order as short strings, such as "show" or "error 2000". It
     * starts empty because every test gets a new instance.
     */
    final List<String> events = new ArrayList<>();
    final GZPushMessageDelegate delegate = new GZPushMessageDelegate() {
        public void pushMessageFailWithError(int error) { events.add("error " + error); }
        public void pushMessageDidShow() { events.add("show"); }
        public void pushMessageDidClick() { events.add("click"); }
        public void pushMessageDidQuit() { events.add("quit"); }
    };

    /** A fresh app process: the singleton anew, the delegate handed in, the service reachable. */
    @Before
    public void freshApp() throws Exception {
        // The pm.data system property picks the data directory, and "stubs/data" is used when it
        // is unset.
        if (servicePort == 0) {
            servicePort = startService(System.getProperty("pm.data", "stubs/data"), serviceLog);
        }
        // Lines left from earlier tests would let waitForReport match a report this test never
        // caused.
        serviceLog.clear();
        restartApp(servicePort);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        // Gives the app's http VIEW links an activity to resolve to. The filter's action,
        // categories and scheme match those links.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(BROWSER, filter);
    }

    /** As if the app's process were started again, with the service at proxyPort; the files stay. */
    void restartApp(int proxyPort) throws Exception {
        // Clearing the static field makes sharedInstance() build a new object, as a new process
        // would. Files already in the app's files directory are left alone.
        Field instance = GZPushMessage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GZPushMessage.sharedInstance().setDelegate(delegate);
        // These are JVM-wide settings. Calling this again lets a test switch to another service,
        // or to a closed port from freePort so the app runs as if offline.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
    }

    static int startService(String dataDir, List<String> log) throws Exception {
        int port = freePort();
        // Runs the stub as a single-file source program on the same JVM that runs the tests.
        // Stderr is merged into stdout, so stack traces also reach the log.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PushMessageService.java", String.valueOf(port), dataDir).redirectErrorStream(true).start();
        // Stops the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first;
        // Skips output until the "listening" line, so no request is sent before the server is
        // bound. If the stream ends first, the service died and the test fails.
        do {
            first = out.readLine();
            assertTrue("service did not start", first != null);
        } while (!first.contains("listening"));
        // Keeps draining the child's output so the child does not stall on a full pipe. It is a
        // daemon thread, so it never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[service] " + line);
                    log.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return port;
    }

    /** The service on a copy of stubs/data whose messages.json is changed by edit. */
    static int startService(UnaryOperator<String> edit) throws Exception {
        // Copies into a new temporary directory on each call, so stubs/data itself is never
        // changed.
        Path dir = Files.createTempDirectory("pm");
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), dir.resolve(file.getName()));
        }
        Path config = dir.resolve("messages.json");
        Files.write(config, edit.apply(new String(Files.readAllBytes(config))).getBytes());
        // Hands the service a throwaway list, so serviceLog and waitForReport see nothing from
        // this service.
        return startService(dir.toString(), new ArrayList<>());
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for any free port. Closing the socket frees it, so the service
        // can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Idling runs work posted to the main thread, such as callbacks and activity starts.
            // The sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The message screen, built from its started intent as the device would. */
    static GZPushMessageActivity openScreen(Intent intent) {
        return Robolectric.buildActivity(GZPushMessageActivity.class, intent).setup().get();
    }

    static Intent nextStartedActivity() throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polled. This matters because
        // getNextStartedActivity takes the intent off the queue.
        Intent[] started = new Intent[1];
        waitFor("a started activity", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void waitForReport(String pid, String messageId) throws InterruptedException {
        // Matches the stub's Display line exactly, so pid is the trigger point's name and
        // messageId is the message's ID, as in ("default", "1").
        String line = "Display BundleID=com.normelor.hiddenword PID=" + pid + " MessageID=" + messageId;
        waitFor(line, () -> serviceLog.contains(line));
    }

    /** The images in the app's files, each named by the MD5 of its bytes. */
    static List<File> imagesOnDisk() throws Exception {
        List<File> images = new ArrayList<>();
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            // Keeps only files whose name starts with the MD5 hex of their own bytes plus a dot.
            // That excludes the "GZPM" cache and any image whose bytes were overwritten.
            if (file.getName().startsWith(md5Hex(file) + ".")) {
                images.add(file);
            }
        }
        return images;
    }

    static String md5Hex(File file) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // A signum of 1 makes the digest non-negative, and %032x pads it to 32 lower-case digits,
        // the same form the stub uses for its names.
        return String.format("%032x", new BigInteger(1, md5));
    }

    static void waitForImages(int count) throws Exception {
        waitFor(count + " images", () -> {
            try {
                return imagesOnDisk().size() == count;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the exception is wrapped.
                throw new AssertionError(e);
            }
        });
    }
}
