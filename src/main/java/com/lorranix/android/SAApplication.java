/*
 * Application that installs multidex before startup code runs, then applies the saved
 * "applicationLocale" preference or the system locale, sets the default font and creates one
 * RxLocation client with a 20-second timeout. The same locale choice is repeated on every
 * configuration change.
 */
package com.lorranix.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.patloew.rxlocation.RxLocation;
import com.lorranix.android.util.AppUtils;

import java.util.concurrent.TimeUnit;

public class SAApplication extends Application {
    public RxLocation locationClient = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the extra dex files load before onCreate or any other class
        // needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String lang = AppUtils.getPreference(getApplicationContext(), "applicationLocale");
        // A saved preference overrides the system locale.
        if(lang!=null){
            AppUtils.setLocale(lang, getApplicationContext());
        }else {
            AppUtils.locale = AppUtils.getSystemLocale();
        }
        Log.i("SAApp, locale", AppUtils.locale.toString());
        AppUtils.setDefaultFont(this, "MONOSPACE", "fonts/app_font.ttf");
        locationClient = new RxLocation(this);
        locationClient.setDefaultTimeout(20L, TimeUnit.SECONDS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated so the saved locale stays in effect after a configuration change.
        String lang = AppUtils.getPreference(getApplicationContext(), "applicationLocale");
        if(lang!=null){
            AppUtils.setLocale(lang, getApplicationContext());
        }else {
            AppUtils.locale = AppUtils.getSystemLocale();
        }
    }
}
