package example;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.model.TagPack;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.SppLink;
import standin.StandInReader;

/**
 * Plays an app: opens a UF-2200, claims the stand-in reader over Bluetooth, enables it, reads the
 * tags with their TID and user data, prints each tag, releases and closes. The stand-in's tags come
 * from the file named on the command line (one tag a line: EPC, TID and user data in hex).
 * Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTagsExample {
    private static final String MAC = "00:11:22:AA:BB:CC";

    public static void main(String[] args) {
        System.setProperty("example.tags", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(ReadTagsExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInReader reader = new StandInReader();
        reader.loadTags(Files.readAllLines(Paths.get(System.getProperty("example.tags"))));
        SppLink link = SppLink.attach(reader, MAC);
        Context context = RuntimeEnvironment.getApplication();

        TecRfidSuite suite = TecRfidSuite.getInstance();
        check(suite.open("UF-2200", context), "open");
        check(suite.claimDevice(MAC, event -> System.out.println("connection event " + event)), "claimDevice");
        check(suite.setDeviceEnabled(true), "setDeviceEnabled");

        Map<String, TagPack> tids = read(suite, TecRfidSuite.RFID_RT_TID, 12);
        Map<String, TagPack> users = read(suite, TecRfidSuite.RFID_RT_FULLUSERDATA, 0);
        for (Map.Entry<String, TagPack> tag : new TreeMap<>(tids).entrySet()) {
            TagPack user = users.get(tag.getKey());
            System.out.println("EPC " + tag.getKey() + "  TID " + tag.getValue().getTagTIDData()
                    + "  user " + (user == null ? null : user.getTagUserData()));
        }

        check(suite.releaseDevice(), "releaseDevice");
        check(suite.close(), "close");
        link.close();
    }

    private static Map<String, TagPack> read(TecRfidSuite suite, int cmd, int length) throws Exception {
        CompletableFuture<Map<String, TagPack>> result = new CompletableFuture<>();
        check(suite.readTags(cmd, null, null, null, 0, length, 10000, (rc, ext, tags) -> {
            if (rc != 0) {
                System.out.println("readTags result " + rc + "/" + ext);
            }
            result.complete(tags);
        }), "readTags");
        return result.get(30, TimeUnit.SECONDS);
    }

    private static void check(int result, String job) {
        assertEquals(job + " failed", 0, result);
    }
}
