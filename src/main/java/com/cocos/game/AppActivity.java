package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

/** The game's activity; Vault reaches the app's preferences through it. */
public class AppActivity extends Activity {

    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
