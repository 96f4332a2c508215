package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import standin.BleLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleLink.Gatt.class, BleLink.Scanner.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Uf3000BleClaimTest {
    private final Uf3000 uf = new Uf3000();

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void claimOverBleListsConnectsAndReleases() {
        assertEquals(153, uf.suite.open("UF-3000"));
        uf.openBle();
        ArrayList<String> found = new ArrayList<>();
        assertEquals(0, uf.suite.getBluetoothList(found));
        assertEquals(List.of(Uf3000.MAC), found);
        uf.claim(Uf3000.MAC);
        // After a BLE claim the suite reports the integer of COMMUNICATION_MODE_BLE.
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt(), uf.suite.getCommunicationMode());
        assertEquals(0, uf.suite.releaseDevice());
        // Releasing also leaves the device disabled.
        assertFalse(uf.suite.isDeviceEnabled());
    }
}
