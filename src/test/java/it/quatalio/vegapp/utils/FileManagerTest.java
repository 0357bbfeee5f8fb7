/*
 * Tests FileManager's text files on external storage and the exception log written when Functions
 * catches a parse error. Storage is marked mounted before each test, since writes are skipped
 * while it is read-only.
 */
package it.quatalio.vegapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void textFilesAreWrittenReadAndPrepended() {
        String folder = Constants.ROOT_FOLDER + "notes" + File.separator;
        // "\r\n" is read back as "\n", and every line, the last included, ends with "\n".
        FileManager.writeFile(folder, "a.txt", "prima\r\nriga");
        assertEquals("prima\nriga\n", FileManager.readFile(folder, "a.txt"));
        // saveTextToSD puts the new text before the existing content.
        FileManager.saveTextToSD(folder, "a.txt", "nuova\n");
        assertEquals("nuova\nprima\nriga\n", FileManager.readFile(folder, "a.txt"));
        // A missing file reads as "" rather than failing.
        assertEquals("", FileManager.readFile(folder, "missing.txt"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        FileManager.writeFile(folder, "b.txt", "testo");
        assertFalse(new File(folder, "b.txt").exists());
    }

    @Test
    public void caughtErrorsAreLoggedNewestFirst() {
        // The unparseable date makes Functions log the exception with a minute-precision
        // timestamp, the method label and the stack trace.
        Functions.convertFromStringToDate("non una data", new SimpleDateFormat(Constants.DATE_FORMAT_DD_MM_YYYY));
        String first = FileManager.readFile(Constants.LOG_FOLDER, Constants.LOG_EXCEPTION);
        assertTrue(first, first.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d Functions.convertFromStringToDate\\(String dbDump\\)\n"
                + "java.text.ParseException: Unparseable date: \"non una data\"\n\tat .*"));

        Functions.parseDateStringToDate("2024-13");
        String log = FileManager.readFile(Constants.LOG_FOLDER, Constants.LOG_EXCEPTION);
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d FileManager.parseDateStringToDate\\(Long timestamp\\)\n"
                + "java.text.ParseException.*"));
        // The earlier entry now ends the log, so new entries are written at the top.
        assertTrue(log, log.endsWith(first));
    }
}
