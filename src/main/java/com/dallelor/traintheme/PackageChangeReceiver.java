/*
 * Filters package broadcasts down to one package: onReceive compares the intent's data string with
 * "package:" plus the stored name and calls onMatchedPackage only on an exact match.
 */
package com.dallelor.traintheme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PackageChangeReceiver extends BroadcastReceiver
{
    public String packageName;

    public PackageChangeReceiver( String packageName ) {
        this.packageName = packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For packageName "a.b", only the data string "package:a.b" matches.
        if ( intent.getDataString().equals( "package:" + this.packageName ) ) {
            onMatchedPackage();
        }
    }

    /**
     * Called when the broadcast's data refers to the watched package.
     */
    protected abstract void onMatchedPackage();

}
