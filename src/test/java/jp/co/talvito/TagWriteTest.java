/*
 * Writes to a tag through the suite and reads the effect back: user data at a byte offset, a new
 * EPC, access and kill passwords, lock, unlock and kill. setUp adds the tag before claiming.
 * readUser() reads part of one tag's user bank and gives the hex data, or "rc/ext" when the read
 * fails; writeUser() writes at a byte offset with an optional access password and gives the
 * callback's "rc/ext".
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.model.TagPack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class TagWriteTest {
    private static final String EPC = "E2000017221101441890AB01";
    private static final String USER = "00112233445566778899AABBCCDDEEFF";
    private final Uf2200 uf = new Uf2200();
    private TecRfidSuite suite;
    /**
     * Kept to check the passwords held on the tag directly.
     */
    private StandInReader.Tag tag;

    @Before
    public void setUp() {
        tag = uf.reader.addTag(EPC, "E2806894000050123456789A", USER);
        suite = uf.claim().suite;
    }

    @After
    public void tearDown() {
        uf.close();
    }

    private String readUser(String epc, int start, int length) {
        CompletableFuture<String> data = new CompletableFuture<>();
        assertEquals(0, suite.readTags(TecRfidSuite.RFID_RT_PARTIALUSERDATA, epc, null, null, start, length, 10000,
                (rc, ext, tags) -> data.complete(rc == 0 ? tags.get(epc).getTagUserData() : rc + "/" + ext)));
        return Uf2200.await(data);
    }

    private String writeUser(String data, int start, String password) {
        return result(cb -> suite.writeTagData(EPC, data, start, 10000, password, cb));
    }

    @Test
    public void writesUserDataAndEpc() {
        // CAFE at byte 2 replaces USER characters 4 to 7, so the first 8 bytes read
        // "0011CAFE44556677"; BEEF at byte 5 then replaces characters 10 to 13.
        assertEquals("0/0", writeUser("CAFE", 2, null));
        assertEquals("0011CAFE44556677", readUser(EPC, 0, 8));
        assertEquals("0/0", writeUser("BEEF", 5, null));
        assertEquals("0011CAFE44BEEF77", readUser(EPC, 0, 8));

        String newEpc = "E2000017221101441890CD02";
        // After the ID is rewritten an inventory finds only the new EPC, lower-cased, and not the
        // old one.
        assertEquals("0/0", result(cb -> suite.writeTagID(EPC, newEpc, 4, 10000, null, cb)));
        CompletableFuture<HashMap<String, TagPack>> tags = new CompletableFuture<>();
        assertEquals(0, suite.readTags(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0, 10000, (rc, ext, list) -> tags.complete(list)));
        assertEquals(java.util.Set.of(newEpc.toLowerCase()), Uf2200.await(tags).keySet());
    }

    @Test
    public void passwordsLockAndUnlock() {
        assertEquals("0/0", result(cb -> suite.writeTagAccessPassword(EPC, "11112222", 10000, null, cb)));
        // The kill password write is made with the access password set just before.
        assertEquals("0/0", result(cb -> suite.writeTagKillPassword(EPC, "33334444", 10000, "11112222", cb)));
        assertEquals(0x11112222L, tag.accessPassword());
        assertEquals(0x33334444L, tag.killPassword());
        assertEquals("0/0", result(cb -> suite.writeTagAccessPassword(EPC, "55556666", 10000, "11112222", cb)));
        // the old access password no longer opens the tag
        assertEquals("301/57", result(cb -> suite.lockTag(EPC, 10000, "11112222", 2, cb)));

        // Lock action 2 with the new password makes a write without a password fail with 301/55
        // until unlock with the same action; the written bytes then read back.
        assertEquals("0/0", result(cb -> suite.lockTag(EPC, 10000, "55556666", 2, cb)));
        assertEquals("301/55", writeUser("ABCD", 0, null));
        assertEquals("0/0", result(cb -> suite.unlockTag(EPC, 10000, "55556666", 2, cb)));
        assertEquals("0/0", writeUser("ABCD", 0, null));
        assertEquals("ABCD", readUser(EPC, 0, 2));
    }

    @Test
    public void killRemovesTheTag() {
        assertEquals("0/0", result(cb -> suite.writeTagKillPassword(EPC, "33334444", 10000, null, cb)));
        // A wrong kill password fails with 301/57 and leaves the tag in place; the right one
        // removes it.
        assertEquals("301/57", result(cb -> suite.disableTag(EPC, 10000, "33330000", cb)));
        assertEquals("0/0", result(cb -> suite.disableTag(EPC, 10000, "33334444", cb)));
        CompletableFuture<HashMap<String, TagPack>> tags = new CompletableFuture<>();
        assertEquals(0, suite.readTags(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0, 10000, (rc, ext, list) -> tags.complete(list)));
        assertNull(Uf2200.await(tags));   // no tag answered the inventory
    }
}
