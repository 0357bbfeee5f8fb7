/*
 * Shows the app name with a version label, then sends the user to MainActivity once every
 * permission in Constants.NEEDED_PERMISSIONS is held. If any permission is missing, it asks for
 * all of them with request code REQUEST_PERMISSIONS. onRequestPermissionsResult then either opens
 * MainActivity, or shows a toast and asks again, or stops asking. At startup each permission is
 * checked through Functions.hasPermission; in the callback the grant results are checked instead.
 */
package it.quatalio.vegapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import it.quatalio.vegapp.utils.Constants;
import it.quatalio.vegapp.utils.CustomActivity;
import it.quatalio.vegapp.utils.Functions;

public class SplashScreenActivity extends CustomActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        //mostro il nome e la versione dellapp
        TextView app_name_version = findViewById(R.id.txtAppNameVersion);
        // The version shown is a literal here, not read from the installed package.
        app_name_version.setText(getText(R.string.app_name) + " 2.2");

        if (hasAllPermissions(Constants.NEEDED_PERMISSIONS)) {
            openActivity(MainActivity.class);
            // finish removes the splash screen from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
        else {
            //request_permissions
            ActivityCompat.requestPermissions(SplashScreenActivity.this, Constants.NEEDED_PERMISSIONS, Constants.REQUEST_PERMISSIONS);
        }


    }

    /**
     * Stops at the first permission not held; an empty array makes it return true.
     */
    private boolean hasAllPermissions(String[] _neededPermission) {

        for (String permission: _neededPermission) {
            if (!Functions.hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int _requestCode, String[] _permissions, int[] _grantResults) {

        super.onRequestPermissionsResult(_requestCode, _permissions, _grantResults);

        if(checkRequestPermissionsResult(_grantResults)){
            openActivity(MainActivity.class);
            finish();
        } else {
            alert(R.string.must_accept_permissions);
            // The request code is not checked. The prompt repeats until every permission in
            // NEEDED_PERMISSIONS is granted, unless one is denied with "don't ask again": the
            // system would then deny at once, and asking again would loop.
            for (int i = 0; i < _permissions.length; i++) {
                if (_grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, _permissions[i])) {
                    return;
                }
            }
            ActivityCompat.requestPermissions(SplashScreenActivity.this, Constants.NEEDED_PERMISSIONS, Constants.REQUEST_PERMISSIONS);
        }
    }

    /**
     * True only when no result equals PERMISSION_DENIED; an empty array also yields true.
     */
    private Boolean checkRequestPermissionsResult(int[] _grantResults){

        for (int _grantResult : _grantResults) {
            if (_grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


}
