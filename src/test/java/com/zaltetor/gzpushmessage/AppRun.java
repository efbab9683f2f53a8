package com.zaltetor.gzpushmessage;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start command (see README): the service stand-in on -Dpm.data (default stubs/data),
 * the app launched from AppActivity, the message screen opened, the app's log on standard output.
 * Not part of the test suite; run it with -Dtest=AppRun.
 */
public class AppRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log, and with it the app's log, to standard output.
        ShadowLog.stream = System.out;
        launch();
        Intent screen = nextStartedActivity();
        System.out.println("[app] message screen started: " + screen);
        openScreen(screen);
        // The service prints a Display line once the app reports the shown message.
        waitFor("the display report", () -> serviceLog.stream().anyMatch(line -> line.startsWith("Display")));
        // There is no event for the end of the other downloads, so this waits a fixed three
        // seconds while waitFor keeps the main looper running.
        long end = System.currentTimeMillis() + 3000;
        waitFor("the other downloads", () -> System.currentTimeMillis() > end);
        System.out.println("[app] images on disk: " + imagesOnDisk().size() + "; delegate told: " + events);
    }
}
