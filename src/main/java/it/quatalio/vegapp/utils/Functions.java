/*
 * Static helpers for an Android app: image scaling, JPEG compression and Base64 encoding, date
 * parsing and formatting, string padding and truncation, file copy and delete, checks on network,
 * location, permissions and app version, and toasts and dialogs. The class holds no state, so any
 * method can be called alone. A few chain together: both bitmap decoders end in compressBitmap,
 * the day, month and year getters go through convertDateToStringFormat, and storeImage reads its
 * JPEG quality from SPHelper. Most failures are logged through FileManager.saveErrorLogToSD or
 * printed, and a fallback value (current time, empty string, -1) is returned instead of an
 * exception.
 */
package it.quatalio.vegapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.quatalio.vegapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Functions {

    /**
     * Mostra un alert con il messaggio "message"
     *
     * @param ctx
     * @param message
     */
    public static void alert(Activity ctx, String message) {
        alert(ctx, message, Toast.LENGTH_LONG);
    }

    /**
     * Mostra un alert con il messaggio "message"
     *
     * @param ctx
     * @param message
     * @param duration Toast.LENGTH_LONG / Toast.LENGTH_SHORT
     */
    public static void alert(final Activity ctx, final String message, final int duration) {
        // The Thread object is never started; runOnUiThread only calls its run method, so the
        // toast is built and shown on the main thread whatever thread called alert.
        Thread t = new Thread(() -> {
            Toast toast = Toast.makeText(ctx, message, duration);
            toast.show();
        });
        ctx.runOnUiThread(t);
    }


    public static void delay(Context context, int milli) {
        try {
            // Blocks the calling thread. On interruption the exception is only logged, and since
            // sleep clears the interrupted flag when it throws, callers cannot see that the wait
            // was cut short.
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, context);
        }
    }

    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight, int phQual) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image's dimensions into options without allocating
        // pixels, so the sample size can be chosen before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Boolean isLandscape = width > height;

        int inSampleSize = 1;
        // Picks a subsampling factor from the orientation. Example: a 4000x3000 landscape file
        // with reqWidth 1000 and reqHeight 750 gets 3000/750 = 4, then 4000/4 = 1000 is not above
        // 1000, so the factor stays 4. BitmapFactory rounds inSampleSize down to a power of two.
        if (width > height) {
            if (height > reqHeight) {
                inSampleSize = (int) Math.floor((float) height / (float) reqHeight);
            }
            int halfWidth = width / inSampleSize;
            if (halfWidth > reqWidth) {
                inSampleSize = (int) Math.floor((float) width / (float) reqWidth);
            }
        } else {
            // For portrait files the width is tested against reqHeight and the height against
            // reqWidth, because the target box is swapped. Example: 3000x4000 with 1000 and 750
            // gives 3000/750 = 4, and 4000/4 = 1000 keeps it at 4.
            if (width > reqHeight) {
                inSampleSize = (int) Math.floor((float) width / (float) reqHeight);
            }
            int halfHeight = height / inSampleSize;
            if (halfHeight > reqWidth) {
                inSampleSize = (int) Math.floor((float) height / (float) reqWidth);
            }
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = false;
        // If the file cannot be decoded this returns null, and the createScaledBitmap call below
        // then throws.
        Bitmap sampledBitmapIn = BitmapFactory.decodeFile(imagePath, options);

        Bitmap scaledBitmap;
        // The subsampled bitmap is stretched to exactly reqWidth x reqHeight (landscape) or
        // reqHeight x reqWidth (portrait), so the output size is fixed and the source aspect ratio
        // is not kept.
        if(isLandscape)
            scaledBitmap = Bitmap.createScaledBitmap(sampledBitmapIn, reqWidth, reqHeight, true);
        else
            scaledBitmap = Bitmap.createScaledBitmap(sampledBitmapIn, reqHeight, reqWidth, true);

        return compressBitmap(scaledBitmap, Bitmap.CompressFormat.JPEG, phQual);
    } // Fine decodeSampledBitmapFromFile

    /**
     * Scales bitmapIn to exactly maxWidth wide and maxHeight tall, then passes it through a JPEG
     * round trip at phQual.
     */
    public static Bitmap decodeSampledBitmapFromFile(Bitmap bitmapIn, int maxWidth, int maxHeight, int phQual){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        final int height = options.outHeight;
        final int width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        boolean isLandscape = width > height;

        int inSampleSize = 1;
        if(width > maxHeight){
            inSampleSize = (int) Math.floor((float) width / (float) maxHeight);
        }

        int halfHeight = height / inSampleSize;
        if(halfHeight > maxWidth){
            inSampleSize = (int) Math.floor((float) height / (float) maxWidth);
        }

        options.inSampleSize = inSampleSize;

        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = false;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapIn, maxWidth, maxHeight, true);
        return compressBitmap(scaledBitmap, Bitmap.CompressFormat.JPEG, phQual);
    }

    public static void storeImage(Context ctx, Bitmap image, String fullPath) {
        // Quality comes from shared preferences, 80 when unset; the same preference key is not
        // read by the other image methods, which take quality as a parameter.
        int phQual = SPHelper.getValue(ctx, SPHelper.PHOTO_QUALITY, SPHelper.DEFAULT_PHOTO_QUALITY);
        File file = new File(fullPath);
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            // Any existing file at fullPath is overwritten. Open and write errors are only
            // printed, so a failed save is silent to the caller.
            image.compress(Bitmap.CompressFormat.JPEG,phQual, fileOut);
            fileOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // Fine storeImage


    public static Bitmap compressBitmap(Bitmap bitmap, Bitmap.CompressFormat cmpFmt , int quality){
        ByteArrayOutputStream  byteStream = new ByteArrayOutputStream();
        // Encodes to the given format in memory and decodes it back. The returned bitmap is a new
        // object carrying the compression loss at the given quality, and the input bitmap is left
        // unchanged.
        bitmap.compress(cmpFmt, quality, byteStream);
        byte[] byteArray = byteStream.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    } // Fine compressBitmap

    public static String convertToImageBase64Binary(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // Quality 100 keeps the most detail, and Base64.DEFAULT wraps the text into lines;
        // compressImage uses NO_WRAP instead for a single-line string.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String convertToFileBase64Binary(File allegato){
        try (InputStream inputStream = new FileInputStream(allegato.getAbsolutePath())) {
            // The file is streamed through the encoder in 10 KB chunks, so the whole raw file is
            // never held in memory, only its Base64 text.
            byte[] buffer = new byte[10240];//specify the size to allow
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
            while ((bytesRead = inputStream.read(buffer)) != -1)
                output64.write(buffer, 0, bytesRead);
            // Closing the Base64 stream flushes the last partial group and padding; reading output
            // before this would give truncated text. An empty string is returned on any error, the
            // same as for an empty file.
            output64.close();
            return output.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    } // Fine convertToFileBase64Binary

    public static void deleteFolderAndConents(File file){
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // directory that still has entries.
        if(file.isDirectory()){
            for(File c : file.listFiles()) {
                deleteFolderAndConents(c);
            }
        }
        file.delete();
    } // Fine deleteFolderAndConents

    public static java.util.Date timestampToDate(Long timestamp){
        java.util.Date dateOut;
        try {
            if (timestamp != null){
                // The timestamp is in seconds and is turned into milliseconds, e.g. 60 becomes
                // 60000 ms after the epoch. A null timestamp yields the current time.
                dateOut = new java.util.Date(TimeUnit.SECONDS.toMillis(timestamp));
            } else {
                dateOut = new java.util.Date();
            }
        }catch (Exception e){
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, "FileManager.timestampToDate(Long timestamp)");
            dateOut = new java.util.Date();
        }
        return dateOut;
    } // Fine

    public static java.util.Date parseDateStringToDate(String dateIn){
        // Sostituisco la T con uno spazio, così da separare in modo netto i due campi DATA e ORA.
        dateIn = dateIn.replace("T"," ");
        java.util.Date dateOut;
        try {
            // After the T is replaced, an input such as 2000-01-02T03:04:05.67 matches this
            // pattern. A parse failure is logged and replaced by the current time; a null input
            // throws before the try, at the replace call.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
            dateOut = simpleDateFormat.parse(dateIn);
        }catch (Exception e){
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, "FileManager.parseDateStringToDate(Long timestamp)");
            dateOut = new java.util.Date();
        }
        return dateOut;
    } // Fine

    public static String createTransactionID(){
        return UUID.randomUUID().toString();
    }

    public static Boolean contains(ArrayList<String> list, String strIn){
        Boolean result = false;
        for(String st : list){
            // Match ignores case and surrounding whitespace, e.g. " abc" equals "ABC ". An empty
            // list gives false; a null strIn or list entry throws.
            if(strIn.toUpperCase().trim().equals(st.toUpperCase().trim())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static java.util.Date convertFromStringToDate(String dbDump, SimpleDateFormat sdfGen) {
        java.util.Date dateOut;

        try {
            if(dbDump != null){
                // The caller supplies the format; a null string yields the current time, and a
                // parse failure is logged and also yields the current time.
                dateOut = sdfGen.parse(dbDump);
            }else{
                dateOut = new Date();
            }
        } catch (ParseException e) {
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, "Functions.convertFromStringToDate(String dbDump)");
            dateOut = new java.util.Date();
        }
        return dateOut;
    }

    public static String paddingLeftZero(String in, int limit) {
        // Builds a format like %05d, so ("42", 5) gives "00042". Longer values are not cut:
        // (123456, 3) gives "123456". Non-numeric input throws NumberFormatException.
        return String.format("%0" + limit + "d", Integer.parseInt(in));
    }

    public static String paddingLeftZero(int in, int limit) {
        return String.format("%0" + limit + "d", in);
    }

    public static String getDeviceModel(){
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }


    public static void copyFile(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];

            int bytesRead;
            // Copies in 1 KB chunks until read reports end of stream. The destination is truncated
            // and overwritten, both streams are closed by the try block, and I/O errors propagate
            // to the caller.
            while((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null)
            return  false;

        // Only checks that the system reports an active, connected network; it does not test
        // whether a remote host can actually be reached.
        if(!activeNetwork.isConnected())
            return false;

        return true;
    }



    public static boolean isGpsEnabled(Context context){
        boolean locationEnabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location counts as enabled if either the GPS or the network provider is on; only both
        // off gives false.
        if (!gpsEnabled && !networkEnabled) {
            locationEnabled = false;
        } else {
            locationEnabled = true;
        }
        return locationEnabled;
    }

    public static void createDialog(Activity curContext, int iconId, String title, String message, String positiveButton){
        // Posted to the main thread so it can be called from background threads.
        // setCancelable(false) means back or an outside tap cannot close it; only the single
        // button dismisses it.
        curContext.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(curContext);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(iconId);
            builder.setPositiveButton(positiveButton,
                    (dialog, id) -> dialog.cancel());

            builder.show();
        });
    } // Fine createDialog

    public static void noConnectionDialog(Context context){

        // Unlike createDialog this builds and shows the dialog on the calling thread, so it must
        // be called from the main thread with a context that can host a window, such as an
        // Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.no_internet_connection));
        builder.setMessage(context.getString(R.string.connect_and_try_again));
        builder.setIcon(R.drawable.offline);

        builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
        builder.show();
    } // Fine noConnectionDialog

    public static void openActivity(Context context, Class<?> aClass) {
        Intent i = new Intent(context, aClass);
        context.startActivity(i);
    }

    public static String getDateString(String dateFormat) {
        // Formats the current time with the caller's pattern in the default locale.
        SimpleDateFormat df = new SimpleDateFormat( dateFormat );
        return df.format(new Date());
    }

    /**
     * Ritorna il codice di build dell'applicazione
     *
     * @return int versioneBuild
     */
    public static int getCurrentVersionCode(Context ctx) {
        // Returns -1 if the app's own package info cannot be found; the failure is logged.
        int versionCode = -1;
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, ctx);
        }
        return versionCode;
    }

    /**
     * Ritorna la versione dell'applicazione
     *
     * @return
     */
    public static String getCurrentVersionName(Context ctx) {
        // Returns an empty string if the package lookup fails.
        String versionName = "";
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FileManager.saveErrorLogToSD(Constants.LOG_EXCEPTION, e, ctx);
        }
        return versionName;
    }
    /**
     * Rimuove tutti i LineBreak dal testo
     *
     * @param txt
     * @return
     */
    public static String removeLineBreaks(String txt) {
        // Only the platform line separator is removed, and it is used as a regular expression; a
        // lone carriage return from other sources stays in the text.
        return txt.replaceAll(System.getProperty("line.separator"), "");
    }
    /**
     * Troncare il testo ad una certa lunghezza con un suffisso (opzionale)
     *
     * @param txt
     * @param maxLength
     * @param suffix
     * @return
     */

    public static String truncateText(String txt, int maxLength, String suffix) {
        // trucca il testo
        String txtTruncated;
        // Text longer than maxLength is cut. ("abcdef", 4, "…") gives "abc…", one character
        // fewer than maxLength before the suffix. A maxLength of 0 throws on non-empty text.
        if (txt.length() <= maxLength) {
            txtTruncated = txt;
        } else {
            txtTruncated = txt.substring(0, maxLength - 1) + suffix;
        }
        return txtTruncated;

    }
    public static String truncateText(String txt, int maxLength) {
        // Same cut with no suffix: ("abcdef", 4) gives "abc".
        return truncateText(txt, maxLength, "");
    }

    /**
     * Ritorna il testo nel formato richiesto
     *
     * @param date
     * @param format
     * @return
     */
    public static String convertDateToStringFormat(Date date, String format) {
        SimpleDateFormat simpleDateFormat;
        String formattedDate = "";

        // A null date gives an empty string instead of throwing, which the day and month getters
        // below pass straight through.
        if (date != null) {
            simpleDateFormat = new SimpleDateFormat(format);
            formattedDate = simpleDateFormat.format(date);
        }

        return formattedDate;
    }
    /**
     * Ritorna la stringa contenente il nome del giorno esteso
     *
     * @param date
     * @return
     */
    public static String getDayTextFromDate(Date date) {
        // Names come from the default locale, so the same date prints differently on devices set
        // to different languages.
        return convertDateToStringFormat(date, "EEEE");
    }
    /**
     * Ritorna la stringa contenente l'indice del giorno
     *
     * @param date
     * @return
     */
    public static String getDayFromDate(Date date) {
        return convertDateToStringFormat(date, "dd");
    }
    /**
     * Ritorna la stringa contenente il nome del giorno abbreviato
     *
     * @param date
     * @return
     */
    public static String getDayTextAbbrFromDate(Date date) {
        return convertDateToStringFormat(date, "EEE");
    }
    /**
     * Ritorna la stringa contenente il nome del mese completo
     *
     * @param date
     * @return
     */
    public static String getMonthTextFromDate(Date date) {
        return convertDateToStringFormat(date, "MMMM");
    }
    /**
     * Ritorna la stringa contenente il nome del mese abbreviato
     *
     * @param date
     * @return
     */
    public static String getMonthAbbrTextFromDate(Date date) {
        return convertDateToStringFormat(date, "MMM");
    }
    /**
     * Ritorna la stridnga contenente l'indice dell'anno
     *
     * @param date
     * @return
     */
    public static int getYearFromDate(Date date) {
        // A null date makes the formatted text empty, and parseInt then throws
        // NumberFormatException.
        return Integer.parseInt(convertDateToStringFormat(date, "yyyy"));
    }
    /**
     * Verifica se il permesso indicato è stato concesso.
     * @param permission
     * @return
     */
    public static Boolean hasPermission(Context context, String permission){
        if (ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    public static String getTimestampString(){
        String millis = String.valueOf(System.currentTimeMillis());
        // Inserts a dot before the last three digits, splitting epoch milliseconds into seconds
        // and a fraction: 1234567 becomes "1234.567".
        return new StringBuilder(millis).insert(millis.length() - 3, ".").toString();
    }

    public static String compressImage(Context context, Uri imageUri, int maxWidth, int maxHeight, int quality) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);

        // Ridimensiona l'immagine mantenendo le proporzioni
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio keeps the aspect ratio within the box: 4000x3000 into 1000x1000 gives
        // min(0.25, 0.333) = 0.25 and 1000x750. Images smaller than the box are enlarged: 500x400
        // gives scale 2 and 1000x800.
        float scale = Math.min((float) maxWidth / (float) width, (float) maxHeight / (float) height);

        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(scale * height), true);

        // Comprimi l'immagine e restituiscila codificata in Base64
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        byte[] compressedImageBytes = outputStream.toByteArray();
        // NO_WRAP produces a single line of Base64 with no line breaks.
        return Base64.encodeToString(compressedImageBytes, Base64.NO_WRAP);
    }

}
