/*
 * Runs one fixed script of controller calls in order, each reporting through a labelled print
 * callback. The readable helper turns answers and event payloads into text: bytes as hex, int
 * arrays through Arrays.toString, TAGINFO as EPC plus any data, and lists and maps element by
 * element.
 */
package com.talvebex.hl.uhf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the uni-app host's part under Robolectric. It creates the module, hands it the
 * instance with the application Context, calls its JS methods as a page would and prints each
 * answer and each uhf_tag_event. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws InterruptedException {
        HHWUHFController uhf = new HHWUHFController();
        uhf.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication(),
                (name, params) -> System.out.println("event " + name + ": " + readable(params)));
        uhf.initUhf(print("initUhf"));
        uhf.getHardware(print("getHardware"));
        uhf.setPower(26, print("setPower(26)"));
        uhf.getPower(print("getPower"));
        uhf.tagInventoryByTimer((short) 50, print("tagInventoryByTimer(50)"));
        // The synchronous inventory runs for 200 ms without sound, and its tag events print
        // through the host hook above.
        uhf.startInventory(26, 0, false, 200, false, print("startInventory(26, 0, sync, 200 ms, no sound)"));
        Thread.sleep(200); // the inventory thread reads in real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the countdown ends and stops it
        // Waits up to a second for the inventory executor to finish, so the memory calls print
        // after its last events; the boolean result is not checked.
        uhf.mScheduledExecutorService.awaitTermination(1, TimeUnit.SECONDS);
        // Reads 8 user bytes, writes CAFE over the first two and reads again, so the change shows
        // between the two prints.
        uhf.getTagData(3, 0, 8, "00000000", (short) 100, print("getTagData(user, 0, 8)"));
        uhf.writeTagData(3, 0, "CAFE", 2, "00000000", (short) 100, print("writeTagData(user, 0, CAFE)"));
        uhf.getTagData(3, 0, 8, "00000000", (short) 100, print("getTagData(user, 0, 8)"));
        uhf.closeUhf(print("closeUhf"));
    }

    private static UniJSCallback print(String call) {
        return answer -> System.out.println(call + " -> " + readable(answer));
    }

    /**
     * The checks run in this order; anything else, null included, falls through to String.valueOf,
     * so null prints as null.
     */
    private static String readable(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof Reader.TAGINFO) {
            Reader.TAGINFO tag = (Reader.TAGINFO) value;
            // Data follows the EPC only when EmbededDatalen is positive, and both arrays print
            // through the byte[] case.
            return "EPC " + readable(tag.EpcId) + (tag.EmbededDatalen > 0 ? " data " + readable(tag.EmbededData) : "");
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(readable(item));
            }
            return items.toString();
        }
        // Entries print in the map's own iteration order, each value passing through readable.
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, item) -> entries.add(key + "=" + readable(item)));
            return entries.toString();
        }
        return String.valueOf(value);
    }
}
