/*
 * Checks two BLE failure paths. In the first, every connection is refused with GATT_FAILURE, and
 * the claim fails only after a fixed number of attempts. In the second, the link drops with status
 * 133 while a power query is pending: the query fails, and a later readTags works over the
 * reconnected link.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.BLE.FCLBluetoothLE;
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
public class Uf3000BleRetryTest {
    private final Uf3000 uf = new Uf3000();

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void aConnectionRefusedWithAGenericFailureIsRetriedTenTimes() {
        uf.openBle().ble.refuseConnections = true;
        HashMap<String, Integer> options = new HashMap<>();
        options.put(TecRfidSuite.OptionPackKeyConnectTimeout, 12000);
        // setOptions must accept the map (0) before the claim runs under it.
        assertEquals(0, uf.suite.setOptions(options));
        assertEquals(112, uf.suite.claimDevice(Uf3000.MAC, event -> { }));
        // 11 GATT objects: the first attempt plus ten retries, each one a new connection to the
        // device.
        assertEquals(11, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Uf3000.MAC))
                .getBluetoothGatts().size());
    }

    @Test
    public void aLinkLostWithStatus133IsReconnectedWithANewHandshake() throws Exception {
        uf.reader.addTag("E28011606000020D6B5C1A21", "", "");
        uf.openBle().claim(Uf3000.MAC);
        uf.ble.dropStatus = 133;
        uf.reader.replyDelayMillis = 1000;   // the reply is lost with the link
        CompletableFuture<Integer> cut = new CompletableFuture<>();
        assertEquals(0, uf.suite.getPower((v, rc, ext) -> cut.complete(rc)));
        while (!uf.reader.received.contains("CR,d:PWR")) {
            Thread.sleep(10);
        }
        uf.reader.dropLink();
        // Polls for at most 500 × 10 ms, about 5 s, until FCLBluetoothLE.isFDCConnected turns
        // false.
        for (int i = 0; i < 500 && FCLBluetoothLE.isFDCConnected; i++) {
            Thread.sleep(10);   // the drop ends the FDC link
        }
        // Replies are immediate again, so the reconnect and the later read are not held up.
        uf.reader.replyDelayMillis = 0;
        assertEquals(107, (int) Uf2200.await(cut));   // the command's timeout outlasts the reconnect
        // The same tag, read after the drop, shows the new handshake restored a working link.
        assertEquals(Set.of("e28011606000020d6b5c1a21"), uf.readTags());
    }
}
