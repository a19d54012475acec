package com.dallelor.traintheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows whether the locker app is installed, and sets this theme in it when the button is tapped.
 */
public class MainActivity extends Activity {

    public boolean lockerSet;
    public Button setAsLockerButton;
    private TextView stateText;
    private PackageChangeReceiver lockerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.stateText = findViewById(R.id.state_text);
        this.setAsLockerButton = findViewById(R.id.set_as_locker_button);
        this.setAsLockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeSetTask task = new ThemeSetTask();
                task.activity = MainActivity.this;
                task.execute();
            }
        });
        updateState(this, currentState());

        // Follows the locker app's install and removal.
        this.lockerReceiver = new PackageChangeReceiver(getString(R.string.locker_package)) {
            @Override
            protected void onMatchedPackage() {
                updateState(MainActivity.this, currentState());
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(this.lockerReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.lockerReceiver);
        super.onDestroy();
    }

    /**
     * 1: the locker app is not installed; 2: it is, and this theme is not set yet; 3: the theme is set.
     */
    private int currentState() {
        if (!ThemeStorage.isPackageInstalled(this, getString(R.string.locker_package))) {
            return 1;
        }
        return this.lockerSet ? 3 : 2;
    }

    public void updateState(Context context, int state) {
        this.stateText.setText(context.getResources().getStringArray(R.array.locker_states)[state - 1]);
    }
}
