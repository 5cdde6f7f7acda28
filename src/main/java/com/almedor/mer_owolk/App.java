package com.almedor.mer_owolk;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context from the app's start, for helpers that are called without one.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
