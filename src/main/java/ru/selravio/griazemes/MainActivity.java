package ru.selravio.griazemes;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Silences the lint warning caused by the fixed portrait orientation set in onCreate.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GriazemesUpdaterPlugin.class);
        super.onCreate(savedInstanceState);

        // Keeps the screen in portrait whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // prevent device from sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // prevent device from sleep
        // Set again on every resume as well as in onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
