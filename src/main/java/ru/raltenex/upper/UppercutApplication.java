package ru.raltenex.upper;

import android.app.Application;

import com.parse.Parse;

import ru.raltenex.uppercut.R;

/**
 * Starts the Parse SDK for the leaderboard, with the application id and server address kept in the
 * string resources.
 */
public class UppercutApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so every later Parse query or save finds
        // this configuration.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parseApplicationId))
                .server(getString(R.string.parseServer))
                .build());
    }
}
