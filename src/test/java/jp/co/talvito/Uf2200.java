package jp.co.talvito;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import jp.co.talvito.callback.ResultCallback;
import org.robolectric.RuntimeEnvironment;
import standin.SppLink;
import standin.StandInReader;

/** Test helper: a UF-2200 stand-in served over SPP, opened, claimed and enabled. */
final class Uf2200 {
    static final String MAC = "00:11:22:AA:BB:CC";

    final StandInReader reader = new StandInReader();
    final TecRfidSuite suite = TecRfidSuite.getInstance();
    final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    SppLink link;

    /** Opens "UF-2200" and claims the stand-in. */
    Uf2200 claimOnly() {
        link = SppLink.attach(reader, MAC);
        assertEquals(0, suite.open("UF-2200", RuntimeEnvironment.getApplication()));
        assertEquals(0, suite.claimDevice(MAC, events::add));
        return this;
    }

    /** Opens "UF-2200", claims the stand-in and enables the device. */
    Uf2200 claim() {
        claimOnly();
        assertEquals(0, suite.setDeviceEnabled(true));
        return this;
    }

    /** The next connection event. */
    int nextEvent() {
        try {
            Integer e = events.poll(20, TimeUnit.SECONDS);
            if (e == null) {
                throw new AssertionError("no connection event");
            }
            return e;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void close() {
        suite.releaseDevice();
        suite.close();
        if (link != null) {
            link.close();
        }
    }

    /** Starts a job (it must return 0) and waits for its ResultCallback: "resultCode/extended". */
    static String result(Function<ResultCallback, Integer> job) {
        CompletableFuture<String> done = new CompletableFuture<>();
        assertEquals(0, (int) job.apply((rc, ext) -> done.complete(rc + "/" + ext)));
        return await(done);
    }

    /** Runs a job whose callback completes the future; checks it was taken and gives the value. */
    static <T> T get(Function<CompletableFuture<T>, Integer> job) {
        CompletableFuture<T> f = new CompletableFuture<>();
        assertEquals(0, (int) job.apply(f));
        return await(f);
    }

    /** Waits for a callback's value. */
    static <T> T await(CompletableFuture<T> f) {
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
