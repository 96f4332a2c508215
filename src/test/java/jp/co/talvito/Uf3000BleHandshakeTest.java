package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import standin.BleLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleLink.Gatt.class, BleLink.Scanner.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Uf3000BleHandshakeTest {

    @Test
    public void readersAskingForOtherHandshakeStepsAreClaimedOverOneConnection() {
        // No indication characteristic: the handshake goes on with notification.
        claimOverOneConnection(link -> {
            link.securityLevel = 2;
            link.indication = false;
        });
        // Unbonded at level 2: bonds first, then connects again.
        claimOverOneConnection(link -> link.securityLevel = 2);
        // Notification refused three times until bonded: bonds, then connects again.
        claimOverOneConnection(link -> link.notificationNeedsBond = true);
    }

    /** Claims a reader set up so, finds one GATT connection to it left open, and releases it. */
    private static void claimOverOneConnection(Consumer<BleLink> setup) {
        Uf3000 uf = new Uf3000().openBle();
        try {
            setup.accept(uf.ble);
            uf.claim(Uf3000.MAC);
            // Another device's bond change leaves this connection alone.
            uf.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CD")));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Uf3000.MAC))
                    .getBluetoothGatts().stream().filter(g -> !shadowOf(g).isClosed()).count());
            assertEquals(0, uf.suite.releaseDevice());
        } finally {
            uf.close();
        }
    }
}
