package com.renvivo.android.apps.authenticator;

import android.app.Application;

import com.renvivo.android.apps.authenticator.testability.DependencyInjector;

/**
 * Hands the application Context to {@link DependencyInjector} before any screen runs.
 */
public class AuthenticatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so every screen can rely on
        // the injector already holding this Context.
        DependencyInjector.configure(this);
    }
}
