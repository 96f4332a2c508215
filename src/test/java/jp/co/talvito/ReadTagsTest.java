/*
 * Drives TecRfidSuite.readTags against a reader holding two tags and checks what each read command
 * returns, how a tag ID or an EPC mask narrows the result, and how the suite recovers from a
 * reader error, a damaged reply frame, a throwing callback and clearOutput. setUp adds both tags
 * before claiming, and tearDown releases and closes after each test. Every read goes through
 * read(), which insists the call is accepted with 0, keeps the callback's result and extended
 * codes in the code field and blocks up to 20 seconds for the tag map.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import jp.co.talvito.model.TagPack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadTagsTest {
    /**
     * EPC1 and EPC2 differ only in their last byte, which the mask test relies on.
     */
    private static final String EPC1 = "E2000017221101441890AB01";
    private static final String EPC2 = "E2000017221101441890AB02";
    private static final String TID = "E2806894000050123456789A";
    private static final String USER = "00112233445566778899AABBCCDDEEFF0123456789ABCDEF0011223344556677";
    private final Uf2200 uf = new Uf2200();

    @Before
    public void setUp() {
        uf.reader.addTag(EPC1, TID, USER);
        // The second tag gets a TID with every A turned to B and user data with every 0 turned to
        // 9, so a value read back shows which tag it came from.
        uf.reader.addTag(EPC2, TID.replace('A', 'B'), USER.replace('0', '9'));
        uf.claim();
    }

    @After
    public void tearDown() {
        uf.close();
    }

    /**
     * Result and extended codes of the latest read() callback, replaced as one array on each
     * callback so a test reads both from the same answer.
     */
    private int[] code = new int[2];

    /**
     * Fails the test unless readTags returns 0, then blocks in Uf2200.await until the callback has
     * completed the future with its map; start and length count bytes of the bank, two hex
     * characters each, as the expected substrings show.
     */
    private Map<String, TagPack> read(int cmd, String tagID, String filterID, String mask, int start, int length) {
        CompletableFuture<HashMap<String, TagPack>> tags = new CompletableFuture<>();
        assertEquals(0, uf.suite.readTags(cmd, tagID, filterID, mask, start, length, 10000, (rc, ext, list) -> {
            code = new int[]{rc, ext};
            tags.complete(list);
        }));
        return Uf2200.await(tags);
    }

    @Test
    public void eachCmdReturnsWhatItAsksFor() {
        // Without a tag ID the map is keyed by the lower-cased EPC, and a plain ID read carries no
        // user data.
        Map<String, TagPack> tags = read(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0);
        assertEquals(2, tags.size());
        assertEquals(EPC1.toLowerCase(), tags.get(EPC1.toLowerCase()).getTagID());
        assertNull(tags.get(EPC1.toLowerCase()).getTagUserData());
        for (int cmd : new int[]{TecRfidSuite.RFID_RT_FULLUSERDATA, TecRfidSuite.RFID_RT_ID_FULLUSERDATA}) {
            tags = read(cmd, null, null, null, 0, 0);
            assertEquals(USER, tags.get(EPC1.toLowerCase()).getTagUserData());
        }
        for (int cmd : new int[]{TecRfidSuite.RFID_RT_PARTIALUSERDATA, TecRfidSuite.RFID_RT_ID_PARTIALUSERDATA}) {
            // Start 3, length 4 picks bytes 3 to 6, which are hex characters 6 to 13 of USER,
            // hence USER.substring(6, 14).
            tags = read(cmd, null, null, null, 3, 4);
            assertEquals(USER.substring(6, 14), tags.get(EPC1.toLowerCase()).getTagUserData());
        }
        // A TID read from byte 0 for 4 bytes gives the first 8 hex characters of the TID and still
        // reports both tags.
        tags = read(TecRfidSuite.RFID_RT_TID, null, null, null, 0, 4);
        assertEquals(TID.substring(0, 8), tags.get(EPC1.toLowerCase()).getTagTIDData());
        assertEquals(2, tags.size());
    }

    @Test
    public void tagIdReadsOnlyThatTag() {
        // With EPC2 as tag ID only that tag answers, keyed as passed in upper case; bytes 2 and 3
        // of its altered TID are characters 4 to 7.
        Map<String, TagPack> tags = read(TecRfidSuite.RFID_RT_TID, EPC2, null, null, 2, 2);
        assertEquals(1, tags.size());
        assertEquals(TID.replace('A', 'B').substring(4, 8), tags.get(EPC2).getTagTIDData());
    }

    @Test
    public void filterKeepsOnlyMatchingTags() {
        // The mask leaves only the last byte to compare with 02, so EPC1, ending in 01, drops out
        // and EPC2 alone is left.
        Map<String, TagPack> tags = read(TecRfidSuite.RFID_RT_ID, null, "000000000000000000000002", "0000000000000000000000FF", 0, 0);
        assertEquals(1, tags.size());
        assertEquals(EPC2.toLowerCase(), tags.keySet().iterator().next());
    }

    @Test
    public void readerErrorEndsWith301() {
        // A tag ID no tag carries makes the read fail: the callback still gets a map, empty, with
        // result 301 and extended 0x32.
        Map<String, TagPack> tags = read(TecRfidSuite.RFID_RT_PARTIALUSERDATA, "E20000000000000000000000", null, null, 0, 2);
        assertEquals(0, tags.size());
        assertEquals(301, code[0]);
        assertEquals(0x32, code[1]);
    }

    @Test
    public void aReadCutShortByADamagedFrameLeavesTheNextReadWhole() {
        // With damagedReply set to "TD" the first read ends with result 154; the same read
        // straight after must find both tags with result 0, so nothing of the broken frame carries
        // over.
        uf.reader.damagedReply = "TD";
        read(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0);
        assertEquals(154, code[0]);
        assertEquals(2, read(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0).size());
        assertEquals(0, code[0]);
    }

    @Test
    public void readsGoOnAfterACallbackThatThrows() {
        // the app's exception ends the link's reading thread; a new claim brings reads back
        CompletableFuture<Integer> called = new CompletableFuture<>();
        assertEquals(0, uf.suite.readTags(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0, 10000, (rc, ext, list) -> {
            called.complete(rc);
            throw new IllegalStateException("app");
        }));
        // The callback did run with 0 before throwing; release, waiting for the link's second
        // socket, a fresh claim and enable then make reads work again.
        assertEquals(0, (int) Uf2200.await(called));
        assertEquals(0, uf.suite.releaseDevice());
        uf.link.awaitSocket(2);   // the next connect must get the link's fresh socket
        assertEquals(0, uf.suite.claimDevice(Uf2200.MAC, e -> { }));
        assertEquals(0, uf.suite.setDeviceEnabled(true));
        assertEquals(2, read(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0).size());
    }

    @Test
    public void clearOutputEndsTheTagReadsStillWaiting() throws Exception {
        uf.reader.replyDelayMillis = 1500;   // a slow reader: the per-tag reads wait
        CompletableFuture<HashMap<String, TagPack>> tags = new CompletableFuture<>();
        // Full user data makes the suite send further requests after the inventory; the loop polls
        // until the reader has received one starting with "TR", so clearOutput lands while those
        // are pending.
        assertEquals(0, uf.suite.readTags(TecRfidSuite.RFID_RT_FULLUSERDATA, null, null, null, 0, 0, 10000, (rc, ext, list) -> tags.complete(list)));
        while (List.copyOf(uf.reader.received).stream().noneMatch(c -> c.startsWith("TR"))) {
            Thread.sleep(10);
        }
        assertEquals(0, uf.suite.clearOutput());   // the reads it ends bring no data, nor the late answers
        Map<String, TagPack> list = Uf2200.await(tags);
        // Both tags found by the inventory are still delivered, each with null user data.
        assertEquals(2, list.size());
        for (TagPack tag : list.values()) {
            assertNull(tag.getTagUserData());
        }
    }
}
