// Stand-in for the handheld's UHF reader driver (a device): a simulated reader. It keeps each
// setting it is given and reports it back, and holds the hardware version (null where none is
// given) and tags of a text file (stubs/uhf-tags.txt, or the file that the system property uhf.tags
// names), read afresh by getInstance() after close().
// Memory banks: 0 reserved (kill password, then access password), 1 EPC, 2 TID, 3 user; addresses
// and counts are in bytes. Inventories take their read window in real time. A call with no tag to
// answer, a wrong password or a value out of range fails and sets mErr.
package com.handheld.uhfr;

import cn.pda.serialport.Tools;

import com.uhf.api.cls.Reader.Lock_Obj;
import com.uhf.api.cls.Reader.Lock_Type;
import com.uhf.api.cls.Reader.READER_ERR;
import com.uhf.api.cls.Reader.Region_Conf;
import com.uhf.api.cls.Reader.TAGINFO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class UHFRManager {

    public static volatile READER_ERR mErr = READER_ERR.MT_OK_ERR;
    private static UHFRManager instance;
    private static final long READ_CYCLE_MS = 50;
    private static final byte[] NO_FILTER = new byte[0];

    private final String hardware;
    private final List<Tag> field = new ArrayList<>();
    private int readPower = 30;
    private int writePower = 30;
    private Region_Conf region = Region_Conf.RG_PRC;
    private int[] frequencyPoints = {920625, 921125, 921625, 922125};
    private int session = 0;
    private int target = 0;
    private boolean fastId = false;
    private boolean reading = false;
    private byte[] filterData;
    private int filterBank;
    private int filterAddr;
    private boolean filterInver;

    private static class Tag {
        final byte[][] banks = new byte[4][];
        final double temperature;
        final Map<Lock_Obj, Lock_Type> locks = new HashMap<>();

        // words: "tag", EPC, TID, user, access password, kill password, temperature
        Tag(String[] words) {
            banks[0] = concat(hex(words[5]), hex(words[4]));
            banks[1] = hex(words[1]);
            banks[2] = hex(words[2]);
            banks[3] = hex(words[3]);
            temperature = Double.parseDouble(words[6]);
        }

        boolean matches(byte[] data, int bank, int addr, boolean inver) {
            byte[] memory = banks[bank];
            boolean match = addr >= 0 && addr + data.length <= memory.length
                    && Arrays.equals(Arrays.copyOfRange(memory, addr, addr + data.length), data);
            return match != inver;
        }

        boolean password(byte[] given, int from) {
            return valid(Arrays.equals(Arrays.copyOf(given, 4), Arrays.copyOfRange(banks[0], from, from + 4)),
                    READER_ERR.MT_ACCESS_PWD_ERR);
        }

        boolean inRange(int bank, int addr, int cnt) {
            return valid(bank >= 0 && bank < 4 && addr >= 0 && cnt >= 0 && addr + cnt <= banks[bank].length,
                    READER_ERR.MT_INVALID_PARA);
        }

        /** cnt bytes of bank from addr, or null on a wrong access password or a range out of the bank. */
        byte[] read(byte[] accesspwd, int bank, int addr, int cnt) {
            return password(accesspwd, 4) && inRange(bank, addr, cnt) ? Arrays.copyOfRange(banks[bank], addr, addr + cnt) : null;
        }

        TAGINFO info(byte[] embedded) {
            TAGINFO info = new TAGINFO();
            info.EpcId = banks[1].clone();
            info.Epclen = (short) banks[1].length;
            info.EmbededData = embedded.clone();
            info.EmbededDatalen = (short) embedded.length;
            return info;
        }
    }

    private UHFRManager(List<String> lines) {
        String version = null;
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("hardware")) {
                version = line.trim().substring("hardware".length()).trim();
            } else if (words[0].equals("tag")) {
                field.add(new Tag(words));
            }
        }
        hardware = version;
    }

    public static synchronized UHFRManager getInstance() {
        if (instance == null) {
            try {
                instance = new UHFRManager(Files.readAllLines(Paths.get(System.getProperty("uhf.tags", "stubs/uhf-tags.txt"))));
                mErr = READER_ERR.MT_OK_ERR;
            } catch (IOException e) {
                mErr = READER_ERR.MT_IO_ERR;
            }
        }
        return instance;
    }

    /** The simulated reader keeps no log of its own. */
    public static void setDebuggable(boolean flag) {
    }

    public boolean close() {
        synchronized (UHFRManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        return true;
    }

    public synchronized String getHardware() {
        return hardware;
    }

    public synchronized READER_ERR setPower(int readPower, int writePower) {
        if (valid(readPower >= 5 && readPower <= 33 && writePower >= 5 && writePower <= 33, READER_ERR.MT_INVALID_PARA)) {
            this.readPower = readPower;
            this.writePower = writePower;
        }
        return mErr;
    }

    public synchronized int[] getPower() {
        return new int[]{readPower, writePower};
    }

    public synchronized READER_ERR setRegion(Region_Conf region) {
        if (valid(region != null, READER_ERR.MT_INVALID_PARA)) {
            this.region = region;
        }
        return mErr;
    }

    public synchronized Region_Conf getRegion() {
        return region;
    }

    public synchronized int[] getFrequencyPoints() {
        return frequencyPoints.clone();
    }

    public synchronized READER_ERR setFrequencyPoints(int[] points) {
        if (valid(points != null && points.length > 0 && Arrays.stream(points).allMatch(p -> p >= 840000 && p <= 960000),
                READER_ERR.MT_INVALID_PARA)) {
            frequencyPoints = points.clone();
        }
        return mErr;
    }

    public synchronized boolean setGen2session(int session) {
        if (!valid(session >= 0 && session <= 3, READER_ERR.MT_INVALID_PARA)) {
            return false;
        }
        this.session = session;
        return true;
    }

    public synchronized int getGen2session() {
        return session;
    }

    /** 0: A, 1: B, 2: A then B, 3: B then A. */
    public synchronized boolean setTarget(int target) {
        if (!valid(target >= 0 && target <= 3, READER_ERR.MT_INVALID_PARA)) {
            return false;
        }
        this.target = target;
        return true;
    }

    public synchronized int getTarget() {
        return target;
    }

    public synchronized boolean setInventoryFilter(byte[] data, int bank, int startaddr, boolean isInver) {
        if (!valid(data.length > 0 && bank >= 0 && bank < 4 && startaddr >= 0, READER_ERR.MT_INVALID_PARA)) {
            return false;
        }
        filterData = data.clone();
        filterBank = bank;
        filterAddr = startaddr;
        filterInver = isInver;
        return true;
    }

    public synchronized boolean setCancleInventoryFilter() {
        filterData = null;
        return true;
    }

    /** With FastID on, each plain inventory carries the tag's TID. */
    public synchronized boolean setFastID(boolean on) {
        fastId = on;
        return true;
    }

    public synchronized READER_ERR asyncStartReading() {
        return asyncStartReading(0);
    }

    public synchronized READER_ERR asyncStartReading(int option) {
        reading = true;
        mErr = READER_ERR.MT_OK_ERR;
        return mErr;
    }

    public synchronized READER_ERR asyncStopReading() {
        reading = false;
        mErr = READER_ERR.MT_OK_ERR;
        return mErr;
    }

    /** The tags of one read cycle, or null while async reading is stopped. */
    public synchronized List<TAGINFO> tagInventoryRealTime() {
        if (!valid(reading, READER_ERR.MT_CMD_FAILED_ERR)) {
            return null;
        }
        return inventory(READ_CYCLE_MS, this::plainData);
    }

    public synchronized List<TAGINFO> tagInventoryByTimer(short timeout) {
        return inventory(timeout, this::plainData);
    }

    public synchronized List<TAGINFO> tagEpcTidInventoryByTimer(short timeout) {
        return inventory(timeout, tag -> tag.banks[2]);
    }

    /** Each tag carries cnt bytes of bank mbank from startaddr, or no data where that read fails. */
    public synchronized List<TAGINFO> tagEpcOtherInventoryByTimer(short timeout, int mbank, int startaddr, int cnt, byte[] accesspwd) {
        return inventory(timeout, tag -> {
            byte[] data = tag.read(accesspwd, mbank, startaddr, cnt);
            return data == null ? new byte[0] : data;
        });
    }

    /** Temperatures of the tags in the field, of every tag when epc is null. */
    public synchronized List<Reader.TEMPTAGINFO> getYueheTagTemperature(byte[] epc) {
        pause(READ_CYCLE_MS);
        List<Reader.TEMPTAGINFO> list = new ArrayList<>();
        for (Tag tag : inField()) {
            if (epc == null || Arrays.equals(epc, tag.banks[1])) {
                Reader.TEMPTAGINFO info = new Reader.TEMPTAGINFO();
                info.EpcId = tag.banks[1].clone();
                info.Temperature = tag.temperature;
                list.add(info);
            }
        }
        mErr = READER_ERR.MT_OK_ERR;
        return list;
    }

    public synchronized READER_ERR getTagData(int mbank, int startaddr, int cnt, byte[] buffer, byte[] accesspwd, short timeout) {
        byte[] data = getTagDataByFilter(mbank, startaddr, cnt, accesspwd, timeout, NO_FILTER, 1, 0, false);
        if (data != null) {
            System.arraycopy(data, 0, buffer, 0, cnt);
        }
        return mErr;
    }

    public synchronized byte[] getTagDataByFilter(int mbank, int startaddr, int cnt, byte[] accesspwd, short timeout, byte[] fdata,
                                                  int fbank, int fstartaddr, boolean isInver) {
        Tag tag = select(fdata, fbank, fstartaddr, isInver);
        return tag == null ? null : tag.read(accesspwd, mbank, startaddr, cnt);
    }

    public synchronized READER_ERR writeTagData(char mbank, int startaddr, byte[] data, int cnt, byte[] accesspwd, short timeout) {
        return writeTagDataByFilter(mbank, startaddr, data, cnt, accesspwd, timeout, NO_FILTER, 1, 0, false);
    }

    /** Writes the first cnt bytes of data into bank mbank from startaddr. */
    public synchronized READER_ERR writeTagDataByFilter(char mbank, int startaddr, byte[] data, int cnt, byte[] accesspwd, short timeout,
                                                     byte[] fdata, int fbank, int fstartaddr, boolean isInver) {
        Tag tag = select(fdata, fbank, fstartaddr, isInver);
        if (tag != null && tag.password(accesspwd, 4) && valid(cnt <= data.length, READER_ERR.MT_INVALID_PARA)
                && tag.inRange(mbank, startaddr, cnt)) {
            System.arraycopy(data, 0, tag.banks[mbank], startaddr, cnt);
        }
        return mErr;
    }

    public synchronized READER_ERR writeTagEPC(byte[] data, byte[] accesspwd, short timeout) {
        return writeTagEPCByFilter(data, accesspwd, timeout, NO_FILTER, 1, 0, false);
    }

    /** Gives the tag a new EPC, of any non-empty length. */
    public synchronized READER_ERR writeTagEPCByFilter(byte[] data, byte[] accesspwd, short timeout, byte[] fdata, int fbank,
                                                    int fstartaddr, boolean isInver) {
        Tag tag = select(fdata, fbank, fstartaddr, isInver);
        if (tag != null && tag.password(accesspwd, 4) && valid(data.length > 0, READER_ERR.MT_INVALID_PARA)) {
            tag.banks[1] = data.clone();
        }
        return mErr;
    }

    public synchronized READER_ERR lockTag(Lock_Obj lockObj, Lock_Type lockType, byte[] accesspwd, short timeout) {
        return lockTagByFilter(lockObj, lockType, accesspwd, timeout, NO_FILTER, 1, 0, false);
    }

    public synchronized READER_ERR lockTagByFilter(Lock_Obj lockObj, Lock_Type lockType, byte[] accesspwd, short timeout, byte[] fdata,
                                                int fbank, int fstartaddr, boolean isInver) {
        Tag tag = select(fdata, fbank, fstartaddr, isInver);
        if (tag != null && tag.password(accesspwd, 4)) {
            tag.locks.put(lockObj, lockType);
        }
        return mErr;
    }

    public synchronized READER_ERR killTag(byte[] killpwd, short timeout) {
        return killTagByFilter(killpwd, timeout, NO_FILTER, 1, 0, false);
    }

    /** A killed tag leaves the field for good. */
    public synchronized READER_ERR killTagByFilter(byte[] killpwd, short timeout, byte[] fdata, int fbank, int fstartaddr,
                                                boolean isInver) {
        Tag tag = select(fdata, fbank, fstartaddr, isInver);
        if (tag != null && tag.password(killpwd, 0)) {
            field.remove(tag);
        }
        return mErr;
    }

    private byte[] plainData(Tag tag) {
        return fastId ? tag.banks[2] : new byte[0];
    }

    private List<Tag> inField() {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : field) {
            if (filterData == null || tag.matches(filterData, filterBank, filterAddr, filterInver)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private List<TAGINFO> inventory(long window, Function<Tag, byte[]> embedded) {
        pause(window);
        List<TAGINFO> list = new ArrayList<>();
        for (Tag tag : inField()) {
            list.add(tag.info(embedded.apply(tag)));
        }
        mErr = READER_ERR.MT_OK_ERR;
        return list;
    }

    /** The first tag in the field that the filter selects; an empty filter selects any tag. */
    private Tag select(byte[] fdata, int fbank, int fstartaddr, boolean isInver) {
        if (!valid(fbank >= 0 && fbank < 4, READER_ERR.MT_INVALID_PARA)) {
            return null;
        }
        for (Tag tag : field) {
            if (tag.matches(fdata, fbank, fstartaddr, isInver)) {
                return tag;
            }
        }
        mErr = READER_ERR.MT_NO_TAG_ERR;
        return null;
    }

    private static boolean valid(boolean condition, READER_ERR failure) {
        mErr = condition ? READER_ERR.MT_OK_ERR : failure;
        return condition;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] hex(String word) {
        return word.equals("-") ? new byte[0] : Tools.HexString2Bytes(word);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
