package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.zaltetor.gzpushmessage.GZPushMessage;

/**
 * Launcher: a plain Activity standing in for the game engine's own, which is not part of this
 * source; it starts the push-message library.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this Activity, after super.onCreate, and hands the Activity to
        // the library.
        GZPushMessage.sharedInstance().initPushMessage(this);
    }
}
