// A stand-in for the game engine's main activity (the game's own code, not this SDK); the game
// calls the SDK from here. The manifest and the main_activity setting name it.
package com.quavavex.diggy.cn.mg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class GameMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
