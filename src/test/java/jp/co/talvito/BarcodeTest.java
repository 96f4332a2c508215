/*
 * Tests barcode reading and the barcode-related settings of TecRfidSuite under Robolectric. Each
 * test drives uf.reader to scan codes, and the suite hands them to onCode, which queues one map
 * per code in codes. ShadowMediaPlayer records which sound file each new player was given. Barcode
 * jobs return 106 until the device is claimed and its model check has finished for a model with a
 * scanner, so most tests begin with claimWithScanner. stop waits until the reader has received a
 * given number of BR,f:01 before it stops, so that the stop lands while a read is pending. Sounds
 * and the settings file live in the app's external files directory, under TEC/sound and TEC/SDK.
 */
package jp.co.talvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ReadBarcodeCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Uf2200, and
     * tearDown closes it.
     */
    private final Uf2200 uf = new Uf2200();
    /**
     * Filled by the create listener from setUp and read by played(). A copy-on-write list lets
     * forEach run even while a player is being added.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * The maps queued by onCode; scan takes them one at a time, waiting at most 20 s for each.
     */
    private final BlockingQueue<Map<String, String>> codes = new LinkedBlockingQueue<>();
    /**
     * On rc 0 the reader's data map is queued unchanged. On any other rc a one-entry map is queued
     * instead: rc 106 with ext 1 gives {"rc": "106/1"}. An error then shows as a failed map
     * comparison rather than as a 20 s timeout.
     */
    private final ReadBarcodeCallback onCode = (data, rc, ext) -> codes.add(rc == 0 ? data : Map.of("rc", rc + "/" + ext));
    /**
     * The directory the read sounds are copied to, ending in a slash so that a file name can be
     * appended directly; set in setUp.
     */
    private String sounds;

    @Before
    public void setUp() {
        // Every source reports a duration of 300 ms and a preparation delay of 0, so a player can
        // be prepared and started on any file without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records each player shadow in creation order, which is the order played() returns the
        // data sources in.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sounds = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/TEC/sound/";
    }

    @After
    public void tearDown() {
        // Runs even when a test fails.
        uf.close();
    }

    /** A reader whose MV reply gives region JP4, which has a scanner. */
    private void claimWithScanner() {
        // Must be set before claim, since the reply the claim reads comes from these fields.
        uf.reader.model = "UF-2200-HxB";
        uf.reader.region = "JP4";
        uf.claim();
        CompletableFuture<Integer> checked = new CompletableFuture<>();
        // A return of 0 only means the job was accepted; the check's own rc comes through the
        // callback, and Uf2200.await blocks until it does.
        assertEquals(0, uf.suite.enableModelCheckProperty((rc, ext) -> checked.complete(rc)));
        assertEquals(0, (int) Uf2200.await(checked));
    }

    private Map<String, String> scan(String data) throws InterruptedException {
        // Makes the reader send one code of type "A"; returns the queued map, or null if none
        // arrives within 20 s.
        uf.reader.scanBarcode("A", data);
        return codes.poll(20, TimeUnit.SECONDS);
    }

    /** The files the media players were given, in order. */
    private List<DataSource> played() {
        List<DataSource> r = new ArrayList<>();
        players.forEach(p -> r.add(p.getDataSource()));
        return r;
    }

    private List<String> brCommands() {
        // Streams received while holding the reader's monitor, the same lock the tests take on
        // other reads of the reader's state.
        synchronized (uf.reader) {
            return uf.reader.received.stream().filter(c -> c.startsWith("BR")).toList();
        }
    }

    /** Stops once the stand-in holds the given number of BR,f:01, the last one pending. */
    private void stop(int reads) throws InterruptedException {
        // A 20 s deadline: if it passes, the stop goes out anyway, and the later assertions on the
        // commands fail instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (brCommands().stream().filter("BR,f:01"::equals).count() < reads && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        CompletableFuture<Integer> stopped = new CompletableFuture<>();
        // The returned 0 is acceptance; the stop's result code arrives through the callback.
        assertEquals(0, uf.suite.stopReadBarcode((data, rc, ext) -> stopped.complete(rc)));
        assertEquals(0, (int) Uf2200.await(stopped));
    }

    @Test
    public void readsCodesWithTheReadSoundUntilStopped() throws Exception {
        claimWithScanner();
        assertEquals(0, uf.suite.startReadBarcode(onCode, RuntimeEnvironment.getApplication()));
        // Length is the decimal count of characters, and BarcodeHex is the ASCII of each character
        // in hex: "12345" becomes 31 32 33 34 35.
        assertEquals(Map.of("Type", "A", "Length", "5", "Barcode", "12345", "BarcodeHex", "3132333435"), scan("12345"));

        // The read sound: the raw resource default1, copied to TEC/sound/ and played.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/default1.mp3")),
                Files.readAllBytes(Paths.get(sounds + "default1.mp3")));
        // A single read makes a single player, with the copied file as its source.
        assertEquals(List.of(DataSource.toDataSource(sounds + "default1.mp3")), played());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Stop while the next BR,f:01 is pending: it ends through abort, then BR,f:00 goes out.
        stop(2);
        // Two reads were sent (the second one pending when the stop came), followed by the BR,f:00
        // that ends reading.
        assertEquals(List.of("BR,f:01", "BR,f:01", "BR,f:00"), brCommands());
        // The read that was pending when reading stopped delivers nothing to onCode.
        assertEquals(0, codes.size());
        // With no read running, a second stop gives 106 with extended code 1.
        assertEquals(106, uf.suite.stopReadBarcode(onCode));
        assertEquals(1, uf.suite.getResultCodeExtended());
    }

    @Test
    public void barcodeJobsNeedAScanner() {
        // Claimed with the default model and region, and without the model check.
        uf.claim();
        // Before any model check, startReadBarcode gives 106 with extended code 2.
        assertEquals(106, uf.suite.startReadBarcode(onCode, RuntimeEnvironment.getApplication()));
        assertEquals(2, uf.suite.getResultCodeExtended());
        CompletableFuture<Integer> checked = new CompletableFuture<>();
        assertEquals(0, uf.suite.enableModelCheckProperty((rc, ext) -> checked.complete(rc)));
        assertEquals(0, (int) Uf2200.await(checked));
        // After the check, the default model still gets 106, now with extended code 3.
        assertEquals(106, uf.suite.startReadBarcode(onCode, RuntimeEnvironment.getApplication()));
        assertEquals(3, uf.suite.getResultCodeExtended());
    }

    @Test
    public void triggerSwModeBarcodeIsGcwBits18And19() {
        // GCW 0x00010001 has bits 18 and 19 both clear.
        uf.reader.registers.put("GCW", 0x00010001);
        claimWithScanner();
        CompletableFuture<Integer> mode = new CompletableFuture<>();
        assertEquals(0, uf.suite.getTriggerSwModeBarcode((value, rc, ext) -> mode.complete(value)));
        // With bits 18 and 19 clear, the mode reads as 3.
        assertEquals(3, (int) Uf2200.await(mode));
        CompletableFuture<Integer> set = new CompletableFuture<>();
        assertEquals(0, uf.suite.setTriggerSwModeBarcode(1, (rc, ext) -> set.complete(rc)));
        assertEquals(0, (int) Uf2200.await(set));
        synchronized (uf.reader) {
            // Setting mode 1 turns on bit 18 alone (0x00040000) and keeps the other bits:
            // 0x00010001 becomes 0x00050001.
            assertEquals(0x00050001, (int) uf.reader.registers.get("GCW"));
        }
        CompletableFuture<Integer> mode1 = new CompletableFuture<>();
        assertEquals(0, uf.suite.getTriggerSwModeBarcode((value, rc, ext) -> mode1.complete(value)));
        assertEquals(1, (int) Uf2200.await(mode1));
        // Mode 0 is refused with 153.
        assertEquals(153, uf.suite.setTriggerSwModeBarcode(0, (rc, ext) -> { }));
    }

    @Test
    public void sdkOptionsChooseTheSoundForARepeatedCode() throws Exception {
        claimWithScanner();
        HashMap<String, String> options = new HashMap<>();
        // Before any settings file exists, getSdkOptions gives 501.
        assertEquals(501, uf.suite.getSdkOptions(options));
        // The first read writes settings.txt and copies the default sounds.
        assertEquals(0, uf.suite.startReadBarcode(onCode, RuntimeEnvironment.getApplication()));
        assertEquals("7", scan("7").get("Barcode"));
        // Two BR,f:01 in this first run: the read of 7 and the pending one.
        stop(2);
        assertEquals(0, uf.suite.setSdkOptions(new HashMap<>(Map.of("SoundMode", "1"))));
        assertEquals(0, uf.suite.getSdkOptions(options));
        // The options read back are the two default sound files plus the mode that was just set.
        assertEquals(Map.of("SoundFile1", "default1.mp3", "SoundFile2", "default2.mp3", "SoundMode", "1"), options);
        // Each option is stored as a "key,value" line in TEC/SDK/settings.txt, the sound
        // directory's sibling.
        assertEquals("SoundFile1,default1.mp3\nSoundFile2,default2.mp3\nSoundMode,1\n",
                new String(Files.readAllBytes(Paths.get(sounds, "../SDK/settings.txt"))));

        // Mode 1 plays SoundFile2 on the first repeat of a code only.
        assertEquals(0, uf.suite.startReadBarcode(onCode, RuntimeEnvironment.getApplication()));
        for (int i = 0; i < 3; i++) {
            assertEquals("7", scan("7").get("Barcode"));
        }
        DataSource one = DataSource.toDataSource(sounds + "default1.mp3");
        // The first entry is from the earlier run. In this run the first 7 plays SoundFile1, the
        // first repeat plays SoundFile2 and the second repeat plays SoundFile1 again. The earlier
        // read of 7 does not count as a repeat here.
        assertEquals(List.of(one, one, DataSource.toDataSource(sounds + "default2.mp3"), one), played());
        // The count is cumulative: 2 from the first run, plus 3 reads and a pending one in this
        // run.
        stop(6);
    }

    @Test
    public void sdkOptionsAddAKeyTheSettingsFileLacks() throws Exception {
        claimWithScanner();
        Path file = Paths.get(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/TEC/SDK/settings.txt");
        Files.createDirectories(file.getParent());
        // A settings file that has both sound keys but no SoundMode.
        Files.writeString(file, "SoundFile1,default1.mp3\nSoundFile2,default2.mp3\n");
        // setSdkOptions still succeeds and adds the missing key.
        assertEquals(0, uf.suite.setSdkOptions(new HashMap<>(Map.of("SoundMode", "1"))));
        HashMap<String, String> options = new HashMap<>();
        assertEquals(0, uf.suite.getSdkOptions(options));
        assertEquals("1", options.get("SoundMode"));
    }
}
