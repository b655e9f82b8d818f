/*
 * Sets each Debug level in turn, makes one call to each of four logging methods, each passing its
 * own name as the message, and checks through Robolectric's ShadowLog which of those messages were
 * logged under the test's tag.
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private static List<String> logAtLevel(Debug.EDebugLevel level) {
        // Clearing first keeps messages from earlier levels out of this level's list.
        ShadowLog.clear();
        Debug.setDebugLevel(level);
        Debug.d("DebugTest", "d");
        Debug.w("DebugTest", "w");
        Debug.i("DebugTest", "i");
        Debug.e("DebugTest", "e");
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugTest")) {
            out.add(item.msg);
        }
        return out;
    }

    @After
    public void silence() {
        // Leaves the level at NONE after each test so later tests start without logging.
        Debug.setDebugLevel(Debug.EDebugLevel.DEBUG_LEVEL_NONE);
    }

    @Test
    public void levelChoosesWhichMethodsReachLog() {
        assertEquals(List.of(), logAtLevel(Debug.EDebugLevel.DEBUG_LEVEL_NONE));
        // The levels are not a threshold: W lets only the w call through, and E only the e call.
        assertEquals(List.of("w"), logAtLevel(Debug.EDebugLevel.DEBUG_LEVEL_W));
        assertEquals(List.of("e"), logAtLevel(Debug.EDebugLevel.DEBUG_LEVEL_E));
        assertEquals(List.of("d", "w", "i", "e"), logAtLevel(Debug.EDebugLevel.DEBUG_LEVEL_ALL));
    }
}
