/*
 * Drives HHWUHFController through its JS-facing methods under Robolectric. Each test starts from a
 * reader opened in openReader and ends in closeReader, which stops any inventory and closes the
 * reader. A synchronous call is checked through answer, which collects what the method passes to
 * its callback and requires exactly one value. Asynchronous results arrive as uhf_tag_event maps
 * that the host hook queues in events, and nextTagEvent and stopInventory read them back. The tags
 * helper flattens TAGINFO and TEMPTAGINFO lists into EPC or EPC:data strings, so expected results
 * compare as plain string lists.
 */
package com.talvebex.hl.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.Reader.TEMPTAGINFO;
import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/** Runs the module as the uni-app host does, against the simulated reader of stubs/uhf-tags.txt. */
@RunWith(RobolectricTestRunner.class)
public class HHWUHFControllerTest {

    /**
     * EPC1 and EPC2 differ only in their last byte, so a filter on EPC2 selects tag 2 alone; the
     * expected inventories list the three tags in this order.
     */
    private static final String EPC1 = "300833B2DDD9014000000001";
    private static final String EPC2 = "300833B2DDD9014000000002";
    private static final String EPC3 = "E28068940000400A11223344";
    /**
     * Passed as the timeout of every timed inventory and tag operation; it is a short because
     * those controller methods take one.
     */
    private static final short TIMEOUT = 50;

    /**
     * A blocking queue lets nextTagEvent wait for events that arrive while an inventory runs, and
     * stopInventory drains it after each stop.
     */
    private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    private HHWUHFController controller;

    /**
     * Builds an unopened controller whose host hook keeps only uhf_tag_event payloads, so events
     * of any other name never reach the assertions.
     */
    private HHWUHFController module() {
        HHWUHFController module = new HHWUHFController();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication(), (name, params) -> {
            if (name.equals("uhf_tag_event")) {
                events.add(params);
            }
        });
        return module;
    }

    @Before
    public void openReader() {
        // Every test gets an opened reader; the test that needs an unopened one builds its own
        // through module().
        controller = module();
        assertEquals(true, answer(controller::initUhf));
    }

    @After
    public void closeReader() throws InterruptedException {
        // Stopping first ends any inventory a test left running and waits for its executor before
        // the reader closes; the close answer is discarded, so teardown passes whether or not the
        // reader is still open.
        stopInventory(true);
        controller.closeUhf(answer -> { });
    }

    /** The one answer that a JS method gives through its callback. */
    private static Object answer(Consumer<UniJSCallback> method) {
        // Works only for methods that call back before returning: the list is read right after
        // accept, so a later callback, or a second one, fails the size check.
        List<Object> answers = new ArrayList<>();
        method.accept(answers::add);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes formatted unsigned; for example
     * {(byte) 0xCA, (byte) 0xFE} gives CAFE, the form the tests write and expect.
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Each tag of an answer or event as EPC, or EPC:embedded data when it carries some. */
    @SuppressWarnings("unchecked")
    private static List<String> tags(Object tagInfos) {
        List<String> tags = new ArrayList<>();
        // Temperature tags append the reading through Double's string form, so 23.5 gives EPC:23.5
        // and 31.0 stays 31.0; any other element must be a Reader.TAGINFO, or the cast throws.
        for (Object tag : (List<Object>) tagInfos) {
            if (tag instanceof TEMPTAGINFO) {
                tags.add(hex(((TEMPTAGINFO) tag).EpcId) + ":" + ((TEMPTAGINFO) tag).Temperature);
            } else {
                Reader.TAGINFO info = (Reader.TAGINFO) tag;
                // Only a positive EmbededDatalen adds the :data part, so a tag with no TID or no
                // readable user memory shows its bare EPC.
                tags.add(hex(info.EpcId) + (info.EmbededDatalen > 0 ? ":" + hex(info.EmbededData) : ""));
            }
        }
        return tags;
    }

    private List<String> inventory() {
        return tags(answer(callback -> controller.tagInventoryByTimer(TIMEOUT, callback)));
    }

    private List<String> nextTagEvent() throws InterruptedException {
        // Waits at most five seconds; a missing event, or one without tag_info_list such as a stop
        // notice, fails the assertion rather than hanging the test.
        Map<String, Object> event = events.poll(5, TimeUnit.SECONDS);
        assertTrue(event != null && event.containsKey("tag_info_list"));
        return tags(event.get("tag_info_list"));
    }

    /** Stops the inventory, waits for its last tick and counts the stop events since the last call. */
    private int stopInventory(boolean isAsync) throws InterruptedException {
        controller.stopInventory(isAsync);
        // Waiting for the executor to finish means every event of the final tick is already queued
        // before counting; a null executor skips the wait.
        if (controller.mScheduledExecutorService != null) {
            assertTrue(controller.mScheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS));
        }
        int stops = 0;
        // Counts every queued stop notice, not just the newest, then clears the queue, so the next
        // call counts only new ones; the tests expect exactly 1 per stop.
        for (Map<String, Object> event : events) {
            stops += "stopInventory".equals(event.get("inventory_event")) ? 1 : 0;
        }
        events.clear();
        return stops;
    }

    /**
     * After closeUhf, power answers -1 and an inventory gives an empty list, and a second close
     * answers false. A tag file that cannot be read makes initUhf answer false, while an empty one
     * opens a reader whose hardware answer is the empty string.
     */
    @Test
    public void lifecycleReadsTheHardwareAndCloseEndsTheReader() throws IOException {
        assertEquals(true, answer(callback -> controller.setDebuggable(true, callback)));
        assertEquals("UHF-R2000 1.1.01", answer(controller::getHardware));
        assertEquals(true, answer(controller::closeUhf));
        assertEquals(-1, answer(controller::getPower));
        assertEquals(List.of(), inventory());
        assertEquals(false, answer(controller::closeUhf));
        // uhf.tags is the system property from which the simulated reader takes its tag file path;
        // the finally block clears it so later tests load the default file again.
        System.setProperty("uhf.tags", "no-such-file.txt");
        try {
            assertEquals(false, answer(controller::initUhf));
            // a reader that gives no hardware version
            System.setProperty("uhf.tags", Files.createTempFile("uhf-tags", ".txt").toString());
            assertEquals(true, answer(controller::initUhf));
            assertEquals("", answer(controller::getHardware));
        } finally {
            System.clearProperty("uhf.tags");
        }
    }

    /**
     * Closing while an asynchronous inventory runs must yield exactly one stop notice, and after
     * reopening a new start must answer true again.
     */
    @Test
    public void closeStopsARunningInventory() throws InterruptedException {
        assertEquals(true, answer(callback -> controller.startInventory(26, 0, true, 0, false, callback)));
        nextTagEvent();
        assertEquals(true, answer(controller::closeUhf));
        assertEquals(1, stopInventory(true));
        assertEquals(true, answer(controller::initUhf));
        assertEquals(true, answer(callback -> controller.startInventory(26, 0, false, 0, false, callback)));
    }

    /**
     * Each setter's value is read back through its getter; the region comes back as its value()
     * code, and setFastID has no getter, so only its answer is checked.
     */
    @Test
    public void settingsAreReadBack() {
        assertEquals(true, answer(callback -> controller.setPower(20, callback)));
        assertEquals(20, answer(controller::getPower));
        assertEquals(true, answer(callback -> controller.setRegion(Reader.Region_Conf.RG_NA, callback)));
        assertEquals(Reader.Region_Conf.RG_NA.value(), answer(controller::getRegion));
        // Both points lie inside the 840000 to 960000 range that the simulated reader accepts.
        int[] points = {915250, 915750};
        assertEquals(true, answer(callback -> controller.setFrequencyPoints(points, callback)));
        assertArrayEquals(points, (int[]) answer(controller::getFrequencyPoints));
        assertEquals(true, answer(callback -> controller.setGen2session(2, callback)));
        assertEquals(2, answer(controller::getGen2session));
        assertEquals(true, answer(callback -> controller.setGen2Tar(1, callback)));
        assertEquals(1, answer(controller::getGen2Tar));
        assertEquals(true, answer(callback -> controller.setFastID(true, callback)));
    }

    @Test
    public void refusedSettingsAnswerFalseOnceAndKeepTheOldValue() {
        // 99 is above the simulated reader's power limit of 33, and 7 is above its target range of
        // 0 to 3, so both setters answer false and the getters still show the defaults of 30 and
        // 0.
        assertEquals(false, answer(callback -> controller.setPower(99, callback)));
        assertEquals(30, answer(controller::getPower));
        assertEquals(false, answer(callback -> controller.setGen2Tar(7, callback)));
        assertEquals(0, answer(controller::getGen2Tar));
    }

    @Test
    public void inventoryFilterNarrowsInvertsAndIsCancelled() {
        // Filtering on EPC2 reads only tag 2; the inverted filter reads every other tag;
        // cancelling the filter brings back all three.
        assertEquals(true, answer(callback -> controller.setInventoryFilter(EPC2, 1, 0, false, callback)));
        assertEquals(List.of(EPC2), inventory());
        assertEquals(true, answer(callback -> controller.setInventoryFilter(EPC2, 1, 0, true, callback)));
        assertEquals(List.of(EPC1, EPC3), inventory());
        assertEquals(true, answer(controller::setCancleInventoryFilter));
        assertEquals(List.of(EPC1, EPC2, EPC3), inventory());
    }

    @Test
    public void singleInventoriesCarryTheEpcsAndTheAskedData() {
        // Plain inventories carry no data. The EPC+TID inventory adds each TID, which is empty for
        // tag 3. The user-memory inventory reads 4 bytes from address 0 of bank 3 with password
        // 00000000, and it yields data only for tag 1.
        assertEquals(List.of(EPC1, EPC2, EPC3), inventory());
        assertEquals(List.of(EPC1 + ":E2003412013CF9000001A1B2", EPC2 + ":E2003412013CF9000001A1B3", EPC3),
                tags(answer(callback -> controller.tagEpcTidInventoryByTimer(TIMEOUT, callback))));
        // user memory: tag 2 has another access password, tag 3 has no user memory
        assertEquals(List.of(EPC1 + ":00112233", EPC2, EPC3),
                tags(answer(callback -> controller.tagEpcOtherInventoryByTimer(TIMEOUT, 3, 0, 4, "00000000", callback))));
    }

    @Test
    public void asyncReadingGivesTagsAndRestartsWhenStopped() {
        // tagInventoryRealTime gives tags while async reading runs. Right after asyncStopReading
        // one call gives an empty list, and the test expects the following call to give all three
        // tags again.
        assertEquals(true, answer(controller::asyncStartReading));
        assertEquals(List.of(EPC1, EPC2, EPC3), tags(answer(controller::tagInventoryRealTime)));
        assertEquals(true, answer(controller::asyncStopReading));
        assertEquals(List.of(), tags(answer(controller::tagInventoryRealTime)));
        assertEquals(List.of(EPC1, EPC2, EPC3), tags(answer(controller::tagInventoryRealTime)));
        assertEquals(true, answer(callback -> controller.asyncStartReading(16, callback)));
    }

    @Test
    public void timedInventoryFiresTagsAndStopsAtTheCountdown() throws InterruptedException {
        // The inventory uses power 26 and a 500 ms countdown. Its first event must hold all three
        // tags, and getPower must then report 26.
        assertEquals(true, answer(callback -> controller.startInventory(26, 1, false, 500, false, callback)));
        assertEquals(List.of(EPC1, EPC2, EPC3), nextTagEvent());
        assertEquals(26, answer(controller::getPower));
        // idleFor advances the main looper's clock by 500 ms and runs whatever falls due, which is
        // how the countdown fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.stream().anyMatch(event -> event.containsKey("inventory_event")));
        // The countdown has already stopped the inventory, so the explicit stop adds no second
        // notice and the count stays at 1.
        assertEquals(1, stopInventory(false)); // a second stop sends nothing
    }

    @Test
    public void otherInventoriesFireTheirEventsUntilStopped() throws InterruptedException {
        // The overload without a callback gives no answer, so only its events are checked.
        controller.startInventory(true, 0, false);
        assertEquals(List.of(EPC1, EPC2, EPC3), nextTagEvent());
        assertEquals(1, stopInventory(true));
        controller.startEpcTidInventory(0, false);
        // tag 3 has no TID, so it is left out
        assertEquals(List.of(EPC1 + ":E2003412013CF9000001A1B2", EPC2 + ":E2003412013CF9000001A1B3"), nextTagEvent());
        assertEquals(1, stopInventory(false));
        assertEquals(true, answer(callback -> controller.startYueHeInventory(0, false, callback)));
        // The temperature inventory reports each tag as EPC:degrees, including the negative
        // reading of tag 3.
        assertEquals(List.of(EPC1 + ":23.5", EPC2 + ":31.0", EPC3 + ":-4.25"), nextTagEvent());
        assertEquals(1, stopInventory(false));
    }

    @Test
    public void startAnswersFalseWithoutReaderOrWhileAnInventoryRuns() throws InterruptedException {
        // An unopened module refuses both start methods. An opened one accepts the first start and
        // refuses any further start while it runs.
        HHWUHFController unopened = module();
        assertEquals(false, answer(callback -> unopened.startInventory(26, 0, false, 0, false, callback)));
        assertEquals(false, answer(callback -> unopened.startYueHeInventory(0, false, callback)));
        assertEquals(true, answer(callback -> controller.startInventory(26, 0, false, 0, false, callback)));
        assertEquals(false, answer(callback -> controller.startInventory(26, 0, false, 0, false, callback)));
        assertEquals(false, answer(callback -> controller.startYueHeInventory(0, false, callback)));
        // Clearing drops the events queued so far, so the next one read proves that the first
        // inventory keeps ticking after the refused starts.
        events.clear();
        assertEquals(List.of(EPC1, EPC2, EPC3), nextTagEvent());
    }

    @Test
    public void syncInventoryPlaysTheTipSoundForEachTag() throws InterruptedException {
        // Plays are observed on Robolectric's shadow of the shared SoundPoolMgr pool; clearPlayed
        // empties its record so only this test's plays are counted.
        ShadowSoundPool sounds = shadowOf(SoundPoolMgr.getInstance(RuntimeEnvironment.getApplication()).mSoundPool);
        sounds.clearPlayed();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(true, answer(callback -> controller.startInventory(26, 0, false, 0, true, callback)));
        nextTagEvent();
        stopInventory(false);
        int plays = sounds.getResourcePlaybacks(R.raw.tip).size();
        // With three tags per tick, the count must be a positive multiple of 3; the message shows
        // the count if it is not.
        assertTrue(plays + " plays", plays > 0 && plays % 3 == 0);
    }

    @Test
    public void tagMemoryIsWrittenAndRead() {
        // Tag 1's user memory starts as 00112233, so writing the 2 bytes CAFE at address 0 reads
        // back as CAFE2233.
        assertEquals(true, answer(callback -> controller.writeTagData(3, 0, "CAFE", 2, "00000000", TIMEOUT, callback)));
        assertEquals("CAFE2233", hex((byte[]) answer(callback -> controller.getTagData(3, 0, 4, "00000000", TIMEOUT, callback))));
        // The filtered write selects tag 2 by its EPC, uses that tag's access password 11223344
        // and puts BEEF at byte 2, giving 8899BEEF, while tag 1 still reads CAFE2233.
        assertEquals(true, answer(callback -> controller.writeTagDataByFilter(3, 2, "BEEF", 2, "11223344", TIMEOUT, EPC2, 1, 0,
                false, callback)));
        assertEquals("8899BEEF", hex((byte[]) answer(callback -> controller.getTagDataByFilter(3, 0, 4, "11223344", TIMEOUT, EPC2, 1,
                0, false, callback))));
        assertEquals("CAFE2233", hex((byte[]) answer(callback -> controller.getTagData(3, 0, 4, "00000000", TIMEOUT, callback))));
        // The final inventory shows that the unfiltered EPC write changed the first tag, EPC1, and
        // the filtered one changed EPC3.
        assertEquals(true, answer(callback -> controller.writeTagEPC("1111", "00000000", TIMEOUT, callback)));
        assertEquals(true, answer(callback -> controller.writeTagEPCByFilter("3333", "00000000", TIMEOUT, EPC3, 1, 0, false, callback)));
        assertEquals(List.of("1111", EPC2, "3333"), inventory());
    }

    @Test
    public void lockAndKillTakeTheRightPasswords() {
        // Each tag takes its own password: 00000000 for the unfiltered lock, 11223344 for tag 2,
        // kill password 12345678 for the first tag and 0BADCAFE for tag 3. The two kills therefore
        // leave only EPC2.
        assertEquals(true, answer(callback -> controller.lockTag(0x0004, 0x0020, "00000000", TIMEOUT, callback)));
        assertEquals(true, answer(callback -> controller.lockTagByFilter(0x0010, 0x0003, "11223344", TIMEOUT, EPC2, 1, 0, false,
                callback)));
        assertEquals(true, answer(callback -> controller.killTag("12345678", TIMEOUT, callback)));
        assertEquals(true, answer(callback -> controller.killTagByFilter("0BADCAFE", TIMEOUT, EPC3, 1, 0, false, callback)));
        assertEquals(List.of(EPC2), inventory());
    }

    @Test
    public void unknownOrCombinedLockCodesAnswerFalse() {
        // Codes that combine bits, such as 0x0006 and 0x0022, are refused, and so are codes in the
        // wrong position: 0x0020 as the first argument and 0x0001 as the second.
        assertEquals(false, answer(callback -> controller.lockTag(0x0006, 0x0020, "00000000", TIMEOUT, callback)));
        assertEquals(false, answer(callback -> controller.lockTag(0x0004, 0x0022, "00000000", TIMEOUT, callback)));
        assertEquals(false, answer(callback -> controller.lockTagByFilter(0x0020, 0x0003, "11223344", TIMEOUT, EPC2, 1, 0, false,
                callback)));
        assertEquals(false, answer(callback -> controller.lockTagByFilter(0x0010, 0x0001, "11223344", TIMEOUT, EPC2, 1, 0, false,
                callback)));
    }

    @Test
    public void wrongPasswordsAnswerFalseAndLeaveTheTag() {
        // 99999999 matches no tag's password. Writes, lock and kill answer false, and a read
        // answers an empty array. Tag 1's user memory and all three EPCs stay unchanged.
        assertEquals(false, answer(callback -> controller.writeTagData(3, 0, "CAFE", 2, "99999999", TIMEOUT, callback)));
        assertEquals("00112233", hex((byte[]) answer(callback -> controller.getTagData(3, 0, 4, "00000000", TIMEOUT, callback))));
        assertEquals(0, ((byte[]) answer(callback -> controller.getTagData(3, 0, 4, "99999999", TIMEOUT, callback))).length);
        assertEquals(false, answer(callback -> controller.writeTagEPC("1111", "99999999", TIMEOUT, callback)));
        assertEquals(false, answer(callback -> controller.lockTag(0x0004, 0x0020, "99999999", TIMEOUT, callback)));
        assertEquals(false, answer(callback -> controller.killTag("99999999", TIMEOUT, callback)));
        assertEquals(List.of(EPC1, EPC2, EPC3), inventory());
    }
}
