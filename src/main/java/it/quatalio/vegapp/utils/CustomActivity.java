package it.quatalio.vegapp.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.quatalio.vegapp.R;

/**
 * Base activity that shows dialogs and toasts only while isActive is true. The lifecycle callbacks
 * below keep that flag up to date.
 */
public class CustomActivity extends AppCompatActivity {

    private AlertDialog.Builder alertDialog;
    private ProgressDialog progressDialog;
    /**
     * Starts true, so dialogs requested from onCreate, before onStart, are not dropped.
     */
    private Boolean isActive = true;

    /**
     *
     * @param _icon            the resource identifier of the drawable to use as the icon in the alert dialog
     * @param _title           the title to be displayed in the dialog
     * @param _message         the message to be displayed in the dialog
     * @param _positiveButton  the text string of the positive button
     * @param _cancelable      unused, the dialog is never cancelable
     */
    public void createDialog(int _icon, String _title, String _message, String _positiveButton, Boolean _cancelable){

        // Forcing the flag true means this dialog is shown even if called between onPause and
        // onResume.
        isActive(true);

        runOnUiThread(() -> {

            if(isActive()){

                dismissProgressDialog();

                // A new builder is made on every call. The field keeps only the most recent one.
                alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(_title).setMessage(_message).setCancelable(false).setIcon(_icon);

                alertDialog.setPositiveButton(_positiveButton,
                        (dialog, id) -> {
                            dialog.cancel();
                        });

                alertDialog.show();

            }
    });

    }

    /**
     * Metodo che mostra l'alertdialog con le opzioni passate e false come boolean cancellable
     * @param _icon icona dell'alertdialog
     * @param _title titolo dell'alertdialog
     * @param _message messaggio dell'alertdialog
     * @param _positiveButton testo del bottone positivo dell'alertdialog
     */
    public void createDialog(int _icon, String _title, String _message, String _positiveButton){

        createDialog(_icon, _title, _message,_positiveButton,false);

    }

    /**
     * Metodo che mostra l'alertdialog di mancata connesione ad internet
     */
    public void alertNoInternetConnection(){
        String _title = getString(R.string.err_no_internet_title);
        String _message = getString(R.string.err_no_internet);
        String _positiveButton = getString(R.string.ok);
        createDialog(R.drawable.offline, _title, _message, _positiveButton);
    }

    /**
     * Metodo che mostra un progressDialog
     * @param _title titolo del progressDialog
     * @param _message messaggio del progressDialog
     * @param _icon icona del progressdialog
     * @param _cancelable scelta di cancellazione o meno del progressdialog
     */
    public void showProgressDialog(String _title, String _message, int _icon, Boolean _cancelable){

        // The flag is read on the calling thread. The dismissal is posted before the new dialog is
        // created, so the old dialog is closed first whichever thread calls this.
        if(isActive()){

            dismissProgressDialog();

            runOnUiThread(() -> {
                    progressDialog = new ProgressDialog(this);

                    progressDialog.setTitle(_title);
                    progressDialog.setMessage(_message);
                    progressDialog.setIcon(_icon);
                    progressDialog.setCancelable(_cancelable);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    progressDialog.show();
                });

        }

    }

    /**
     * Metodo che mostra un progressDialog
     * @param _title titolo del progressDialog
     * @param _message messaggio del progressDialog
     * @param _icon icona del progressdialog
     */
    public void showProgressDialog(String _title,String _message,int _icon){

        // Defaults to cancelable.
        showProgressDialog(_title, _message, _icon,true);

    }

    /**
     * Metodo che mostra un progressDialog passando _title e _message e lasciando default i parametri non passati
     * @param _title titolo impostato del progressDialog
     * @param _message messaggio impostato del progressdialog
     */
    public void showProgressDialog(String _title, String _message){

        // Defaults to the app logo as icon.
        showProgressDialog(_title, _message,  R.drawable.app_logo);

    }

    /**
     * Metodo che distrugge il progressDialog
     */
    public void dismissProgressDialog() {

        // Does nothing once isActive is false. Callers that also clear the flag must dismiss
        // first.
        if( (progressDialog != null) && (progressDialog.isShowing()) && isActive() ){
            runOnUiThread(() -> progressDialog.dismiss());
        }

    }

    /**
     * Metodo che imposta il titolo del progressdialog
     * @param _title titolo da impostare
     */
    public void setProgressDialogTitle(String _title){

        // Runs on the calling thread, unlike show and dismiss. Does nothing before the first
        // showProgressDialog.
        if(progressDialog != null){
            progressDialog.setTitle(_title);
        }

    }

    /**
     * Metodo che imposta il messaggio del progressdialog
     * @param _message messaggio da impostare
     */
    public void setProgressDialogMessage(String _message){

        if(progressDialog != null){
            progressDialog.setMessage(_message);
        }

    }

    /**
     * Metodo per mostrare un toast passato dalla stringa e con durata lunga
     * @param _message messaggio da mostrare nel toast
     */
    public void alert(String _message) {

        alert(_message, Toast.LENGTH_LONG);

    }

    public void alert(int _stringIdFromResource) {

        alert(getString(_stringIdFromResource), Toast.LENGTH_LONG);

    }

    /**
     * Metodo per mostrare un toast passato dalla stringa e con durata personalizzata
     * @param _message messaggio da mostrare nel toast
     */
    public void alert(String _message, int _duration) {

        // Toasts requested while the activity is inactive are dropped, not queued.
        if(isActive()){

            runOnUiThread(() -> Functions.alert(this, _message, _duration));

        }
    }

    /**
     * Metodo per mostrare un toast passato dallo stringId e con durata personalizzata
     * @param _stringIdFromResource messaggio dal res/string da mostrare nel toast
     */
    public void alert(int _stringIdFromResource, int _duration) {

        if(isActive()){
            runOnUiThread(() -> Functions.alert(this, getString(_stringIdFromResource), _duration));
        }
    }

    /**
     * Metodo che mostra l'alertdialog di connessione ad internet disabilitato con lid della stringa di anomalia
     */
    public void alertNoInternetDialog() {

        showAlertDialog( R.string.err_no_internet_title,  R.string.err_no_internet);

    }

    /**
     * Metodo che mostra l'alertdialog con un bottone di prova della funzione e un titolo de un messaggio
     * @param _title la risorsa del titolo dell'alertDialog
     * @param _message la risorsa del messaggio dell'alertdialog
     */
    public void showAlertDialog( int _title, int _message ) {

        // Here the flag is checked on the UI thread when the post runs, not when the method is
        // called.
        runOnUiThread(() -> {

            if(isActive()) {

                dismissProgressDialog();

                alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(_title).setMessage(_message).setCancelable(false).setIcon(R.drawable.app_logo);

                alertDialog.setPositiveButton(R.string.retry, (dialogInterface, i) -> {

                    dialogInterface.cancel();

                    //riapro la stessa activity
                    startActivity(getIntent());
                    finish();

                });

                alertDialog.show();

            }

        });

    }

    /**
     * Metodo per controllare la connessione ad internet
     */
    public boolean isConnectedToInternet() {

        return Functions.isConnectedToInternet(this);

    }

    /**
     * Metodo per controllare se il GPS è attivo
     */
    public boolean isGpsEnabled() {

        return Functions.isGpsEnabled(this);

    }

    /**
     * Metodo che apre l'activity passata
     * @param _class classe dell'activity da avviare
     */
    public void openActivity(Class<?> _class){

        startActivity(new Intent(this , _class));

    }

    /**
     * Metodo che apre l'activity passata con un messaggio nel bundle
     * @param _class classe dell'activity da avviare
     * @param _extraLabel payload messaggio
     * @param _extra oggetto
     */
    public void openActivity(Class<?> _class , String _extraLabel , Object _extra){

        Intent intent = new Intent(this , _class);

        // _extra must be Parcelable or null; any other type throws ClassCastException here.
        intent.putExtra(_extraLabel, (Parcelable) _extra);

        startActivity(intent);

    }

    //Getter & Setter
    public AlertDialog.Builder getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog.Builder alertDialog) {
        this.alertDialog = alertDialog;
    }

    public Boolean isActive() {
        return isActive;
    }

    /**
     * The setter shares the getter's name and is told apart only by its parameter.
     */
    public void isActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Metodo per mettere un delay
     * @param _delay milliecondi da aspettare
     */
    public void delay(int _delay){

        Functions.delay(this, _delay);

    }


    /**
     * Metodi per gestire il ciclo di vita dell'activity
     * Alla resume setto la variabile __isActive__ a true
     * ai successivi sotto setto __isActive__ a false e distruggo l'eventuale progress dialog
     */

    @Override
    protected void onResume() {
        super.onResume();
        // onStart, onRestart and onResume all set the flag, so it is true from onStart onward.
        isActive(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismiss before clearing the flag, because dismissProgressDialog does nothing once
        // isActive is false.
        dismissProgressDialog();
        isActive(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
        isActive(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        isActive(false);
    }
}
