package com.dallelor.traintheme;

import android.os.AsyncTask;

/**
 * Copies the theme files in a background thread.
 */
public final class ThemeSetTask extends AsyncTask {

    /**
     * Must be set before execute(), since both background and UI steps dereference it.
     */
    public MainActivity activity;

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Runs off the UI thread. activateTheme does file I/O and reports whether the theme was set.
        return ThemeStorage.activateTheme(this.activity, this.activity.getResources().getString(R.string.theme_slug));
    }

    @Override
    protected final void onPostExecute(Object output) {
        super.onPostExecute(output);
        // Runs on the UI thread and marks the locker as set only when the theme was activated.
        if (!(Boolean) output) {
            return;
        }
        this.activity.lockerSet = true;
        this.activity.updateState(this.activity, 3);
        this.activity.setAsLockerButton.setText(this.activity.getResources().getString(R.string.set_as_screen_locker_success));
        this.activity.setAsLockerButton.setBackgroundColor(this.activity.getResources().getColor(R.color.background_button_selected));
    }

}
