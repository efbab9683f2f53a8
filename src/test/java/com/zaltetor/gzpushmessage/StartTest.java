/*
 * Launches the app against the stub service and checks the whole first start. The default screen
 * opens with its images on disk, and the Init request carries the app and device fields. The
 * Display report arrives, four images download, and a cache file is written. The other tests give
 * the service an edited config, one with an image it cannot serve and one with no "default" point,
 * and check that downloads still reach four.
 */
package com.zaltetor.gzpushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.javascript.Application;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts and shows the default message. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsDefaultMessageThenFetchesTheRest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        launch();

        Intent screen = nextStartedActivity();
        assertEquals(GZPushMessageActivity.class.getName(), screen.getComponent().getClassName());
        // The default screen starts only once its three images are stored under their MD5 names.
        for (String image : new String[] {"background.png", "button.png", "close.png"}) {
            String name = md5Hex(new File("stubs/data", image)) + ".png";
            assertTrue(name, imagesOnDisk().contains(new File(RuntimeEnvironment.getApplication().getFilesDir(), name)));
        }
        assertEquals(1, events.stream().filter("show"::equals).count());

        // The first service line is the decrypted Init request. Its fields are checked as JSON
        // text fragments; for example, DeviceType is the number 2, not a string.
        String init = serviceLog.get(0);
        for (String field : new String[] {"\"BundleID\":\"com.normelor.hiddenword\"", "\"AppVersion\":\"1.0\"",
                "\"AppBuild\":\"1\"", "\"DeviceType\":2", "\"UUID\":\"", "\"Language\":\"", "\"OSVersion\":\"", "\"Region\":\""}) {
            assertTrue(init + " lacks " + field, init.startsWith("Init ") && init.contains(field));
        }
        waitForReport("default", "1");
        waitForImages(4);

        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "GZPM");
        assertTrue(cache.length() > 0);
        // The cache file must be non-empty, and its raw bytes must not contain "PID".
        assertFalse(new String(Files.readAllBytes(cache.toPath())).contains("PID"));
        // After the default message, no further screen starts and no further event arrives.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, events.size());
    }

    @Test
    public void anImageThatKeepsFailingIsGivenUpAndTheOtherPointsStillDownload() throws Exception {
        // replaceFirst points only the first close.png reference at a file the service lacks, so
        // that download gets 404. The delegate sees 2001, and four other images still arrive.
        restartApp(startService(config -> config.replaceFirst("close.png", "missing.png")));
        launch();
        waitForImages(4);
        assertEquals(Arrays.asList("error 2001"), events);
    }

    @Test
    public void withoutADefaultPointNothingShowsAndTheOthersDownload() throws Exception {
        // With the "default" point renamed, nothing starts at launch, but four images still
        // download.
        restartApp(startService(config -> config.replace("\"default\"", "\"welcome\"")));
        launch();
        waitForImages(4);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
