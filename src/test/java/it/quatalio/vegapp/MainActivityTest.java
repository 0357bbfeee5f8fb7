/*
 * Drives MainActivity under Robolectric through the entry points the portal page and the system
 * use: the WebView's client callbacks, the "AndroidDevice" JavaScript bridge, activity results and
 * saved instance state. Each test starts from a freshly set-up activity. It then checks what
 * reached the page through the shadow WebView's last loaded URL or last evaluated script, or what
 * left the app as a started intent. Upload calls sent to the page are split by the UPLOAD pattern
 * into the Base64 image and the file name, so the image can be decoded and measured.
 */
package it.quatalio.vegapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.journeyapps.barcodescanner.CaptureActivity;

import it.quatalio.vegapp.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_PAGE = "https://portal.example//indexmini.php";
    private static final String PORTAL_PAGE = "https://portal.example/home.php";
    /**
     * The "javascript:" prefix is optional because camera uploads are read from loaded URLs, which
     * carry it, while picked images are read from evaluated script; group 1 is the Base64 JPEG and
     * group 2 the file name.
     */
    private static final Pattern UPLOAD = Pattern.compile("(?:javascript:)?datiUploadFileBS\\('(.+)', '(.+)'\\)");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    private MainActivity.JavascriptBridgeInterface bridge;

    @Before
    public void setUp() {
        // setup() runs create, start, resume and visible, so the start page is already loaded and
        // the bridge registered when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.wvMain);
        // Looked up by the name under which MainActivity exposes it to page script; the first test
        // asserts it is not null.
        bridge = (MainActivity.JavascriptBridgeInterface) webView.getJavascriptInterface("AndroidDevice");
    }

    @Test
    public void loadsStartPageWithBridgeAndStoresFcmToken() {
        assertEquals(START_PAGE, webView.getLastLoadedUrl());
        assertTrue(activity.wvMain.getSettings().getJavaScriptEnabled());
        assertTrue(activity.wvMain.getSettings().getDomStorageEnabled());
        assertNotNull(bridge);
        // The token saved under "fcmToken" must equal the one Firebase reports, so setup alone is
        // expected to fetch and store it.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), SPHelper.getValue(activity, "fcmToken", ""));
    }

    @Test
    public void savedLoginGoesOnceToPortalPagesOnly() {
        // The password holds a double quote so the later check can see it escaped inside the
        // generated script.
        bridge.saveUserPasswordToAndroid("mario", "se\"greta");
        assertEquals("mario", SPHelper.getValue(activity, "userSaved", ""));
        assertEquals("se\"greta", SPHelper.getValue(activity, "passwordSaved", ""));

        WebViewClient client = webView.getWebViewClient();
        // A finished page outside the portal leaves the start page as the last loaded URL, meaning
        // no credentials script was sent there.
        client.onPageFinished(activity.wvMain, "https://other.example/login");
        assertEquals(START_PAGE, webView.getLastLoadedUrl());

        client.onPageFinished(activity.wvMain, PORTAL_PAGE);
        // The saved values arrive as a setUserPasswordToInputs call with each argument in double
        // quotes and the inner quote escaped as \".
        assertEquals("javascript:setUserPasswordToInputs(\"mario\", \"se\\\"greta\")", webView.getLastLoadedUrl());

        // Loading and finishing the portal page again leaves that URL last, so the credentials are
        // injected only the first time.
        activity.wvMain.loadUrl(PORTAL_PAGE);
        client.onPageFinished(activity.wvMain, PORTAL_PAGE);
        assertEquals(PORTAL_PAGE, webView.getLastLoadedUrl());
    }

    @Test
    public void portalLinksStayInsideMapsAndOtherSitesOpenOutside() {
        WebViewClient client = webView.getWebViewClient();
        // false lets the WebView load portal pages itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.wvMain, PORTAL_PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the WebView does not load the link; an ACTION_VIEW intent hands the same URL
        // to another app, here for a maps link and below for any non-portal site.
        assertTrue(client.shouldOverrideUrlLoading(activity.wvMain, "https://maps.app.goo.gl/abc"));
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://maps.app.goo.gl/abc", maps.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(activity.wvMain, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void alertShowsDialogWithMessage() {
        JsResult result = new JsResult(r -> { });
        // true tells the WebView the app handles the alert itself; the dialog carries the app name
        // as title and an OK button, and the result is already confirmed when the test reads it.
        assertTrue(webView.getWebChromeClient().onJsAlert(activity.wvMain, PORTAL_PAGE, "Ordine salvato", result));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("Ordine salvato", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(result.getResult());
    }

    @Test
    public void promptReturnsTypedTextOrCancels() {
        WebChromeClient chrome = webView.getWebChromeClient();
        JsPromptResult confirmed = new JsPromptResult(r -> { });
        // The prompt's default text "1" is preloaded into the input field.
        assertTrue(chrome.onJsPrompt(activity.wvMain, PORTAL_PAGE, "Quantità?", "1", confirmed));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quantità?", ((TextView) dialog.findViewById(R.id.prompt_message_text)).getText().toString());
        EditText input = dialog.findViewById(R.id.prompt_input_field);
        assertEquals("1", input.getText().toString());
        input.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listeners through a main-looper message, so it is
        // idled before the result is read; confirming passes the edited text "3" back to the
        // script.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed.getResult());
        assertEquals("3", confirmed.getStringResult());

        JsPromptResult cancelled = new JsPromptResult(r -> { });
        chrome.onJsPrompt(activity.wvMain, PORTAL_PAGE, "Quantità?", "1", cancelled);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels the JsPromptResult rather than confirming an empty string.
        assertTrue(((ShadowJsResult) Shadow.extract(cancelled)).wasCancelled());
    }

    @Test
    public void downloadOpensItsUrl() {
        // Downloads are not saved by the app: the URL is opened with ACTION_VIEW.
        webView.getDownloadListener().onDownloadStart("https://portal.example/doc.pdf", "agent", "attachment", "application/pdf", 100);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://portal.example/doc.pdf", download.getDataString());
    }

    // Under Robolectric, MediaStore.Images.Media.getBitmap gives a 100x100 image whatever the file
    // holds, so the scaled sizes below are those of a square photo.
    @Test
    public void cameraPhotoIsScaledAndSentToPage() {
        // photoMaxWidth is stored before the camera call so MainActivity can read it from
        // preferences; with 400 here and the 100x100 test image, the page is expected to get a
        // 300x300 JPEG.
        SPHelper.setValue(activity, "photoMaxWidth", 400);
        // The argument becomes the file name suffix, so index 3 yields foto_3.jpg in both the
        // output URI and the upload call.
        bridge.aggiungiFileBSCamera(3);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://it.quatalio.vegapp.images/images/foto_3.jpg", output.toString());

        // No data intent is passed because the camera writes to the EXTRA_OUTPUT URI; the activity
        // must find the photo from what it kept when it launched the camera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        Matcher upload = UPLOAD.matcher(webView.getLastLoadedUrl());
        assertTrue(upload.matches());
        assertEquals("foto_3.jpg", upload.group(2));
        Bitmap sent = decode(upload.group(1));
        assertEquals(300, sent.getWidth());
        assertEquals(300, sent.getHeight());

        // The screen may be destroyed and made again while the camera is open.
        bridge.aggiungiFileBSCamera(4);
        Bundle state = new Bundle();
        // The pending photo index has to survive this save and destroy for the recreated activity
        // to name the upload foto_4.jpg.
        controller.pause().stop().saveInstanceState(state).destroy();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).get();
        // Called directly because the recreated activity never started the camera itself, so the
        // foto_4.jpg name can only come from what the first instance left behind.
        recreated.onActivityResult(0, Activity.RESULT_OK, null);
        Matcher afterRecreate = UPLOAD.matcher(shadowOf(recreated.wvMain).getLastLoadedUrl());
        assertTrue(afterRecreate.matches());
        assertEquals("foto_4.jpg", afterRecreate.group(2));
    }

    @Test
    public void pickedImagesAreSentOneAfterAnother() {
        bridge.aggiungiFileBSDocument(5);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Two picked files arrive as ClipData items, and each becomes its own upload.
        ClipData picked = ClipData.newRawUri("", image("a.jpg"));
        picked.addItem(new ClipData.Item(image("b.jpg")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);

        // Picked images go through evaluateJavascript; with no photoMaxWidth set in this test, the
        // first is expected 560 pixels wide.
        Matcher first = UPLOAD.matcher(webView.getLastEvaluatedJavascript());
        assertTrue(first.matches());
        assertEquals("foto_5.jpg", first.group(2));
        assertEquals(560, decode(first.group(1)).getWidth());
        // Completing the first script's callback is what triggers the second upload, so images are
        // sent one at a time; the index then advances from 5 to 6.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        Matcher second = UPLOAD.matcher(webView.getLastEvaluatedJavascript());
        assertTrue(second.matches());
        assertEquals("foto_6.jpg", second.group(2));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        // A single pick comes back in the intent's data URI instead of ClipData and must still be
        // uploaded under the given index.
        bridge.aggiungiFileBSDocument(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(image("c.jpg")));
        Matcher single = UPLOAD.matcher(webView.getLastEvaluatedJavascript());
        assertTrue(single.matches());
        assertEquals("foto_1.jpg", single.group(2));
    }

    @Test
    public void scanResultIsSentToPage() {
        bridge.scanCodeBS();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan sends nothing, leaving the start page as the last loaded URL.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(START_PAGE, webView.getLastLoadedUrl());

        bridge.scanCodeBS();
        // The scanned text is read from the SCAN_RESULT extra and passed, quoted, to datiQRCodeBS.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8001234567890"));
        assertEquals("javascript:datiQRCodeBS(\"8001234567890\")", webView.getLastLoadedUrl());
    }

    @Test
    public void fcmTokenGoesToPortalPagesOnly() {
        String token = SPHelper.getValue(activity, "fcmToken", "");
        bridge.getFcmToken();
        // Idling runs any work the bridge queued on the main thread before the last URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setFcmToken(\"" + token + "\")", webView.getLastLoadedUrl());

        // Once the WebView is on another site the same call sends nothing, so the token only
        // reaches portal pages.
        activity.wvMain.loadUrl("https://other.example/");
        bridge.getFcmToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://other.example/", webView.getLastLoadedUrl());
    }

    @Test
    public void refreshSendsStoredToken() {
        // Refresh sends the value already stored under "fcmToken".
        bridge.refreshFcmToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setFcmToken(\"" + SPHelper.getValue(activity, "fcmToken", "") + "\")", webView.getLastLoadedUrl());
    }

    @Test
    public void appVersionIsTheManifestVersionCode() {
        bridge.getAppVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // 22 is the app's version code, the same value FunctionsTest gets from
        // getCurrentVersionCode.
        assertEquals("javascript:setAppVersion(22)", webView.getLastLoadedUrl());
    }

    @Test
    public void rotationRestoresPageWithoutLoadingStartPage() {
        // The pushed history entry is what saveInstanceState stores for the WebView to bring back.
        webView.pushEntryToHistory(PORTAL_PAGE);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create(state);
        // Created from saved state, the activity must not load the start page, which would replace
        // the page being restored.
        assertNull(shadowOf(rotated.get().wvMain).getLastLoadedUrl());
        rotated.start().restoreInstanceState(state);
        // restoreInstanceState returns the WebView to the portal page pushed before the rotation.
        assertEquals(PORTAL_PAGE, rotated.get().wvMain.getUrl());
    }

    @Test
    public void backKeyDoesNothing() {
        // Both halves of a back press are sent so a handler on either key event is exercised; the
        // activity must stay open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    private Uri image(String name) {
        // Builds a file: URI under the app's cache dir, the form a picker result carries in these
        // tests.
        return Uri.fromFile(new File(activity.getCacheDir(), name));
    }

    private static Bitmap decode(String base64) {
        // DEFAULT decoding ignores line breaks, so wrapped and unwrapped payloads both decode.
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
