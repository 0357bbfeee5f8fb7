/*
 * Exercises CustomActivity's shared screen helpers through a MainActivity instance, the concrete
 * screen built on it. Dialogs, the progress dialog, toasts, activity starts and the blocking delay
 * are each called on that instance. Results are read from Robolectric's shadows after idling the
 * main looper, so work the helpers queue there has run. The controller is kept so a test can move
 * the screen out of the resumed state.
 */
package it.quatalio.vegapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import it.quatalio.vegapp.MainActivity;
import it.quatalio.vegapp.R;
import it.quatalio.vegapp.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** CustomActivity as the app's screens use it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
    private ActivityController<MainActivity> controller;
    /**
     * Typed as CustomActivity so only the base class's methods are called.
     */
    private CustomActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void dialogsShowTitleMessageAndButton() {
        // The caller supplies icon, title, message and button text; the dialog cannot be
        // cancelled, so only its button closes it.
        activity.createDialog(R.drawable.offline, "Titolo", "Messaggio", "Chiudi");
        AlertDialog dialog = latestAlertDialog();
        assertEquals("Titolo", shadowOf(dialog).getTitle().toString());
        assertEquals("Messaggio", shadowOf(dialog).getMessage().toString());
        assertEquals("Chiudi", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // The no-internet alert fills the same dialog from string resources with an OK button.
        activity.alertNoInternetConnection();
        dialog = latestAlertDialog();
        assertEquals(activity.getString(R.string.err_no_internet_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.err_no_internet), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void retryOnNoInternetDialogReopensTheScreen() {
        activity.alertNoInternetDialog();
        AlertDialog dialog = latestAlertDialog();
        assertEquals(activity.getString(R.string.err_no_internet), shadowOf(dialog).getMessage().toString());
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());
        // Retry starts MainActivity anew; the click's handler runs only once the looper is idled.
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressDialogIsShownUpdatedAndDismissed() {
        activity.showProgressDialog("Attendere", "Caricamento");
        // Idling first lets any queued show run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The title and message setters change the dialog already showing rather than creating a
        // new one.
        activity.setProgressDialogTitle("Invio");
        activity.setProgressDialogMessage("Foto 1 di 2");
        assertEquals("Invio", shadowOf(progress).getTitle().toString());
        assertEquals("Foto 1 di 2", shadowOf(progress).getMessage().toString());

        activity.dismissProgressDialog();
        // The idle lets a queued dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void toastsAreDroppedWhileNotActive() {
        activity.alert("Salvato");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salvato", ShadowToast.getTextOfLatestToast());

        // Pausing makes the screen inactive; a toast requested then is dropped, so the count stays
        // at the first one.
        controller.pause();
        activity.alert(R.string.must_accept_permissions);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void opensScreensAndWaits() {
        activity.openActivity(SplashScreenActivity.class);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Bundle extra = new Bundle();
        extra.putString("ordine", "42");
        // The bundle travels as one parcelable extra under the given key.
        activity.openActivity(SplashScreenActivity.class, "dati", extra);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.<Bundle>getParcelableExtra("dati").getString("ordine"));

        long start = System.nanoTime();
        // delay blocks the calling thread: at least 50 ms, that is 50,000,000 ns, must pass before
        // it returns.
        activity.delay(50);
        assertTrue(System.nanoTime() - start >= 50_000_000L);
    }

    private static AlertDialog latestAlertDialog() {
        // Runs queued main-thread work first so a dialog shown through it is the one returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
