/*
 * Covers the static helpers in Functions under Robolectric, from bitmap scaling and Base64
 * encoding to dates, text, device details, connectivity and UI helpers. Test images come from
 * jpeg, which writes a blank bitmap of the wanted size to the cache dir, so expected sizes follow
 * only from the requested bounds. Date helpers that cannot parse their input return the current
 * time, which assertNow accepts within five seconds.
 */
package it.quatalio.vegapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import it.quatalio.vegapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    /**
     * The Robolectric application context, fresh for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodeSampledBitmapFromFileFitsLandscapeAndPortrait() throws IOException {
        // An 800x600 landscape fitted to a 400x300 box is halved exactly to 400x300.
        Bitmap landscape = Functions.decodeSampledBitmapFromFile(jpeg("landscape.jpg", 800, 600).getPath(), 400, 300, 80);
        assertEquals(400, landscape.getWidth());
        assertEquals(300, landscape.getHeight());

        // The box turns with the image: a 600x800 portrait comes out 300x400, not squeezed into
        // 400 wide by 300 high.
        Bitmap portrait = Functions.decodeSampledBitmapFromFile(jpeg("portrait.jpg", 600, 800).getPath(), 400, 300, 80);
        assertEquals(300, portrait.getWidth());
        assertEquals(400, portrait.getHeight());

        // The Bitmap overload applies the same fit to an image already in memory: 800x600 into
        // 200x150 is a quarter of each side.
        Bitmap fromBitmap = Functions.decodeSampledBitmapFromFile(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 200, 150, 80);
        assertEquals(200, fromBitmap.getWidth());
        assertEquals(150, fromBitmap.getHeight());
    }

    // Under Robolectric, MediaStore.Images.Media.getBitmap gives a 100x100 image whatever the file holds.
    @Test
    public void compressImageKeepsAspect() throws IOException {
        // compressImage returns Base64 without line breaks, hence NO_WRAP; the 100x100 image
        // fitted into 400 by 200 is limited by the 200 side and stays square at 200x200.
        byte[] jpeg = Base64.decode(Functions.compressImage(context, Uri.fromFile(jpeg("photo.jpg", 800, 600)), 400, 200, 80), Base64.NO_WRAP);
        Bitmap compressed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, compressed.getWidth());
        assertEquals(200, compressed.getHeight());
    }

    @Test
    public void imagesAreStoredAndEncoded() throws IOException {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // compressBitmap re-encodes at the given quality without resizing.
        assertEquals(64, Functions.compressBitmap(image, Bitmap.CompressFormat.JPEG, 50).getWidth());

        File stored = new File(context.getCacheDir(), "stored.jpg");
        // storeImage writes the bitmap to the given path, read back here with its height of 48.
        Functions.storeImage(context, image, stored.getPath());
        assertEquals(48, BitmapFactory.decodeFile(stored.getPath()).getHeight());

        byte[] encoded = Base64.decode(Functions.convertToImageBase64Binary(image), Base64.DEFAULT);
        assertEquals(64, BitmapFactory.decodeByteArray(encoded, 0, encoded.length).getWidth());

        // File encoding gives the exact bytes on disk; a missing file gives "".
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Base64.decode(Functions.convertToFileBase64Binary(stored), Base64.DEFAULT));
        assertEquals("", Functions.convertToFileBase64Binary(new File(context.getCacheDir(), "missing.jpg")));

        // Each call closes the file it reads.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            Functions.convertToFileBase64Binary(stored);
        }
        // A leak would add 20 descriptors over the 20 calls; the bound of 10 leaves room for
        // unrelated files opened meanwhile.
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
    }

    @Test
    public void filesAreCopiedAndFoldersDeleted() throws Exception {
        File folder = new File(context.getCacheDir(), "folder");
        File source = new File(folder, "sub/source.txt");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "contenuto".getBytes());
        File copy = new File(folder, "copy.txt");
        // The copy goes to the outer folder while the source sits in a subfolder, so both ends are
        // inside the folder deleted below.
        Functions.copyFile(source, copy);
        assertEquals("contenuto", new String(Files.readAllBytes(copy.toPath())));

        // Deletion is recursive: the folder, its subfolder and their files are all gone.
        Functions.deleteFolderAndConents(folder);
        assertFalse(folder.exists());
    }

    @Test
    public void datesAreParsedOrFallBackToNow() throws Exception {
        // The timestamp is taken in seconds, so 1 becomes 1000 ms after the epoch; null falls back
        // to now.
        assertEquals(1000, Functions.timestampToDate(1L).getTime());
        assertNow(Functions.timestampToDate(null));

        // The fraction after the seconds is read as a millisecond count, so ".5" gives 5 ms,
        // printed as .005.
        Date parsed = Functions.parseDateStringToDate("2024-01-05T09:30:00.5");
        assertEquals("2024-01-05 09:30:00.005", Functions.convertDateToStringFormat(parsed, "yyyy-MM-dd HH:mm:ss.SSS"));
        // A day-first string does not fit the ISO form and falls back to now.
        assertNow(Functions.parseDateStringToDate("05/01/2024"));

        SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT_DD_MM_YYYY);
        // With a matching format the date is parsed exactly; null or a string in another format
        // give now.
        assertEquals(format.parse("05/01/2024"), Functions.convertFromStringToDate("05/01/2024", format));
        assertNow(Functions.convertFromStringToDate(null, format));
        assertNow(Functions.convertFromStringToDate("2024-01-05", format));
    }

    @Test
    public void datesAreFormatted() throws Exception {
        // Parsed as 5 January 2024, a Friday, in the default time zone.
        Date date = new SimpleDateFormat(Constants.DATE_FORMAT_YYYY_MMM_DD).parse("2024-01-05");
        assertEquals("05/01/2024", Functions.convertDateToStringFormat(date, Constants.DATE_FORMAT_DD_MM_YYYY));
        // A null date formats as "".
        assertEquals("", Functions.convertDateToStringFormat(null, Constants.DATE_FORMAT_DD_MM_YYYY));
        // The day and month names expected here are English, full and abbreviated.
        assertEquals("Friday", Functions.getDayTextFromDate(date));
        assertEquals("Fri", Functions.getDayTextAbbrFromDate(date));
        assertEquals("05", Functions.getDayFromDate(date));
        assertEquals("January", Functions.getMonthTextFromDate(date));
        assertEquals("Jan", Functions.getMonthAbbrTextFromDate(date));
        assertEquals(2024, Functions.getYearFromDate(date));

        assertEquals(new SimpleDateFormat(Constants.DATE_FORMAT_YYYY_MMM_DD).format(new Date()), Functions.getDateString(Constants.DATE_FORMAT_YYYY_MMM_DD));
        String timestamp = Functions.getTimestampString();
        // Seconds since the epoch with exactly three decimals, compared with the clock within 5
        // seconds.
        assertTrue(timestamp, timestamp.matches("\\d+\\.\\d{3}"));
        assertEquals(System.currentTimeMillis() / 1000.0, Double.parseDouble(timestamp), 5);
    }

    @Test
    public void textHelpersKeepTheirEdges() {
        ArrayList<String> names = new ArrayList<>(List.of(" Mario ", "Luigi"));
        // Matching trims and ignores case, so " Mario " matches "mario"; an empty list never
        // matches.
        assertTrue(Functions.contains(names, "mario"));
        assertFalse(Functions.contains(names, "Peach"));
        assertFalse(Functions.contains(new ArrayList<>(), "mario"));

        // Padding never shortens: a longer value comes back unchanged, and 7 at width 3 becomes
        // "007".
        assertEquals("123456", Functions.paddingLeftZero("123456", 3));
        assertEquals("007", Functions.paddingLeftZero(7, 3));

        // Only "\n" is removed; "\r" stays.
        assertEquals("ab\rc", Functions.removeLineBreaks("a\nb\rc"));

        // The suffix counts toward the limit: with 4 and "…", "abcde" becomes "abc…"; text already
        // at the limit is unchanged.
        assertEquals("abc…", Functions.truncateText("abcde", 4, "…"));
        assertEquals("abcd", Functions.truncateText("abcd", 4, "…"));
        // Without a suffix the limit of 4 still yields three characters.
        assertEquals("abc", Functions.truncateText("abcdef", 4));

        String id = Functions.createTransactionID();
        // A lowercase hex UUID in 8-4-4-4-12 groups, different on each call.
        assertTrue(id, id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(id, Functions.createTransactionID());
    }

    @Test
    public void deviceAndAppAreDescribed() {
        ShadowBuild.setManufacturer("Vega");
        ShadowBuild.setModel("T1");
        ShadowBuild.setVersionRelease("15");
        // Manufacturer and model are joined with a space.
        assertEquals("Vega T1", Functions.getDeviceModel());
        assertEquals("15", Functions.getAndroidVersion());
        // Version code and name come from the package info: 22 and "2.2".
        assertEquals(22, Functions.getCurrentVersionCode(context));
        assertEquals("2.2", Functions.getCurrentVersionName(context));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Functions.hasPermission(context, Manifest.permission.CAMERA));
        // Only the granted CAMERA permission is reported as held.
        assertFalse(Functions.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void connectionAndLocationFollowTheDevice() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active, connected network.
        assertTrue(Functions.isConnectedToInternet(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected active network and no active network both count as offline.
        assertFalse(Functions.isConnectedToInternet(context));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Functions.isConnectedToInternet(context));

        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(Functions.isGpsEnabled(context));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Either provider is enough: with GPS off, the network provider alone makes isGpsEnabled
        // true.
        assertTrue(Functions.isGpsEnabled(context));
    }

    @Test
    public void toastAndDialogsAreShown() {
        // A plain Activity is enough, since these helpers take the activity as an argument.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Functions.alert(activity, "Salvato");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salvato", ShadowToast.getTextOfLatestToast());

        Functions.createDialog(activity, R.drawable.offline, "Titolo", "Messaggio", "Chiudi");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Titolo", shadowOf(dialog).getTitle().toString());
        assertEquals("Messaggio", shadowOf(dialog).getMessage().toString());
        assertEquals("Chiudi", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // As with CustomActivity's version, the dialog cannot be cancelled, only closed by its
        // button.
        assertFalse(shadowOf(dialog).isCancelable());

        // The no-connection dialog uses its own strings with an OK button.
        Functions.noConnectionDialog(activity);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.connect_and_try_again), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    private File jpeg(String name, int width, int height) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // try-with-resources closes the stream, so the JPEG is fully written before it is decoded.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void assertNow(Date date) {
        // The 5000 ms tolerance absorbs the time between the call and the check.
        assertEquals(System.currentTimeMillis(), date.getTime(), 5000);
    }
}
