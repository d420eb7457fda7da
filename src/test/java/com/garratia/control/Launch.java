package com.garratia.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppBootstrap;

/**
 * Starts the app in its host (the README's start command): Robolectric creates App from the
 * manifest, then MainActivity is launched; prints what it shows and what it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("app version: " + AppBootstrap.appVersion);
        System.out.println("device info: " + AppBootstrap.deviceInfo);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launched: " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "  ");
        ShadowLooper.idleMainLooper();

        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent);
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            System.out.println("started service: " + intent);
        }
        for (ShadowApplication.Wrapper receiver : shadow.getRegisteredReceivers()) {
            System.out.println("registered receiver: " + receiver.getBroadcastReceiver().getClass().getName());
        }
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName()
                + (view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
