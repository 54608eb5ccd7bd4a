package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app runs with its own manifest and the resources that aapt linked. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appReadsItsOwnManifestAndStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("de.zenrotec.tvh.player", context.getPackageName());
        assertEquals("TVH Player", context.getString(R.string.app_name));
    }
}
