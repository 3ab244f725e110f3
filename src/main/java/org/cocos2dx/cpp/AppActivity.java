/*
 * Keeps the most recently created activity in a static field, so code without a Context can start
 * intents; it stays null until onCreate runs.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity; CommonFuncs reaches the running one through getInstance().
 */
public class AppActivity extends Activity {
    private static AppActivity instance = null;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
