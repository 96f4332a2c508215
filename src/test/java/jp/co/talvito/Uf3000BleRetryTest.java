package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import java.util.HashMap;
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
        assertEquals(0, uf.suite.setOptions(options));
        assertEquals(112, uf.suite.claimDevice(Uf3000.MAC, event -> { }));
        assertEquals(11, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Uf3000.MAC))
                .getBluetoothGatts().size());
    }
}
