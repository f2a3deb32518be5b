/*
 * Keeps the application context in a static field as the process starts, so code holding no
 * Context can reach it through getContext; it reads null before onCreate has run.
 */
package com.normetor.cloudserver;

import android.app.Application;
import android.content.Context;

/**
 * Gives the static helpers in utils the application context.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
