/*
 * Shows a web portal inside a WebView and gives its pages access to native features through a
 * JavaScript bridge. Navigation to the portal's own scheme and host stays in the WebView, while
 * map links, other sites and downloads go to external apps through ACTION_VIEW intents. Page
 * scripts call JavascriptBridgeInterface to start camera capture, multi-image picking, code
 * scanning, credential saving, and FCM token or version queries. Results return to the page as
 * calls to page functions such as datiUploadFileBS, datiQRCodeBS, setFcmToken and setAppVersion.
 * Image file names share the generalImageIndex counter, and the camera file path survives activity
 * recreation through the saved-state bundle.
 */
package it.quatalio.vegapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.quatalio.vegapp.utils.Constants;
import it.quatalio.vegapp.utils.CustomActivity;
import it.quatalio.vegapp.utils.Functions;
import it.quatalio.vegapp.utils.SPHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CustomActivity {
    /**
     * Maximum width for images sent to the page; with IMG_COMPRESSION_RATIO this gives a height of
     * 1000 * 0.75 = 750.
     */
    public static final int DEFAULT_PHOTO_WIDTH = 1000;
    public static final int DEFAULT_PHOTO_QUALITY = 75;
    public static final float IMG_COMPRESSION_RATIO = 0.75f;
    /**
     * isPortalUrl compares only the scheme and host of this value, so every path under it counts
     * as portal.
     */
    private static final String HOST = "https://portal.example";
    private static final String WWW_ROOT= HOST + "/";
    private static final String START_PAGE = HOST + "//indexmini.php";
    private static final String SUBFOLDER = "/";
    protected WebView wvMain;
    /**
     * Becomes true after the first portal page finishes loading, so credentials are injected once
     * per activity instance; it is not saved in the bundle, so a recreated activity starts at
     * false again.
     */
    Boolean isLoggedIn = false;
    /**
     * Set by captureImage and by the gallery branch of onActivityResult, then cleared to null once
     * the image has been handled.
     */
    File file;
    ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Absolute path of the camera output file; it is written to the saved-state bundle so
     * onActivityResult can still find the file if the activity was recreated while the camera was
     * open.
     */
    String path;
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Queue of picked images that processNextImage works through using currentImageIndex; it is
     * replaced with an empty list when a run ends.
     */
    private List<Uri> selectedUris = new ArrayList<>();
    private int currentImageIndex = 0;
    /**
     * Number used in foto_N.jpg names; the bridge sets it to numero - 1 before each capture or
     * pick, and every processNextImage call increments it first, so picking two images with numero
     * 1 sends foto_1 and foto_2 and the final call leaves the counter at 3.
     */
    private int generalImageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        wvMain = findViewById(R.id.wvMain);
        // 1. Abilito il supporto di JavaScript
        WebSettings webSettings = wvMain.getSettings();
        // Required both for the portal's scripts and for the bridge and javascript: URLs used
        // below.
        webSettings.setJavaScriptEnabled(true);

        // 2. Implemento il WebViewClient: i link di Google Maps e quelli fuori dal portale vengono
        //    aperti esternamente, le pagine del portale restano all'interno della WebView
        wvMain.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isLoggedIn && isPortalUrl(url)) {
                    //carico utente e password se ci sono stati salvati in Shared Preferences
                    String userSaved = SPHelper.getValue(MainActivity.this, SPHelper.USER_SAVED, SPHelper.DEFAULT_USER_SAVED);
                    String passwordSaved = SPHelper.getValue(MainActivity.this, SPHelper.PASSWORD_SAVED, SPHelper.DEFAULT_PASSWORD_SAVED);
                    // JSONObject.quote wraps each value in double quotes and escapes it, so the
                    // page function receives valid JavaScript string literals.
                    runOnUiThread(() -> wvMain.loadUrl("javascript:setUserPasswordToInputs(" + JSONObject.quote(userSaved) + ", " + JSONObject.quote(passwordSaved) + ")"));
                    isLoggedIn = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; the map checks look at the
                // whole URL, so a portal URL containing one of those strings still goes out.
                if (isPortalUrl(url) &&
                    !url.contains("www.google.com/maps") &&
                    !url.contains("goo.gl/maps/") &&
                    !url.contains("maps.google.com") &&
                    !url.contains("maps.app.goo.gl")
                ) {
                    return false;
                }

                // Any other URL is handed to whichever app handles ACTION_VIEW, and returning true
                // stops the WebView from loading it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                return true;
            }

       });
        // Abilito i WebStorage per la WebView
        wvMain.getSettings().setDomStorageEnabled(true);
        //Implemento il metodo onJsAlert per visualizzare i messaggi di alert di javascript
        wvMain.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext())
                        .setTitle(MainActivity.this.getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                // result.confirm() runs right after show(), so the script continues without
                // waiting for the user to press OK.
                b.create().show();
                result.confirm();
                // Returning true stops the WebView from showing its own default alert.
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Inflate the prompt dialog layout
                final View v      = LayoutInflater.from(MainActivity.this).inflate(R.layout.javascript_prompt_dialog, null);

                // Update the prompt message text
                ((TextView) v.findViewById(R.id.prompt_message_text)).setText(message);
                // Update the input field with the supplied default value
                ((EditText) v.findViewById(R.id.prompt_input_field)).setText(defaultValue);

                // Build the alert dialog
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.app_name)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The field is read at click time, so the script's prompt() receives
                            // what the user typed rather than defaultValue.
                            String value = ((EditText) v.findViewById(R.id.prompt_input_field)).getText().toString();
                            result.confirm(value);
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();

                // Return true to indicate that the JavaScript prompt was handled
                return true;
            }

        });

        // Downloads are not saved in the app; the URL is opened by an external app through
        // ACTION_VIEW.
        wvMain.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri source = Uri.parse(url);
            // Make a new intent to open the file
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Passing URL of file to be downloaded
            intent.setData(source);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Start download
            startActivity(intent);
        });

        // 3. Inizializzo l'istanza della classe che fornisce l'implementazione dei Javascript Bindings nella webview
        wvMain.addJavascriptInterface(new JavascriptBridgeInterface(), Constants.JS_INTERFACE_NAME);

        // 4. Carico la pagina di login
        if (savedInstanceState == null) {
            // 5. Carico il browser solo se la pagina si avvia e non viene riavviata come tipicamente
            //    succede quando si gira telefono o tablet

            wvMain.loadUrl(START_PAGE);
        }

        // The completion listener discards the result, so a failed subscription is not reported.
        FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC)
            .addOnCompleteListener(task -> task.isSuccessful());

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The token is stored only on success and later read through getStoredToken by
                    // the bridge methods.
                    MyFirebaseMessagingService.setToken(getApplicationContext(), task.getResult());
                }
            });

        // The AndroidX launcher must be registered here, before the activity starts; its results
        // arrive in this callback and not in onActivityResult.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                // Gestisci le immagini selezionate
                Intent data = result.getData();
                // When several images are selected they come back as ClipData; a single pick may
                // come only through getData(), which the else branch handles.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // Se sono state selezionate più immagini
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri imageUri = clipData.getItemAt(i).getUri();
                        selectedUris.add(imageUri);
                    }
                } else {
                    // Se è stata selezionata una sola immagine
                    Uri imageUri = result.getData().getData();
                    selectedUris.add(imageUri);
                }
                // Inizia l'elaborazione delle immagini
                currentImageIndex = 0;
                // Starts the one-at-a-time upload chain from the first queued image.
                processNextImage();
            }
        });
    }

    private void processNextImage() {
        // The increment runs before the end check, so the final call that finds no more images
        // still advances the counter.
        generalImageIndex++;
        if (currentImageIndex >= selectedUris.size()) {
            // Elaborazione completata
            selectedUris = new ArrayList<>();
            return;
        }

        Uri imageUri = selectedUris.get(currentImageIndex);
        try {
            // Uses a fixed 1000x560 box at quality 75, not the stored camera settings.
            String base64Image = Functions.compressImage(this, imageUri, DEFAULT_PHOTO_WIDTH, 560, DEFAULT_PHOTO_QUALITY);
            String fileName = "foto_" + generalImageIndex + ".jpg";

            // Invio l'immagine alla pagina e passo alla successiva al termine
            wvMain.evaluateJavascript("datiUploadFileBS('" + base64Image + "', '" + fileName + "')", value -> {
                currentImageIndex++;
                processNextImage();
            });
        } catch (Exception e) {
            e.printStackTrace();
            // L'immagine che non si riesce a comprimere viene saltata
            currentImageIndex++;
            // The skipped image still uses up a number; if foto_2 fails, the next image is named
            // foto_3.
            processNextImage();
        }
    }

    public void getAndroidVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // JavascriptInterface methods run on a WebView background thread, so the WebView call
            // is posted to the UI thread; versionCode is sent, or -1 when the package lookup
            // fails.
            wvMain.post(() -> wvMain.loadUrl("javascript:setAppVersion(" + pInfo.versionCode + ")"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            wvMain.post(() -> wvMain.loadUrl("javascript:setAppVersion(-1)"));
        }
    }

    /**
     * Re-subscribes to the topic and sends the token already stored; no new token is requested
     * here.
     */
    public void createNewFcmToken() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC)
                    .addOnCompleteListener(task -> task.isSuccessful());
            wvMain.post(() -> {
                // getUrl is read inside the posted block on the UI thread, and the token is sent
                // only while a portal page is loaded.
                if (isPortalUrl(wvMain.getUrl())) {
                    wvMain.loadUrl("javascript:setFcmToken(" + JSONObject.quote(MyFirebaseMessagingService.getStoredToken(getApplicationContext())) + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFcmTokenToServer(String token){
        wvMain.post(() -> {
            if (isPortalUrl(wvMain.getUrl())) {
                wvMain.loadUrl("javascript:setFcmToken(" + JSONObject.quote(token) + ")");
            }
        });
    }

    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse(HOST);
        return portal.getScheme().equalsIgnoreCase(uri.getScheme())
                && portal.getHost().equalsIgnoreCase(uri.getHost());
    }

    private void openScanCode(){
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt("Scansione codice");
        intentIntegrator.setBeepEnabled(true);
        // The scan result comes back in onActivityResult with IntentIntegrator.REQUEST_CODE.
        intentIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == Constants.REQUEST_CAMERA && resultCode == RESULT_OK){
            //Foto scattata dalla fotocamera
            int maxWidth = SPHelper.getValue(this, SPHelper.PHOTO_MAX_WIDTH, DEFAULT_PHOTO_WIDTH);
            // For example, a stored width of 800 gives a height of Math.round(800 * 0.75) = 600.
            int maxHeight = Math.round(maxWidth * IMG_COMPRESSION_RATIO);
            int quality = SPHelper.getValue(this, SPHelper.PHOTO_QUALITY, SPHelper.DEFAULT_PHOTO_QUALITY);

            // Relies on path set by captureImage, or restored in onRestoreInstanceState after
            // recreation.
            Uri fileUri = Uri.fromFile(new File(path));
            try {
                String base64EncodedImage = Functions.compressImage(this, fileUri, maxWidth, maxHeight, quality);

                // The file name sent matches the foto_N.jpg name chosen in captureImage.
                runOnUiThread(() -> wvMain.loadUrl("javascript:datiUploadFileBS('" + base64EncodedImage + "', '" + new File(path).getName() + "')"));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this,"Errore durante la compressione dell'immagine",Toast.LENGTH_SHORT).show();
            }
            file = null;
        }
        else if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK){
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
            // The scanned contents are quoted as a JavaScript string literal before being passed
            // to datiQRCodeBS.
            runOnUiThread(() -> wvMain.loadUrl("javascript:datiQRCodeBS(" + JSONObject.quote(intentResult.getContents()) + ")"));
        }
        else if(requestCode== Constants.REQUEST_GALLERY && resultCode == RESULT_OK){       //photos
            try{
                Uri uri = intent.getData();
                // Prendo il path del file nell'obj file
                file = new File(uri.getPath());
                // Keeps only the text after the last colon, so a name such as image:42 becomes 42
                // and is sent as 42.jpg.
                String[] arr = file.getName().split(":");
                String fileName = arr[arr.length-1];

                // This branch uses the fixed defaults of 1000x750 at quality 75 rather than the
                // stored settings.
                int maxWidth = DEFAULT_PHOTO_WIDTH;
                int maxHeight = Math.round(maxWidth * IMG_COMPRESSION_RATIO);
                int quality = DEFAULT_PHOTO_QUALITY;

                Bitmap lastBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), intent.getData());
                Bitmap resized = Functions.decodeSampledBitmapFromFile(lastBitmap, maxWidth, maxHeight, quality);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.JPEG, quality,stream);

                byte[] byte_arr = stream.toByteArray();
                // Base64.DEFAULT inserts a line break every 76 characters in the encoded string.
                String imageStr = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                runOnUiThread(() -> wvMain.loadUrl("javascript:datiUploadFileBS('" + imageStr + "', '" + fileName + ".jpg')"));
                file = null;
            }catch (Exception e){
                // On any failure nothing is sent to the page, and file keeps whatever value it
                // had.
                e.printStackTrace();
            }
        }
    }

    private void openInternalStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Results go to imagePickerLauncher's callback, which queues every selected URI for
        // processNextImage.
        imagePickerLauncher.launch(Intent.createChooser(intent, "Seleziona immagini"));
    }

    private void captureImage(){
        // The increment runs before naming, so the bridge's numero - 1 yields foto_numero.jpg.
        generalImageIndex++;
        String fileName = "foto_" + (generalImageIndex) + ".jpg";
        path = getExternalFilesDir(null).getAbsolutePath()+ File.separator + fileName;
        file = new File(path);

        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".images", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        // Grants the camera app access to the content URI it writes the photo to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The photo is read back in onActivityResult under REQUEST_CAMERA.
        startActivityForResult(intent,Constants.REQUEST_CAMERA);
    }

    private void saveUserPasswordToSP(String username, String password){
        //Salvo Utente e Password ricevuti da javascript
        SPHelper.setValue(this, SPHelper.USER_SAVED, username);
        // These values are injected into the login inputs by onPageFinished on the next portal
        // load where isLoggedIn is still false.
        SPHelper.setValue(this, SPHelper.PASSWORD_SAVED, password);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 6. Salvo lo stato della webview per scongiurare un suo ricaricamento
        wvMain.saveState(outState);
        // Saved so a camera result delivered after recreation can still locate its file.
        outState.putString("path", path);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 7. Recupero lo stato della webview
        wvMain.restoreState(savedInstanceState);
        // getString returns null if the key is absent.
        path = savedInstanceState.getString("path");
    }

    // 8. Disabilito il funzionamento del tasto "Back" del device
    @Override
    public void onBackPressed() {
    }

    // 9. Questa classe permette di fornire l'implementazione per i JavascriptBindings
    public class JavascriptBridgeInterface {
        @JavascriptInterface
        public void aggiungiFileBSCamera(int numero){
            // For example, numero 4 sets the counter to 3, and captureImage raises it back to 4
            // for foto_4.jpg.
            generalImageIndex = numero - 1;
            captureImage();
        }

        @JavascriptInterface
        public void aggiungiFileBSDocument(int numero){
            // The first picked image is named foto_numero and each further image gets the next
            // number.
            generalImageIndex = numero - 1;
            openInternalStorage();
        }

        @JavascriptInterface
        public void scanCodeBS(){
            openScanCode();
        }

        @JavascriptInterface
        public void saveUserPasswordToAndroid(String username, String password) {
            saveUserPasswordToSP(username, password);
        }

        @JavascriptInterface
        public void getFcmToken() {
            // Sends the token stored on success in onCreate; sendFcmTokenToServer posts the call
            // to the UI thread.
            sendFcmTokenToServer(MyFirebaseMessagingService.getStoredToken(getApplicationContext()));
        }

        @JavascriptInterface
        public void refreshFcmToken() {
            // Despite the name, this re-subscribes and resends the stored token, as
            // createNewFcmToken shows.
            createNewFcmToken();
        }

        @JavascriptInterface
        public void getAppVersion() {
            getAndroidVersion();
        }
    }
}
