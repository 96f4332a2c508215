package jp.co.talvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receive framing that every link rests on: BluetoothConnection.ConnectedThread.getEtxPos. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    private final List<String> events = new ArrayList<>();
    private final BluetoothConnection.ConnectedThread thread =
            new BluetoothConnection(null, null).new ConnectedThread();

    {
        thread.setListener(new ConnectionListener() {
            public void onReceivePacket(byte[] data) {
                events.add(new String(data, StandardCharsets.ISO_8859_1));
            }
            public void onConnected(String address) { }
            public void onConnectionFailed() { }
            public void onConnectionLost() { }
            public void onStateChanged(int state) { }
            public void onTimeout(boolean checkSumError, boolean fw) {
                events.add("timeout " + checkSumError);
            }
        });
    }

    private static byte[] frame(String payload) {
        int sum = 2;
        for (char c : payload.toCharArray()) {
            sum += c;
        }
        return ("\u0002" + payload + String.format("%02x", sum & 0xFF) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] join(byte[]... parts) {
        StringBuilder sb = new StringBuilder();
        for (byte[] p : parts) {
            sb.append(new String(p, StandardCharsets.ISO_8859_1));
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void splitsFramesAndKeepsTheUnfinishedTail() {
        byte[] second = frame("TD,d:\u0080\u0000\u0003");
        byte[] data = join(frame("MV,0"), second);
        byte[] tail = thread.getEtxPos(java.util.Arrays.copyOf(data, data.length - 2));
        assertEquals(List.of("MV,0"), events);
        assertEquals(0, thread.getEtxPos(join(tail, java.util.Arrays.copyOfRange(data, data.length - 2, data.length))).length);
        assertEquals(List.of("MV,0", "TD,d:\u0080\u0000\u0003"), events);
    }

    @Test
    public void badChecksumEndsThePendingCommand() {
        byte[] bad = frame("CR,d:PWR,b:00000013");
        bad[bad.length - 2] = '0';
        thread.getEtxPos(join(bad, frame("A")));
        assertEquals(List.of("timeout true", "A"), events);
    }

    @Test
    public void bootModePassesEachRawByte() {
        BluetoothConnection.mFWUpdateBootMode = true;
        try {
            assertArrayEquals(new byte[0], thread.getEtxPos(join(new byte[]{0, (byte) 0xFF}, frame("A"))));
        } finally {
            BluetoothConnection.mFWUpdateBootMode = false;
        }
        assertEquals(List.of("\u0000", "\u00ff", "A"), events);
    }
}
