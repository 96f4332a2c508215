/*
 * Tests continuous tag reading against a reader holding one tag, EPC. setUp adds the tag, claims
 * the device and turns data events on. The suite then delivers each round of tags as a map, keyed
 * by the lower-case EPC, to dataEvent, which queues it in events. The tests cover normal
 * continuous reading, the power auto-adjustment mode and switching between the two modes, and
 * clearing queued commands. A last test checks that repeated rounds do not pile up Timer threads.
 * The static result helper turns a job's callback into an "rc/ext" string.
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.model.TagPack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuousReadTest {
    /**
     * Keys in delivered maps are this EPC in lower case.
     */
    private static final String EPC = "E2000017221101441890AB01";
    private final Uf2200 uf = new Uf2200();
    private final BlockingQueue<Map<String, TagPack>> events = new LinkedBlockingQueue<>();
    private final DataEventHandler dataEvent = events::add;
    private TecRfidSuite suite;

    @Before
    public void setUp() {
        // The two empty strings leave the tag's other fields blank.
        uf.reader.addTag(EPC, "", "");
        suite = uf.claim().suite;
        assertEquals(0, suite.setDataEventEnabled(true));
    }

    @After
    public void tearDown() {
        uf.close();
    }

    private Map<String, TagPack> nextEvent() throws InterruptedException {
        // Fails with a message, rather than returning null, if no round is delivered within 20 s.
        Map<String, TagPack> tags = events.poll(20, TimeUnit.SECONDS);
        assertTrue("no data event", tags != null);
        return tags;
    }

    @Test
    public void deliversBuffersAndStops() throws Exception {
        assertEquals(0, suite.startReadTags(null, null, 10000, dataEvent, (rc, ext) -> { }));
        assertTrue(nextEvent().containsKey(EPC.toLowerCase()));
        // A second start while reading is already running gives 151.
        assertEquals(151, suite.startReadTags(null, null, 10000, dataEvent, (rc, ext) -> { }));
        // a delivery turns data events off, so later rounds stay in the buffer; a take that
        // lands while the delivered round is being cleared gets nothing, so take until it is there
        Map<String, TagPack> buffered = new HashMap<>();
        // At most 200 tries 50 ms apart, about 10 s.
        for (int i = 0; i < 200 && !buffered.containsKey(EPC.toLowerCase()); i++) {
            suite.takeContinuousTag(buffered);
            Thread.sleep(50);
        }
        assertTrue(buffered.containsKey(EPC.toLowerCase()));
        assertEquals("0/0", result(cb -> suite.stopReadTags(cb)));
        assertFalse(suite.isContinuousReadMode());
        // After clearInput the buffer is empty, so takeContinuousTag gives 152.
        assertEquals(0, suite.clearInput());
        assertEquals(152, suite.takeContinuousTag(buffered));
        // During the run the reader received a TD,f:02 command.
        assertTrue(uf.reader.received.contains("TD,f:02"));
    }

    @Test
    public void powerAutoAdjustmentAndModeChange() throws Exception {
        uf.reader.firmware = "#00C";   // too old for the mode
        // Firmware #00C gives 156 with extended code 0.
        assertEquals("156/0", result(cb -> suite.startPowerAutomaticAdjustmentContinuousReadMode(10000, cb, dataEvent, (rc, ext) -> { })));
        uf.reader.firmware = "#00F";
        assertEquals("0/0", result(cb -> suite.startPowerAutomaticAdjustmentContinuousReadMode(10000, cb, dataEvent, (rc, ext) -> { })));
        assertTrue(nextEvent().containsKey(EPC.toLowerCase()));
        // This mode makes rounds go out as TD,f:05.
        assertTrue(uf.reader.received.contains("TD,f:05"));

        // Mode 0 switches to plain continuous reading, whose rounds go out as TD,f:01.
        assertEquals("0/0", result(cb -> suite.changeContinuousReadMode(0, cb)));
        assertTrue(suite.isContinuousReadMode());
        assertFalse(suite.isPowerAutomaticAdjustmentContinuousReadMode());
        uf.reader.received.clear();
        // Waits at most 20 delivered rounds for a TD,f:01.
        for (int i = 0; i < 20 && !uf.reader.received.contains("TD,f:01"); i++) {
            suite.setDataEventEnabled(true);   // a round already under way may end first
            nextEvent();
        }
        assertTrue(uf.reader.received.contains("TD,f:01"));

        assertEquals("0/0", result(cb -> suite.changeContinuousReadMode(1, cb)));
        // Polls for up to 100 × 20 ms, which is 2 s.
        for (int i = 0; i < 100 && !suite.isPowerAutomaticAdjustmentContinuousReadMode(); i++) {
            Thread.sleep(20);   // the mode is switched just after the callback
        }
        assertTrue(suite.isPowerAutomaticAdjustmentContinuousReadMode());
        assertEquals("0/0", result(cb -> suite.stopPowerAutomaticAdjustmentContinuousReadMode(cb)));
        assertFalse(suite.isPowerAutomaticAdjustmentContinuousReadMode());
        // Once the mode has stopped, changeContinuousReadMode gives 106.
        assertEquals(106, suite.changeContinuousReadMode(1, (rc, ext) -> { }));
    }

    @Test
    public void clearOutputAnswersWaitingCommandsWith155() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        assertEquals(0, suite.getPower((v, rc, ext) -> results.add(rc + "/" + v)));
        // 19 is the reader's power value (0x13).
        assertEquals("0/19", results.poll(20, TimeUnit.SECONDS));
        uf.reader.replyDelayMillis = 1500;   // a slow reader: the commands wait
        uf.reader.received.clear();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, suite.getPower((v, rc, ext) -> results.add(rc + "/" + ext)));
        }
        // clearOutput must come after the first command has gone out, so that one command is in
        // flight and two are still queued.
        while (uf.reader.received.isEmpty()) {
            Thread.sleep(10);   // until the first is on its way
        }
        // Each of the three getPower jobs, the one in flight and the two queued, is answered with
        // 155 and extended code 0.
        assertEquals(0, suite.clearOutput());
        for (int i = 0; i < 3; i++) {
            assertEquals("155/0", results.poll(20, TimeUnit.SECONDS));
        }
        uf.reader.replyDelayMillis = 0;
        Thread.sleep(2000);   // the aborted command's late answer comes and is dropped
        assertEquals(0, suite.getPower((v, rc, ext) -> results.add(rc + "/" + v)));
        // A normal answer to the next command shows that the late reply was not taken as its
        // result.
        assertEquals("0/19", results.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void clearOutputInAResultCallbackLeavesThatResultAndTheNextRead() throws Exception {
        List<String> battery = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<HashMap<String, TagPack>> tags = new CompletableFuture<>();
        // clearOutput called from inside a result callback drops neither that callback's own
        // result nor the readTags queued after it.
        assertEquals(0, suite.getBatteryLevel((level, rc, ext) -> {
            battery.add(rc + "/" + ext);
            suite.clearOutput();
            suite.readTags(TecRfidSuite.RFID_RT_ID, null, null, null, 0, 0, 10000, (rc2, ext2, list) -> tags.complete(list));
        }));
        assertTrue(Uf2200.await(tags).containsKey(EPC.toLowerCase()));
        // The battery callback runs exactly once, with 0/0.
        assertEquals(List.of("0/0"), battery);
    }

    @Test
    public void cyclesLeaveNoTimerThreadsBehind() throws Exception {
        assertEquals(0, suite.startReadTags(null, null, 10000, dataEvent, (rc, ext) -> { }));
        // List.copyOf takes a snapshot, because the reader keeps adding commands while the
        // frequency is counted.
        while (Collections.frequency(List.copyOf(uf.reader.received), "TD,f:01") < 100) {
            Thread.sleep(10);
        }
        // java.util.Timer names its threads "Timer-N". After 100 rounds, fewer than 10 such
        // threads means the per-round timers do not leave threads running.
        long timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        assertTrue(timers + " timer threads", timers < 10);
        assertEquals("0/0", result(cb -> suite.stopReadTags(cb)));
    }
}
