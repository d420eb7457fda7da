/*
 * Prints one run of the app's start rather than asserting anything. It reports the Application
 * class, AppBootstrap's version and device info, and then launches MainActivity. If that launch
 * started the hall's MainActivity, it launches that one too with the same intent. shows prints
 * each activity's view tree through print and runs the main looper so that posted work and dialogs
 * appear. It then drains the started activities and services, returning the hall intent if one was
 * among them. Registered receivers are printed last, after both launches.
 */
package com.garratia.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppBootstrap;

/**
 * Starts the app in its host (the README's start command): Robolectric creates App from the
 * manifest, then MainActivity is launched, then the hall's MainActivity from the intent it
 * started; prints what each shows and what it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("app version: " + AppBootstrap.appVersion);
        System.out.println("device info: " + AppBootstrap.deviceInfo);

        // shows returns null when the launcher did not start the hall, in which case the second
        // launch is skipped.
        Intent hall = shows(Robolectric.buildActivity(MainActivity.class).setup().get(), app);
        if (hall != null) {
            shows(Robolectric.buildActivity(com.prinenia.hall.activity.MainActivity.class, hall).setup().get(), app);
        }
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            System.out.println("registered receiver: " + receiver.getBroadcastReceiver().getClass().getName());
        }
    }

    /** Prints what the activity shows and starts; answers the intent it started for the hall's MainActivity. */
    private static Intent shows(Activity activity, Application app) {
        System.out.println("launched: " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "  ");
        // Idling before checking for dialogs and started intents lets work posted during create
        // run first.
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("dialog shown: " + ShadowDialog.getLatestDialog().getClass().getName());
        }

        ShadowApplication shadow = shadowOf(app);
        Intent hall = null;
        // getNextStartedActivity removes what it returns, so the loop empties the queue. If
        // several hall intents appear, the last one is kept.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent);
            // Comparing whole ComponentNames requires both the app's package and the hall class,
            // not the class name alone.
            if (new ComponentName(app, com.prinenia.hall.activity.MainActivity.class).equals(intent.getComponent())) {
                hall = intent;
            }
        }
        // Started services are drained the same way so they do not show up again in the next
        // call's output.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            System.out.println("started service: " + intent);
        }
        return hall;
    }

    private static void print(View view, String indent) {
        // Views with no id print no name. "(hidden)" covers both INVISIBLE and GONE.
        System.out.println(indent + view.getClass().getName()
                + (view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of the tree adds two more spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
