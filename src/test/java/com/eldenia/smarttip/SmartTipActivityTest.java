package com.eldenia.smarttip;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartTipActivityTest extends ProbeScreens {

    @Test
    public void showsMag1AndMag2OfTheProbeField() {
        probe.setField(0, 30, 40, 0, 60, 80);
        // Find without a mode opens this screen on the connection.
        FindJTipActivity find = connectInFind(null);
        SmartTipActivity screen = open(SmartTipActivity.class, shadowOf(find).getNextStartedActivity()).get();
        awaitEquals("Mag1=50.0     Mag2=100.0", () -> text(screen, ViewIds.measureText).split("\n")[0]);
    }
}
