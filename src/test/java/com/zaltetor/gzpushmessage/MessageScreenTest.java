/*
 * Opens the default message screen that starts at launch and checks it through its views and the
 * main looper's clock. The checks cover layout sizes in pixels, the countdown that keeps the close
 * button disabled, and clicks on the button, background and close. They also check back during the
 * countdown. Each test waits for all four images before showing "levelup", and asserts the exact
 * sequence of delegate events.
 */
package com.zaltetor.gzpushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 4: the message screen's layout, countdown, links and close. */
public class MessageScreenTest extends AppTestBase {

    @Test
    @Config(qualifiers = "w1280dp-h768dp-land-xhdpi")
    public void screenScalesTheDesignCountsDownAndCloses() throws Exception {
        launch();
        GZPushMessageActivity screen = openScreen(nextStartedActivity());

        View background = screen.findViewById(R.id.back_image);
        // At xhdpi the density is 2, so the 1280x768 dp screen is 2560x1536 px, and the background
        // fills it.
        assertEquals(2560, background.getLayoutParams().width);
        assertEquals(1536, background.getLayoutParams().height);
        RelativeLayout.LayoutParams button =
                (RelativeLayout.LayoutParams) screen.findViewById(R.id.confirm_image).getLayoutParams();
        assertEquals(Arrays.asList(1080, 1200, 400, 160),
                Arrays.asList(button.leftMargin, button.topMargin, button.width, button.height));

        ImageButton close = screen.findViewById(R.id.cancle_button);
        TextView timeText = screen.findViewById(R.id.timeText);
        // During the countdown the close button is disabled and shows no image.
        assertFalse(close.isEnabled());
        assertNull(close.getDrawable());
        // Advancing the looper's clock drives the countdown; after one second the text reads "3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3", timeText.getText().toString());
        // Three more seconds end the countdown: close becomes enabled and gets its image, and the
        // text is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(close.isEnabled());
        assertNotNull(close.getDrawable());
        assertEquals(View.GONE, timeText.getVisibility());

        // performClick returns false when no click listener is set, so the default message's
        // background does not react to clicks.
        assertFalse(background.performClick());
        close.performClick();
        assertTrue(screen.isFinishing());
        GZPushMessage.sharedInstance().showMessage("default");
        // Showing "default" again after its screen has closed is refused with 2000.
        assertEquals(Arrays.asList("show", "quit", "error 2000"), events);
        waitForImages(4);
    }

    @Test
    public void buttonAndBackgroundOpenTheirLinksInTheBrowser() throws Exception {
        launch();
        GZPushMessageActivity screen = openScreen(nextStartedActivity());
        screen.findViewById(R.id.confirm_image).performClick();
        assertBrowserOpened("http://www.example.com/play");
        assertTrue(screen.isFinishing());

        // Waits until all four images are on disk before showing "levelup".
        waitForImages(4);
        GZPushMessage.sharedInstance().showMessage("levelup");
        screen = openScreen(nextStartedActivity());
        screen.findViewById(R.id.back_image).performClick();
        assertBrowserOpened("http://www.example.com/levelup");
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("show", "click", "show", "click"), events);
    }

    @Test
    public void backDuringTheCountdownClosesTheScreenAndStopsItsTimer() throws Exception {
        launch();
        ActivityController<GZPushMessageActivity> controller =
                Robolectric.buildActivity(GZPushMessageActivity.class, nextStartedActivity()).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // Destroys the activity, then lets five seconds pass on the clock. The close button
        // staying disabled shows that the countdown no longer runs.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(controller.get().findViewById(R.id.cancle_button).isEnabled());

        waitForImages(4);
        GZPushMessage.sharedInstance().showMessage("levelup");
        assertEquals(GZPushMessageActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Back produced no "quit" event; the second "show" is the levelup screen.
        assertEquals(Arrays.asList("show", "show"), events);
    }

    private static void assertBrowserOpened(String url) throws Exception {
        Intent browser = nextStartedActivity();
        assertEquals(BROWSER, browser.getComponent());
        assertEquals(url, browser.getDataString());
    }
}
