/*
 * Stand-in reader: a plain replacement for a UF-2200 / UF-3000 RFID reader, for tests and the
 * example under Robolectric. No reader exists here. It reads the frames the library writes,
 * answers each command as the reader does, and computes every answer from the state it holds:
 * its tag field, registers, memory words, battery, trigger switch, barcode scanner and firmware.
 * A transport adapter (SppLink, BleLink, UsbLink) carries the bytes; every reply is taken from
 * one queue by one long-lived thread.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInReader {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /** Error codes the reader answers with (e:XX). */
    public static final String ERR_PARAMETER = "31";
    public static final String ERR_NO_TAG = "32";
    public static final String ERR_LOCKED = "37";
    public static final String ERR_PASSWORD = "39";

    /** One tag in the field. Memory banks hold 16-bit words. */
    public static class Tag {
        public int[] epcBank;      // CRC, PC, EPC words
        public int[] tid;
        public int[] user;
        public int[] reserved = new int[4];   // kill password (words 0-1), access password (2-3)
        public boolean epcLocked;
        public boolean userLocked;
        public boolean accessLocked;
        public boolean killLocked;
        public boolean killed;
        public int rssi = 0x50;
        public int antenna = 1;
        public int phase = 0x10;

        public Tag(String epc, String tid, String user) {
            int[] epcWords = words(epc);
            epcBank = new int[2 + epcWords.length];
            epcBank[1] = epcWords.length << 11;
            System.arraycopy(epcWords, 0, epcBank, 2, epcWords.length);
            this.tid = words(tid);
            this.user = words(user);
            updateCrc();
        }

        /** The EPC as the PC's length field gives it, in upper-case hex. */
        public String epc() {
            int n = Math.min(epcBank[1] >> 11, epcBank.length - 2);
            return hex(Arrays.copyOfRange(epcBank, 2, 2 + n));
        }

        public long accessPassword() {
            return ((long) reserved[2] << 16) | reserved[3];
        }

        public long killPassword() {
            return ((long) reserved[0] << 16) | reserved[1];
        }

        void updateCrc() {
            int crc = 0xFFFF;
            for (int i = 1; i < epcBank.length; i++) {
                for (int shift = 8; shift >= 0; shift -= 8) {
                    crc ^= ((epcBank[i] >> shift) & 0xFF) << 8;
                    for (int b = 0; b < 8; b++) {
                        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
                    }
                }
            }
            epcBank[0] = ~crc & 0xFFFF;
        }

        int[] bank(int bank) {
            switch (bank) {
                case 0: return reserved;
                case 1: return epcBank;
                case 2: return tid;
                default: return user;
            }
        }

        void setBank(int bank, int[] words) {
            switch (bank) {
                case 0: reserved = words; break;
                case 1: epcBank = words; updateCrc(); break;
                case 2: tid = words; break;
                default: user = words; break;
            }
        }
    }

    // ---- state ----
    public final List<Tag> tags = new ArrayList<>();
    public final Map<String, Integer> registers = new HashMap<>();
    public final Map<String, Long> memory = new HashMap<>();
    /** Carrier sense (RM CSS) and RSSI (EV CSC / CS2) levels, channel by channel. */
    public final int[] carrierSense = new int[17];
    public final int[] channelRssi = new int[19];
    public String hardware = "UF2200HW01";
    public String model = "UF-2200";
    public String region = "JP1";
    public String firmware = "#00F";
    public String date = "2024/01/01";
    /** Battery level (0-100) and, for the UF-3000, the BT status bits (0x8000 AC, 0x4000 USB). */
    public int batteryLevel = 80;
    public int batteryFlags = 0;
    public boolean triggerPressed = false;
    /** The state the switch first took since the last IO (IO's b:), or -1 when it has not moved. */
    private int triggerLatched = -1;
    private final Deque<String[]> barcodes = new ArrayDeque<>();
    private boolean barcodePending = false;
    private String versionOverride = null;
    /** A register or memory word (d:) whose writes (CW, WM) the reader refuses, or null. */
    public volatile String refusedWrite = null;

    // ---- download mode ----
    private boolean downloadMode = false;
    /** The image received in download mode: 256-byte blocks by address. */
    private final java.util.TreeMap<Integer, byte[]> image = new java.util.TreeMap<>();

    // ---- T+ ----
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInReader-timer");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> readTask = null;

    // ---- link ----
    /** A reply and the time it may go out. */
    private record Reply(byte[] data, long due) { }
    private final BlockingQueue<Reply> output = new LinkedBlockingQueue<>();
    /** How long the reader takes to answer, as a slow link would. */
    public volatile int replyDelayMillis = 0;
    /** A reply (its payload) whose next frame is damaged on the way: its checksum is wrong. */
    public volatile String damagedReply = null;
    private byte[] pending = new byte[0];
    private volatile boolean dropRequested = false;
    /** Every command received, without frame, in order. */
    public final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());

    public StandInReader() {
        defaultSettings();
        memory.put("SW0", 0L);
    }

    /** The settings a new reader, or one with new firmware, starts with. */
    private void defaultSettings() {
        registers.clear();
        registers.put("FR1", 0x00000081);
        registers.put("PWR", 0x00000013);
    }

    /** A UF-3000 with a scanner and firmware #00H. */
    public static StandInReader uf3000() {
        StandInReader r = new StandInReader();
        r.hardware = "UF3000HW01";
        r.model = "UF-3000-HxQ";
        r.firmware = "#00H";
        return r;
    }

    /** Tags from lines of "EPC TID USER" in hex (a comma also separates). */
    public void loadTags(List<String> lines) {
        for (String line : lines) {
            String[] f = line.trim().split("[\\s,]+");
            if (f.length > 0 && !f[0].isEmpty() && !f[0].startsWith("#")) {
                addTag(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
            }
        }
    }

    public synchronized Tag addTag(String epc, String tid, String user) {
        Tag t = new Tag(epc, tid, user);
        tags.add(t);
        return t;
    }

    public synchronized Tag tag(String epc) {
        for (Tag t : tags) {
            if (t.epc().equalsIgnoreCase(epc)) {
                return t;
            }
        }
        return null;
    }

    /** The MV reply's body: prefix, hardware, model, region, version, date. */
    public synchronized String mvBody() {
        if (versionOverride != null) {
            return "000" + versionOverride;
        }
        return "000" + pad(hardware, 13) + pad(model, 20) + pad(region, 4) + " " + pad(firmware, 4) + pad(date, 10);
    }

    /** The trigger switch is pressed or released; IO reports it. */
    public synchronized void setTrigger(boolean pressed) {
        if (pressed != triggerPressed && triggerLatched < 0) {
            triggerLatched = pressed ? 1 : 0;
        }
        triggerPressed = pressed;
    }

    /** The scanner reads a code; a pending BR,f:01 gets it at once, else it waits for one. */
    public synchronized void scanBarcode(String type, String data) {
        barcodes.add(new String[]{type, data});
        answerBarcode();
    }

    public boolean inDownloadMode() {
        return downloadMode;
    }

    // ---- transport side ----

    /** Bytes written by the library. */
    public synchronized void onHostBytes(byte[] data) {
        byte[] buf = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, buf, 0, pending.length);
        System.arraycopy(data, 0, buf, pending.length, data.length);
        int i = 0;
        while (i < buf.length) {
            if (buf[i] == STX) {
                int end = indexOf(buf, ETX, i + 1);
                if (end < 0) {
                    break;
                }
                String frame = new String(buf, i + 1, end - i - 1, StandardCharsets.ISO_8859_1);
                i = end + 1;
                if (frame.length() < 2) {
                    continue;
                }
                String cmd = frame.substring(0, frame.length() - 2);
                String cs = frame.substring(frame.length() - 2);
                if (!cs.equalsIgnoreCase(String.format("%02x", checksum(cmd)))) {
                    continue;   // a frame with a bad checksum is not answered
                }
                if (cmd.endsWith(";")) {
                    cmd = cmd.substring(0, cmd.length() - 1);
                }
                received.add(cmd);
                handle(cmd);
            } else if (downloadMode) {
                int used = downloadCommand(buf, i);
                if (used == 0) {
                    break;
                }
                i += used;
            } else {
                i++;
            }
        }
        pending = Arrays.copyOfRange(buf, i, buf.length);
    }

    /**
     * The next reply frame once it is due, or null when none is due within the wait. A reply not
     * yet due stays queued, so the transport meanwhile sees a drop, which discards it.
     */
    public byte[] takeOutput(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            Reply reply = output.peek();
            if (reply != null && reply.due <= System.currentTimeMillis() && output.remove(reply)) {
                return reply.data;
            }
            Thread.sleep(1);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Asks the transport to drop the link, as a reader that is switched off or reboots. */
    public void dropLink() {
        dropRequested = true;
    }

    /** Read by the transport: true once after dropLink. */
    public boolean takeDropRequest() {
        boolean r = dropRequested;
        dropRequested = false;
        return r;
    }

    /** The link is gone: a running T+ read and a pending barcode read end with it. */
    public synchronized void onLinkDown() {
        stopReadTask();
        barcodePending = false;
        pending = new byte[0];
        output.clear();
    }

    public void shutdown() {
        timer.shutdownNow();
    }

    // ---- replies ----

    private void send(String payload) {
        send(payload.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void send(byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = STX;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        int sum = STX;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        byte[] cs = String.format("%02x", sum & 0xFF).getBytes(StandardCharsets.ISO_8859_1);
        if (new String(payload, StandardCharsets.ISO_8859_1).equals(damagedReply)) {
            damagedReply = null;
            cs[0] ^= 1;
        }
        frame[payload.length + 1] = cs[0];
        frame[payload.length + 2] = cs[1];
        frame[payload.length + 3] = ETX;
        output.add(new Reply(frame, System.currentTimeMillis() + replyDelayMillis));
    }

    private void sendRaw(int b) {
        output.add(new Reply(new byte[]{(byte) b}, 0));
    }

    // ---- commands ----

    private void handle(String cmd) {
        String head = cmd.length() >= 2 ? cmd.substring(0, 2) : cmd;
        Map<String, String> p = fields(cmd);
        if (("CW".equals(head) || "WM".equals(head)) && refusedWrite != null && refusedWrite.equals(p.get("d"))) {
            send("A,e:" + ERR_PARAMETER);
            return;
        }
        switch (head) {
            case "MV": send("MV," + mvBody()); break;
            case "TD": inventory(); break;
            case "TR": readMemory(p); break;
            case "TV": writeTag(p); break;
            case "KT": killTag(p); break;
            case "CR": send("CR,d:" + p.get("d") + ",b:" + String.format("%08X", register(p.get("d")))); break;
            case "CW": registers.put(p.get("d"), (int) Long.parseLong(p.get("b"), 16)); send("A"); break;
            case "R+": multiRead(cmd); break;
            case "W+": multiWrite(cmd); break;
            case "RM": readMem(p.get("d")); break;
            case "WM": writeMem(p.get("d"), p.get("b")); break;
            case "SM": send("A"); break;
            case "EV": send("EV,b:" + levels(channelRssi, "CS2".equals(p.get("d")) ? 19 : 17)); break;
            case "BT": send("BT,a:" + Integer.toHexString(batteryLevel | batteryFlags).toUpperCase(Locale.ROOT)); break;
            case "IO": trigger(); break;
            case "BR": barcode(p); break;
            case "T+": startReadTask(p); break;
            case "T-": stopReadTask(); send("T-"); break;
            default: send(head + ",e:" + ERR_PARAMETER); break;
        }
    }

    private int register(String name) {
        Integer v = registers.get(name);
        return v == null ? 0 : v;
    }

    /** One round of inventory: a TD,d: packet of records for the tags in the field, then TD. */
    private void inventory() {
        List<byte[]> records = new ArrayList<>();
        int flags = 0;
        if ((register("FRC") & 1) != 0) {
            flags |= 0x80;
        }
        if ((register("PCW") & 0x00100000) != 0) {
            flags |= 0x40;
        }
        if ((register("PCW") & 0x012D0000) == 0x012D0000) {
            flags |= 0x08;
        }
        for (Tag t : tags) {
            if (t.killed) {
                continue;
            }
            byte[] epc = bytes(t.epc());
            List<Integer> ext = new ArrayList<>();
            if ((flags & 0x80) != 0) {
                ext.add(t.rssi);
            }
            if ((flags & 0x40) != 0) {
                ext.add(t.antenna);
            }
            if ((flags & 0x08) != 0) {
                ext.add(t.phase);
            }
            byte[] r = new byte[7 + epc.length + ext.size()];
            r[0] = (byte) 0x80;
            r[1] = (byte) flags;
            r[2] = (byte) (4 + epc.length + ext.size());
            r[3] = (byte) (t.epcBank[0] >> 8);
            r[4] = (byte) t.epcBank[0];
            r[5] = (byte) (t.epcBank[1] >> 8);
            r[6] = (byte) t.epcBank[1];
            System.arraycopy(epc, 0, r, 7, epc.length);
            for (int i = 0; i < ext.size(); i++) {
                r[7 + epc.length + i] = (byte) (int) ext.get(i);
            }
            records.add(r);
        }
        if (!records.isEmpty()) {
            int len = 5;
            for (byte[] r : records) {
                len += r.length;
            }
            byte[] packet = new byte[len];
            System.arraycopy("TD,d:".getBytes(StandardCharsets.ISO_8859_1), 0, packet, 0, 5);
            int pos = 5;
            for (byte[] r : records) {
                System.arraycopy(r, 0, packet, pos, r.length);
                pos += r.length;
            }
            send(packet);
        }
        send("TD");
    }

    /** The tag a command names with d:, or the first one in the field. */
    private Tag target(Map<String, String> p) {
        String id = p.get("d");
        for (Tag t : tags) {
            if (!t.killed && (id == null || t.epc().equalsIgnoreCase(id))) {
                return t;
            }
        }
        return null;
    }

    /** The p: password check: a wrong one fails; the right one, or a zero access password, secures. */
    private String passwordError(Tag t, Map<String, String> p) {
        String pw = p.get("p");
        if (pw != null && Long.parseLong(pw, 16) != t.accessPassword()) {
            return ERR_PASSWORD;
        }
        return null;
    }

    private boolean secured(Tag t, Map<String, String> p) {
        return t.accessPassword() == 0 || p.get("p") != null;
    }

    /** TR: a:01 EPC, a:02 TID, a:03 user (a:00 reserved), s: start word, l: word count. */
    private void readMemory(Map<String, String> p) {
        Tag t = target(p);
        if (t == null) {
            send("TR,e:" + ERR_NO_TAG);
            return;
        }
        int bank = Integer.parseInt(p.get("a"), 16);
        int start = Integer.parseInt(p.get("s"), 16);
        int len = Integer.parseInt(p.get("l"), 16);
        int[] mem = t.bank(bank);
        if (start + len > mem.length) {
            send("TR,e:" + ERR_PARAMETER);
            return;
        }
        send("TR,b:" + hex(Arrays.copyOfRange(mem, start, start + len)));
    }

    /** TV: g: write (83 user, 81 EPC bank), c: access password, k: kill password, m: lock actions. */
    private void writeTag(Map<String, String> p) {
        String failKey = p.containsKey("k") ? ",k" : "";
        Tag t = target(p);
        String err = t == null ? ERR_NO_TAG : passwordError(t, p);
        boolean secured = t != null && secured(t, p);
        if (err == null && p.containsKey("c") && t.accessLocked && !secured) {
            err = ERR_LOCKED;
        }
        if (err == null && p.containsKey("k") && t.killLocked && !secured) {
            err = ERR_LOCKED;
        }
        String g = p.get("g");
        int bank = 0;
        if (err == null && g != null) {
            bank = g.startsWith("81") ? 1 : 3;
            if ((bank == 1 ? t.epcLocked : t.userLocked) && !secured) {
                err = ERR_LOCKED;
            }
        }
        if (err == null && p.containsKey("m") && !secured) {
            err = ERR_LOCKED;
        }
        if (err == null && g != null) {
            int pos = Integer.parseInt(g.substring(2, 4), 16);
            int count = Integer.parseInt(g.substring(4, 6), 16);
            int[] data = words(g.substring(6));
            int[] mem = t.bank(bank);
            if (count != data.length || (bank == 3 && pos + count > mem.length)) {
                err = ERR_PARAMETER;
            } else {
                int[] next = Arrays.copyOf(mem, Math.max(mem.length, pos + count));
                System.arraycopy(data, 0, next, pos, count);
                t.setBank(bank, next);
            }
        }
        if (err != null) {
            send("TV" + failKey + ",e:" + err);
            return;
        }
        if (p.containsKey("c")) {
            long pw = Long.parseLong(p.get("c"), 16);
            t.reserved[2] = (int) (pw >> 16);
            t.reserved[3] = (int) (pw & 0xFFFF);
        }
        if (p.containsKey("k")) {
            long pw = Long.parseLong(p.get("k"), 16);
            t.reserved[0] = (int) (pw >> 16);
            t.reserved[1] = (int) (pw & 0xFFFF);
        }
        String m = p.get("m");
        if (m != null) {
            t.epcLocked = lockAction(m.charAt(5), t.epcLocked);
            t.killLocked = lockAction(m.charAt(4), t.killLocked);
            t.accessLocked = lockAction(m.charAt(3), t.accessLocked);
            t.userLocked = lockAction(m.charAt(1), t.userLocked);
        }
        send("TV");
    }

    private static boolean lockAction(char action, boolean locked) {
        return action == 'E' || action == 'e' ? true : action == 'C' || action == 'c' ? false : locked;
    }

    /** KT: kills the tag when b: matches its non-zero kill password. */
    private void killTag(Map<String, String> p) {
        Tag t = target(p);
        if (t == null) {
            send("A,e:" + ERR_NO_TAG);
        } else if (t.killPassword() == 0 || Long.parseLong(p.get("b"), 16) != t.killPassword()) {
            send("A,e:" + ERR_PASSWORD);
        } else {
            t.killed = true;
            send("A");
        }
    }

    private void multiRead(String cmd) {
        StringBuilder sb = new StringBuilder("R+");
        for (String f : cmd.substring(2).split(",")) {
            if (f.startsWith("d:")) {
                String name = f.substring(2);
                sb.append(",d:").append(name).append(",b:").append(String.format("%08X", register(name)));
            }
        }
        if (sb.length() > 2) {
            send(sb.toString());
        }
        send("R+");
    }

    private void multiWrite(String cmd) {
        String name = null;
        for (String f : cmd.substring(2).split(",")) {
            if (f.startsWith("d:")) {
                name = f.substring(2);
            } else if (f.startsWith("b:") && name != null) {
                registers.put(name, (int) Long.parseLong(f.substring(2), 16));
            }
        }
        send("W+");
    }

    private void readMem(String name) {
        if ("CSS".equals(name)) {
            send("RM,b:" + levels(carrierSense, 17));
            return;
        }
        Long v = memory.get(name);
        send("RM,b:" + String.format("%08X", v == null ? 0 : v));
    }

    private void writeMem(String name, String value) {
        if ("PRGH8".equals(name)) {
            downloadMode = true;
        } else {
            memory.put(name, Long.parseLong(value, 16));
        }
        send("A");
    }

    /** Channel levels as 4 hex digits each, the last channel first as the library counts. */
    private static String levels(int[] values, int groups) {
        StringBuilder sb = new StringBuilder();
        for (int i = groups - 1; i >= 0; i--) {
            sb.append(String.format("%04X", i < values.length ? values[i] & 0xFFFF : 0));
        }
        return sb.toString();
    }

    private void trigger() {
        String reply = "IO,a:" + (triggerPressed ? 1 : 0);
        if (triggerLatched >= 0) {
            reply += ",b:" + triggerLatched;
            triggerLatched = -1;
        }
        send(reply);
    }

    private void barcode(Map<String, String> p) {
        if ("01".equals(p.get("f"))) {
            barcodePending = true;
            answerBarcode();
        } else {
            barcodePending = false;
            send("BR");
        }
    }

    private void answerBarcode() {
        if (barcodePending && !barcodes.isEmpty()) {
            String[] code = barcodes.poll();
            barcodePending = false;
            byte[] data = code[1].getBytes(StandardCharsets.UTF_8);
            send("BR,d:" + code[0] + ":" + data.length + ":" + code[1]);
        }
    }

    /** T+: acknowledges, then reports every tag in the field about every 200 ms until T-. */
    private void startReadTask(Map<String, String> p) {
        stopReadTask();
        int bank = Integer.parseInt(p.get("a"), 16);
        int start = Integer.parseInt(p.get("s"), 16);
        int len = Integer.parseInt(p.get("l"), 16);
        send("T+");
        readTask = timer.scheduleAtFixedRate(() -> {
            synchronized (StandInReader.this) {
                for (Tag t : tags) {
                    int[] mem = t.bank(bank);
                    if (!t.killed && start + len <= mem.length) {
                        send("T+,d:" + t.epc() + ",b:" + hex(Arrays.copyOfRange(mem, start, start + len)));
                    }
                }
            }
        }, 100, 200, TimeUnit.MILLISECONDS);
    }

    private void stopReadTask() {
        if (readTask != null) {
            readTask.cancel(false);
            readTask = null;
        }
    }

    /**
     * Download mode: raw TecBoot, r (erase), ss-blocks (address, XOR, 256 bytes), t (write),
     * u (complete: the version at image offset 0x100 becomes the MV reply, the settings return to
     * their defaults and the reader reboots) and v (restart). Each but v is answered with one raw
     * byte, 00 for success.
     * @return bytes used, 0 when the command is not complete yet
     */
    private int downloadCommand(byte[] buf, int i) {
        int left = buf.length - i;
        if (buf[i] == 'T') {
            if (left < 7) {
                return 0;
            }
            sendRaw(0x00);
            return 7;
        }
        if (buf[i] == 's') {
            if (left < 264) {
                return 0;
            }
            int addr = (buf[i + 2] & 0xFF) | (buf[i + 3] & 0xFF) << 8 | (buf[i + 4] & 0xFF) << 16;
            int xor = 0;
            for (int k = 0; k < 256; k++) {
                xor ^= buf[i + 8 + k];
            }
            if ((xor & 0xFF) != (buf[i + 5] & 0xFF)) {
                sendRaw(0xFF);
            } else {
                image.put(addr, Arrays.copyOfRange(buf, i + 8, i + 264));
                sendRaw(0x00);
            }
            return 264;
        }
        switch (buf[i]) {
            case 'r':
                image.clear();
                sendRaw(0x00);
                break;
            case 't':
                sendRaw(0x00);
                break;
            case 'u':
                byte[] versionBlock = image.isEmpty() ? null : image.get(image.firstKey() + 0x100);
                if (versionBlock == null) {
                    sendRaw(0xFF);
                    break;
                }
                versionOverride = new String(versionBlock, 0, 52, StandardCharsets.ISO_8859_1);
                defaultSettings();
                downloadMode = false;
                sendRaw(0x00);
                timer.schedule(this::dropLink, 300, TimeUnit.MILLISECONDS);
                break;
            case 'v':
                downloadMode = false;
                timer.schedule(this::dropLink, 300, TimeUnit.MILLISECONDS);
                break;
            default:
                break;
        }
        return 1;
    }

    // ---- helpers ----

    /** The fields of a command: "TV,d:E2,f:03" gives d=E2, f=03. */
    private static Map<String, String> fields(String cmd) {
        Map<String, String> p = new LinkedHashMap<>();
        String[] parts = cmd.split(",");
        for (int i = 1; i < parts.length; i++) {
            int c = parts[i].indexOf(':');
            if (c > 0) {
                p.put(parts[i].substring(0, c), parts[i].substring(c + 1));
            } else {
                p.put(parts[i], "");
            }
        }
        return p;
    }

    static int checksum(String cmd) {
        int sum = STX;
        for (int i = 0; i < cmd.length(); i++) {
            sum += cmd.charAt(i) & 0xFF;
        }
        return sum & 0xFF;
    }

    private static int indexOf(byte[] buf, byte b, int from) {
        for (int i = from; i < buf.length; i++) {
            if (buf[i] == b) {
                return i;
            }
        }
        return -1;
    }

    static int[] words(String hex) {
        int[] w = new int[hex.length() / 4];
        for (int i = 0; i < w.length; i++) {
            w[i] = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
        }
        return w;
    }

    static String hex(int[] words) {
        StringBuilder sb = new StringBuilder();
        for (int w : words) {
            sb.append(String.format("%04X", w));
        }
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    private static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
