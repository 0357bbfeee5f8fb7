/*
 * Collects the app's shared values: date and time patterns, request codes, the notification
 * channel and topic, the permission list the splash screen checks, and storage paths. ROOT_FOLDER
 * and LOG_FOLDER are computed once, when the class is first loaded, from the external storage
 * directory at that moment.
 */
package it.quatalio.vegapp.utils;

import android.Manifest;
import android.os.Environment;

import java.io.File;

public class Constants {

    /*
     * DATE FORMAT
     */
    public static final String DATE_FORMAT_DD_MMM_YYYY_HH_MM = "dd MMM yyyy, HH:mm";
    public static final String DATE_FORMAT_DD_MMMM_YYYY = "dd MMMM yyyy";
    public static final String INGV_RESPONSE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SS";
    public static final String DATE_FORMAT_DD_MM_YYYY = "dd/MM/yyyy";
    public static final String TIME_FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_YYYY_MMM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    public static final String DATE_FORMAT_YYYY_MMM_DD = "yyyy-MM-dd";
    public static final String TIME_FORMAT_HH_MM = "HH:mm";


    /*
    * CONSTANTS
     */
    public static final String TAG = "RegIntentService";
    /**
     * SplashScreenActivity passes this code to both of its requestPermissions calls.
     */
    public static final int REQUEST_PERMISSIONS = 100;
    public static final String JS_INTERFACE_NAME = "AndroidDevice";

    /*
    * FCM
     */
    public static final String FCM_CHANNEL = "VegaFirebaseChannel";
    public static final String FCM_TOPIC = "VegaNotifiche";
    /**
     * Android reads this as alternating off and on times in milliseconds: wait 0, vibrate 250,
     * pause 250, vibrate 250.
     */
    public static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};

    /*
     * BUNDLE
     */
    public static final int REQUEST_GALLERY = 3132;
    public static final int RESULT_GALLERY_UPLOAD = 202;
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_INTERNAL_STORAGE_BROWSER = 1;
    public static final int RESULT_LOAD_IMAGE = 111;

    /*
     * EXTRA
     */
    public static final String PATH_OF_IMAGE_TO_UPLOAD = "PATH_OF_IMAGE_TO_UPLOAD";

    /*
     * PERMESSI
     */
    public static final String[] NEEDED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};

    /*
     * FILE E CARTELLE
     */
    public static final String APP_FOLDER_NAME = "sinApp";
    public static final String TMP_IMG_PREFIX = "sinApp_img_";
    /**
     * Ends with a separator because FileManager appends file names by plain concatenation, giving
     * the external storage path, then sinApp/, then the name.
     */
    public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().toString() + File.separator + APP_FOLDER_NAME + File.separator;
    public static final String IMG_FOLDER = "images";
    public static final String PERM_FOLDER = Constants.APP_FOLDER_NAME;
    public static final String TMP_FOLDER = "_sinApp";
    /**
     * Resolves to ROOT_FOLDER plus log/, the folder where FileManager writes its error logs.
     */
    public static final String LOG_FOLDER = ROOT_FOLDER + "log" + File.separator;
    public static final String LOG_EXCEPTION = "LOG_exceptions.txt";
    public static final String LOG_UNCAUGHT_EXCEPTION = "LOG_uncaught_exceptions.txt";

    /*
     * DELAY
     */
    public static final int DELAY = 500;





}
