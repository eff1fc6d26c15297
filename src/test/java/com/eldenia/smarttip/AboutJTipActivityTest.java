/*
 * Builds the About screen through Robolectric's full setup and checks the version line it shows,
 * which must end with a single trailing space after the version number.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutJTipActivityTest {
    @Test
    public void showsVersionName() {
        AboutJTipActivity about = Robolectric.buildActivity(AboutJTipActivity.class).setup().get();
        assertEquals("Version:1.0 ", ((TextView) about.findViewById(ViewIds.versionText)).getText().toString());
    }
}
