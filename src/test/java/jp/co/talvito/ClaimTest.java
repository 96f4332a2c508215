/*
 * Tests claiming a reader through Uf2200: the claim itself, event codes, firmware query, release,
 * link loss and the refusals for a bad address, a closed suite and a disabled device.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {
    private final Uf2200 uf = new Uf2200();

    @After
    public void tearDown() {
        uf.close();
    }

    @Test
    public void claimReadsFirmwareAndReleases() {
        uf.claim();
        // Event 1 follows a successful claim; a dropped link gives event 2.
        assertEquals(1, uf.nextEvent());
        assertTrue(uf.suite.isClaimed());
        CompletableFuture<String> ver = new CompletableFuture<>();
        assertEquals(0, uf.suite.getFirmwareVer((v, rc, ext) -> ver.complete(rc + " " + v)));
        // The firmware version handed to the callback is the body of the reader's MV reply.
        assertEquals("0 " + uf.reader.mvBody(), Uf2200.await(ver));
        assertEquals(0, uf.suite.releaseDevice());
        assertFalse(uf.suite.isClaimed());
    }

    @Test
    public void droppedLinkGivesEvent2() {
        uf.claim();
        assertEquals(1, uf.nextEvent());
        uf.reader.dropLink();
        assertEquals(2, uf.nextEvent());
        assertFalse(uf.suite.isClaimed());
    }

    @Test
    public void claimRefusesBadAddressAndClosedDevice() {
        // Claiming before open gives 101.
        assertEquals(101, uf.suite.claimDevice(Uf2200.MAC, e -> { }));
        assertEquals(0, uf.suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        // After open, both a lower-case address other than Uf2200.MAC and a string that is not an
        // address give 153.
        assertEquals(153, uf.suite.claimDevice("00:11:22:aa:bb:cc", e -> { }));
        assertEquals(153, uf.suite.claimDevice("reader", e -> { }));
    }

    @Test
    public void jobsNeedEnabledDevice() {
        // claimOnly leaves the device disabled, so jobs give 105 until setDeviceEnabled(true).
        uf.claimOnly();
        assertEquals(105, uf.suite.getPower((v, rc, ext) -> { }));
        assertEquals(0, uf.suite.setDeviceEnabled(true));
        assertTrue(uf.suite.isDeviceEnabled());
        assertEquals(0, uf.suite.setDataEventEnabled(true));
        assertTrue(uf.suite.isDataEventEnabled());
        CompletableFuture<Integer> power = new CompletableFuture<>();
        assertEquals(0, uf.suite.getPower((v, rc, ext) -> power.complete(v)));
        // 0x13 is the power value 19.
        assertEquals(0x13, (int) Uf2200.await(power));
    }
}
