/*
 * Drives SplashScreenActivity through its permission flow. With every permission in
 * NEEDED_PERMISSIONS already granted, it shows the app name with the version and opens
 * MainActivity at once. Otherwise it requests them. On a denial it shows a toast and asks again
 * only when the system says a rationale should be shown. The answer helper plays the system's part
 * by returning a permission result, and startedMainActivity reads the intents the activity
 * started.
 */
package it.quatalio.vegapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import it.quatalio.vegapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withPermissionsGrantedShowsVersionAndOpensMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.NEEDED_PERMISSIONS);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        TextView appNameVersion = activity.findViewById(R.id.txtAppNameVersion);
        // "2.2" is the version name, the same one FunctionsTest reads.
        assertEquals(activity.getString(R.string.app_name) + " 2.2", appNameVersion.getText().toString());
        assertTrue(startedMainActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionIsAskedAgainUntilAllAreGranted() {
        // Only CAMERA is granted, so POST_NOTIFICATIONS is missing and the request covers the
        // whole NEEDED_PERMISSIONS array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A true rationale flag for the denied permission is what makes the activity ask again
        // after the denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Constants.NEEDED_PERMISSIONS, first.requestedPermissions);

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.must_accept_permissions), ShadowToast.getTextOfLatestToast());
        // A new request object proves the permissions were requested again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(startedMainActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.must_accept_permissions), ShadowToast.getTextOfLatestToast());
        // With no rationale set, the same request stays the last one, so the denial is treated as
        // final.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    /** Answers the permission dialog as the system does: CAMERA granted, POST_NOTIFICATIONS as given. */
    private static void answer(SplashScreenActivity activity, int notificationsResult) {
        // Robolectric delivers a permission request as a started activity, so the intent taken
        // here is the one to answer.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Also drains any other started intents, none of which may be MainActivity before the
        // answer arrives.
        assertFalse(startedMainActivity(activity));
        // Results pair with names by position, so this grants CAMERA only if NEEDED_PERMISSIONS
        // lists it first and has exactly two entries.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, Constants.NEEDED_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED, notificationsResult}));
        // Idling lets the activity finish handling the result before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean startedMainActivity(SplashScreenActivity activity) {
        boolean found = false;
        // Drains every queued intent, so a later call sees only newly started ones; |= keeps the
        // loop going after a match.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            // Intents without a component, such as the permission request, are skipped.
            found |= started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
        }
        return found;
    }
}
