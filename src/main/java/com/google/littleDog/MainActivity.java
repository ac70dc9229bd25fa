package com.google.littleDog;

import android.app.Activity;
import android.os.Bundle;

/** The host app: the shortest activity that wires the SDK in. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LittleDog.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LittleDog.onResume(this);
    }

    @Override
    protected void onPause() {
        LittleDog.onPause();
        super.onPause();
    }
}
