/*
 * Drives the Find screen against the probe that ProbeScreens pairs before each test. The first
 * test adds a second bonded device that must stay out of the list, recreates the screen through a
 * theme menu item, then taps the only row and expects the address and name in the settings file
 * and, in mode 2, a RESULT_OK finish. The second test holds the socket's connect open so the
 * progress dialog's cancel runs while the attempt is still pending.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.ToolbarIds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import probe.JTipProbe;

@RunWith(RobolectricTestRunner.class)
public class FindJTipActivityTest extends ProbeScreens {

    @Test
    public void listsOnlyTheProbeAndATapConnectsAndSavesIt() throws Exception {
        // A paired device of the probe's class whose name lacks J-TIP.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:18:D7:4A:10:02");
        shadowOf(other).setName("HC-05");
        shadowOf(other).setBluetoothClass(new BluetoothClass(0x1f00));
        // The copy keeps the devices already bonded, so the probe stays in the set next to the
        // extra one.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(other);
        shadowOf(adapter).setBondedDevices(bonded);

        // Find started by the J-Tip screen (mode 2), restarted on the Black theme
        ActivityController<FindJTipActivity> screen = open(FindJTipActivity.class, new Intent().putExtra("Start12", "2"));
        // The theme item recreates the activity, so after idling the test takes the new instance
        // from the controller; it must still carry the mode from the starting intent.
        shadowOf(screen.get()).clickMenuItem(ToolbarIds.blackThemeId);
        idle();
        FindJTipActivity find = screen.get();
        ListView list = find.findViewById(ViewIds.deviceList);
        // One row shows that the list filters on the name as well as on the device class.
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // Each row shows the name and the address on two lines.
        assertEquals(NAME + "\n" + JTipProbe.ADDRESS, row.getText().toString());

        connect(find);
        // The [General] section must open JTip.ini, with Address before Name.
        assertTrue(settings().startsWith("[General]\nAddress=" + JTipProbe.ADDRESS + "\nName=" + NAME + "\n"));
        // Mode 2 hands the connection back to the J-Tip screen.
        assertTrue(find.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        shadowOf(find).clickMenuItem(ToolbarIds.autoThemeId);
    }

    @Test
    public void cancelEndsTheAttemptAndShowsToast() throws Exception {
        // the probe takes its time to answer the connect (Robolectric hands out one socket until reset)
        BluetoothSocket socket = probe.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // blockConnect makes connect() wait until unblockConnect, so the progress dialog stays up
        // and can be cancelled while the attempt is pending.
        shadowOf(socket).blockConnect();
        ListView list = open(FindJTipActivity.class, null).get().findViewById(ViewIds.deviceList);
        // Position 0 is the probe, the only row.
        list.performItemClick(null, 0, 0);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button of the progress dialog is its cancel.
        connecting.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The connect is released only after the cancel, so the toast checked below comes from the
        // cancel; the extra idles give the connecting thread time to end.
        shadowOf(socket).unblockConnect();
        for (int i = 0; i < 10; i++)
            idle();
        assertEquals("Cancelled by user", ShadowToast.getTextOfLatestToast());
        assertFalse(connecting.isShowing());
        assertFalse(socket.isConnected());
        // No later dialog, such as a success message, may appear once the blocked connect is
        // released.
        assertSame(connecting, ShadowDialog.getLatestDialog());
    }
}
