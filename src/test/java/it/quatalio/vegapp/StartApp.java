package it.quatalio.vegapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import it.quatalio.vegapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, as a person would with the permissions granted,
 * and prints what it shows: mvn -q test -Dtest=StartApp (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.NEEDED_PERMISSIONS);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("SplashScreenActivity shows: " + ((TextView) splash.findViewById(R.id.txtAppNameVersion)).getText());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreenActivity opens " + next.getComponent().getShortClassName() + (splash.isFinishing() ? " and finishes" : ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("MainActivity loads: " + shadowOf(main.wvMain).getLastLoadedUrl());
    }
}
