/*
 * Base activity that, when AppUtils reports notifications are supported, registers a receiver for
 * AppUtils.NOTIFICATION_ACTION in onCreate and unregisters it in onDestroy. It logs each lifecycle
 * step and records the most recently created instance in a static weak reference.
 * getSupportFragmentManager uses that reference: while a different, still-live instance is
 * recorded, fragment work requested from any other instance goes to the newest one's manager.
 * Screen enter, exit and create events also go to AppLog unless a subclass clears logScreenEvents.
 */
package com.lorranix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorranix.android.util.AppUtils;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity {


  /**
   * Logs every extra, shows a non-empty "message" extra through AppUtils.showMessage, then aborts
   * the broadcast so lower-priority receivers of an ordered broadcast never get it.
   */
  private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent i) {
      if (i != null) {
        Bundle bundle = i.getExtras();
        String alert = bundle.getString("message");
        for (String key : bundle.keySet()) {
          Log.i("NotificationService", "App reveiver:" + key + "=" + bundle.getString(key) + "\n");
        }
        if (alert != null && alert.length()>0) {
          AppUtils.showMessage(alert, "Notification", BaseActivity.this, false);
        }
        abortBroadcast(); //Block full broadcast from happening
      }
    }
  };

  /**
   * Overwritten by each onCreate, so it points at the last created instance; being weak, it does
   * not keep a finished activity from being collected.
   */
  private static WeakReference<FragmentActivity> activeActivity = null;

  @Override
  public FragmentManager getSupportFragmentManager() {
    // get() is checked for null because the referenced activity can be collected between calls.
    if (activeActivity != null && this != activeActivity.get()
            && activeActivity.get() != null) {
      return activeActivity.get().getSupportFragmentManager();
    }
    return super.getSupportFragmentManager();
  }

  @Override
  public void onAttachedToWindow(){
    super.onAttachedToWindow();
    getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    Log.d("AppActivity", "onRestart: " + getClass().getName());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Guarded by the same check used for registration in onCreate, so unregister only runs when a
    // matching register happened.
    if(AppUtils.isNotificationSupported()) unregisterReceiver(notificationReceiver);
    Log.d("AppActivity", "onDestroy: " + getClass().getName());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Log.i("Restore", "onRestoreInstanceState: " + toString());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.i("Restore", "onSaveInstanceState: " + toString());
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("AppActivity", "onResume: " + getClass().getName());

    if(logScreenEvents){
      AppLog.log("Entering Screen:"+this.getClass().getSimpleName());
    }
  }

  @Override
  public void onLowMemory(){
    super.onLowMemory();
    AppLog.logWarning("LOW MEMORY CALLED");
    isTaskRoot();
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d("AppActivity", "onStop: " + getClass().getName());

    if(logScreenEvents){
      AppLog.log("Exiting Screen:"+this.getClass().getSimpleName());
    }
  }

  /**
   * Gives layout onClick attributes, which need a public method taking a View, a way to trigger
   * normal back handling.
   */
  public void onBackPressed(View v){
    onBackPressed();
  }

  @Override
  public void onPause(){
    super.onPause(); // Always call the superclass method first
    Log.d("AppActivity", "onPause: " + getClass().getName());
  }

  /**
   * Read in onCreate, onResume and onStop; a subclass can set it false to silence the AppLog
   * screen entries.
   */
  protected boolean logScreenEvents = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("AppActivity", "onCreate: " + getClass().getName());
    if(AppUtils.isNotificationSupported()){
      AppUtils.initNotifications(this);
      AppUtils.registerNotifications(this);
      IntentFilter filter = new IntentFilter(AppUtils.NOTIFICATION_ACTION);
      // On API 33 and above the receiver is registered as not exported, so broadcasts from other
      // apps don't reach it; older versions use the plain overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED);
      else registerReceiver(notificationReceiver, filter);
    }
    // Set after registration, so the static reference always names the instance whose onCreate ran
    // last.
    activeActivity = new WeakReference<FragmentActivity>(BaseActivity.this);
    if(logScreenEvents){
      AppLog.log("OnCreate Screen:"+this.getClass().getSimpleName());
    }

  }
}
