package com.zallarix.app;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the parts that run without one
 * handed in, such as the Telecom connection callbacks.
 */
public class DracariApplication extends Application {

    private static volatile Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The application context, or null before the Application was created. */
    static Context context() {
        return context;
    }
}
