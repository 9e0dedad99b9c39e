/*
 * Tests RootShell.exec running through su. Null entries in the command array are skipped, outputs
 * are joined without separators, and an empty array gives exit code -1.
 */
package com.renmenia.quality.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    @Test
    public void runsCommandsThroughSuSkippingNulls() {
        RootShell.CommandResult result = RootShell.exec(new String[]{"echo one", null, "echo two"}, true, true);
        assertEquals(0, result.exitCode);
        assertEquals("onetwo", result.output);
    }

    @Test
    public void emptyCommandsGiveMinusOne() {
        assertEquals(-1, RootShell.exec(new String[0], true, true).exitCode);
    }
}
