package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals(1, (int) Uf2200.await(uf.lastEvent));
        assertTrue(uf.suite.isClaimed());
        CompletableFuture<String> ver = new CompletableFuture<>();
        assertEquals(0, uf.suite.getFirmwareVer((v, rc, ext) -> ver.complete(rc + " " + v)));
        assertEquals("0 " + uf.reader.mvBody(), Uf2200.await(ver));
        assertEquals(0, uf.suite.releaseDevice());
        assertFalse(uf.suite.isClaimed());
    }
}
