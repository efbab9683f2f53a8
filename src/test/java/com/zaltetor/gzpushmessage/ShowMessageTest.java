/*
 * Shows a trigger point after the images are downloaded and waits for the service to get its
 * Display report. It also drives each refusal in turn and checks the code the delegate receives.
 */
package com.zaltetor.gzpushmessage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: showMessage of a trigger point, and each reason it is refused. */
public class ShowMessageTest extends AppTestBase {

    @Test
    public void showMessageOpensScreenAndReportsDisplay() throws Exception {
        launch();
        openScreen(nextStartedActivity()).findViewById(R.id.cancle_button).performClick();
        waitForImages(4);

        GZPushMessage.sharedInstance().showMessage("levelup");
        assertEquals(GZPushMessageActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("show", "quit", "show"), events);
        // The levelup message is expected to report as PID "levelup", MessageID "2".
        waitForReport("levelup", "2");
    }

    @Test
    public void refusalsTellTheDelegateWhy() throws Exception {
        // A call made before launch is refused with 2003.
        GZPushMessage.sharedInstance().showMessage("default");
        launch();
        Intent defaultScreen = nextStartedActivity();
        // "levelup" is asked for while the default screen's intent has started but that screen is
        // not open yet; this call is refused with 2002.
        GZPushMessage.sharedInstance().showMessage("levelup");
        openScreen(defaultScreen).findViewById(R.id.cancle_button).performClick();
        // An unknown point gets 2000.
        GZPushMessage.sharedInstance().showMessage("nosuchpoint");

        waitForImages(4);
        File background2 = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                md5Hex(new File("stubs/data/background2.png")) + ".png");
        // Overwrites the local copy of the levelup background, so its bytes no longer match its
        // MD5 name. The next call gets 2001, and the call after it gets 2000.
        Files.write(background2.toPath(), "not the image".getBytes());
        GZPushMessage.sharedInstance().showMessage("levelup");
        GZPushMessage.sharedInstance().showMessage("levelup");

        assertEquals(Arrays.asList("error 2003", "show", "error 2002", "quit", "error 2000", "error 2001", "error 2000"),
                events);
    }
}
