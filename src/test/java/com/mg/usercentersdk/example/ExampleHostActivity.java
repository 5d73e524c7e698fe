package com.mg.usercentersdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.mg.usercentersdk.h5.H5AppManager;

/**
 * A game app's launcher Activity: the host's whole part is this one call.
 */
public class ExampleHostActivity extends Activity {
    static final String GAME_URL = "https://h5.example.com/game/index.html?channel=demo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        H5AppManager.initH5App(this, GAME_URL);
    }
}
