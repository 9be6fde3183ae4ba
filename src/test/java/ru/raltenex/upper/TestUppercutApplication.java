package ru.raltenex.upper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * A device grants the manifest's normal permissions at install; Robolectric grants none, and Parse
 * sends nothing saved with saveEventually without ACCESS_NETWORK_STATE.
 */
public class TestUppercutApplication extends UppercutApplication {

    @Override
    public void onCreate() {
        // The permissions are granted before super.onCreate, so they already hold when Parse
        // initializes.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
