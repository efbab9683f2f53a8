/*
 * Checks a restart after a first online start has cached the configuration and four images. In one
 * case the proxy points at a closed port; in the other, at a service that answers error code 1001.
 */
package com.zaltetor.gzpushmessage;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Job 2: a start without the service falls back to the cached config and images. */
public class OfflineStartTest extends AppTestBase {

    @Test
    public void offlineStartUsesCachedConfigAndImages() throws Exception {
        launch();
        nextStartedActivity();
        waitForImages(4);

        // No one listens on a port from freePort, so every request fails as if the device were
        // offline.
        restartApp(freePort());
        launch();
        waitFor("default refused", () -> events.contains("error 2000"));
        // The "default" point, already shown on the first start, is refused with 2000. "levelup"
        // still opens from the cache.
        assertEquals(Arrays.asList("show", "error 2000"), events);

        GZPushMessage.sharedInstance().showMessage("levelup");
        assertEquals(GZPushMessageActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("show", events.get(2));
    }

    @Test
    public void errorCodeFromServiceLeavesNoTriggerPoints() throws Exception {
        launch();
        nextStartedActivity();
        waitForImages(4);

        // A config with another bundle ID makes the service answer 1001, which the library logs.
        // After that, "levelup" is refused with 2000 even though its images are on disk.
        restartApp(startService(config -> config.replace("com.normelor.hiddenword", "com.example.other")));
        launch();
        waitFor("the init error", () -> ShadowLog.getLogsForTag("GZPushMessage").stream()
                .anyMatch(log -> log.msg.equals("onPushMessageInitError1001")));
        GZPushMessage.sharedInstance().showMessage("levelup");
        assertEquals(Arrays.asList("show", "error 2000"), events);
    }
}
