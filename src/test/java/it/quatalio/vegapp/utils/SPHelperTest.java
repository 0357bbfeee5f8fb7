/*
 * Checks that SPHelper.getValue returns the given default for keys never written, then returns
 * what setValue stored, for a String, an int and a boolean.
 */
package it.quatalio.vegapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies an application Context, so these Android calls run on the JVM without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class SPHelperTest {

    @Test
    public void storesStringIntAndBooleanWithDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // These default checks must run before any setValue call, since afterwards the stored
        // values would be returned instead.
        assertEquals(SPHelper.DEFAULT_USER_SAVED, SPHelper.getValue(context, SPHelper.USER_SAVED, SPHelper.DEFAULT_USER_SAVED));
        assertEquals(SPHelper.DEFAULT_PHOTO_QUALITY, SPHelper.getValue(context, SPHelper.PHOTO_QUALITY, SPHelper.DEFAULT_PHOTO_QUALITY));
        // A literal key is used here alongside the declared constants.
        assertEquals(false, SPHelper.getValue(context, "flag", false));

        SPHelper.setValue(context, SPHelper.USER_SAVED, "mario");
        SPHelper.setValue(context, SPHelper.PHOTO_QUALITY, 60);
        SPHelper.setValue(context, "flag", true);
        assertEquals("mario", SPHelper.getValue(context, SPHelper.USER_SAVED, SPHelper.DEFAULT_USER_SAVED));
        assertEquals(60, SPHelper.getValue(context, SPHelper.PHOTO_QUALITY, SPHelper.DEFAULT_PHOTO_QUALITY));
        assertTrue(SPHelper.getValue(context, "flag", false));
    }
}
