/*
 * Checks the trigger-switch mode and the monitoring that polls the reader's trigger state.
 * startMonitoringTriggerSwState reports each state to events and each error as its negated result
 * code, so one queue holds both. The tests count the IO commands the reader has received to show
 * polling stops, and tearDown stops monitoring before closing.
 */
package jp.co.talvito;

import static jp.co.talvito.Uf2200.get;
import static jp.co.talvito.Uf2200.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    private final Uf2200 uf = new Uf2200().claim();
    private final TecRfidSuite suite = uf.suite;
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        suite.stopMonitoringTriggerSwState(() -> { });
        uf.close();
    }

    private int next() throws InterruptedException {
        // A missing event after 20 seconds becomes -1, which fails the equality check instead of
        // unboxing null.
        Integer e = events.poll(20, TimeUnit.SECONDS);
        return e == null ? -1 : e;
    }

    private long polls() {
        // Counted under the reader's lock, the same lock the tests hold around the reader's other
        // state.
        synchronized (uf.reader) {
            return uf.reader.received.stream().filter("IO"::equals).count();
        }
    }

    @Test
    public void triggerModeIsSetAndReadBack() {
        // The default mode reads back as 3, and TrigModeTypeHold as 2.
        assertEquals("0 3", get(f -> suite.getTriggerSwMode((v, rc, ext) -> f.complete(rc + " " + v))));
        assertEquals("0/0", result(cb -> suite.setTriggerSwMode(TecRfidSuite.TrigModeTypeHold, cb)));
        assertEquals("0 2", get(f -> suite.getTriggerSwMode((v, rc, ext) -> f.complete(rc + " " + v))));
    }

    @Test
    public void monitoringReportsTheStateAndEachChangeUntilStopped() throws Exception {
        assertEquals(0, suite.startMonitoringTriggerSwState(100, events::add, (rc, ext) -> events.add(-rc)));
        // The first report is the current state, 0, before any change.
        assertEquals(0, next());
        uf.reader.setTrigger(true);
        assertEquals(1, next());
        uf.reader.setTrigger(false);
        // Two quick changes are each reported, in order: 0 then 1.
        uf.reader.setTrigger(true);
        assertEquals(0, next());
        assertEquals(1, next());
        CompletableFuture<Boolean> end = new CompletableFuture<>();
        suite.stopMonitoringTriggerSwState(() -> end.complete(true));
        assertEquals(true, Uf2200.await(end));
        Thread.sleep(500);   // the reader still answers an IO already sent; that reply is not reported
        // After the stop and the settle time the IO count must not grow and a trigger change is
        // not reported.
        long polls = polls();
        events.clear();
        uf.reader.setTrigger(false);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(polls, polls());
    }

    @Test
    public void aReplyAfterAStopIsNeitherReportedNorTakenAsTheNextStartsState() throws Exception {
        // With replies delayed 200 ms and the trigger already on, the first session's first report
        // is 1.
        uf.reader.replyDelayMillis = 200;
        uf.reader.setTrigger(true);
        BlockingQueue<Integer> first = new LinkedBlockingQueue<>();
        assertEquals(0, suite.startMonitoringTriggerSwState(100, first::add, (rc, ext) -> first.add(-rc)));
        assertEquals(1, (int) first.poll(20, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 20000;
        // Waits, up to 20 seconds, until a second IO has reached the reader.
        while (polls() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
        // The reader has the next IO; its reply is on its way when monitoring stops.
        CompletableFuture<Integer> end = new CompletableFuture<>();
        // The stop callback records how many states the first session had reported at that point.
        suite.stopMonitoringTriggerSwState(() -> end.complete(first.size()));
        int reported = Uf2200.await(end);
        Thread.sleep(600);   // that reply has come, and is dropped
        uf.reader.setTrigger(false);
        uf.reader.setTrigger(true);
        // The new session must report the current state 1 as its first event, not the late reply,
        // and the first queue gains nothing more.
        assertEquals(0, suite.startMonitoringTriggerSwState(100, events::add, (rc, ext) -> events.add(-rc)));
        assertEquals(1, next());
        assertEquals(reported, first.size());
    }
}
