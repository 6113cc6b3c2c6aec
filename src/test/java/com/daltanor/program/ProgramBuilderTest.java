/*
 * Builds a program with ProgramBuilder, checks that ProgramData.checkProgram accepts it and that
 * each channel start lands on that channel's first code, then feeds checkProgram malformed inputs,
 * each of which must throw IllegalArgumentException.
 */
package com.daltanor.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProgramBuilderTest {

    @Test
    public void builtProgramPassesCheckAndStartsPointAtEachChannel() {
        // The notification pulse as ThsEffectController builds it.
        ProgramData program = new ProgramBuilder(32768).buildPattern(0xFF8107, 500, 100, 500, 5000);
        String[] starts = program.getStarts();
        // checkProgram takes the data followed by three starts; here it must return without
        // throwing.
        ProgramData.checkProgram(new String[]{program.getData(), starts[0], starts[1], starts[2]});
        for (int channel = 0; channel < 3; channel++) {
            // A start is a hex count of 4-character codes; for example "03" gives character offset
            // 12.
            int code = Integer.parseInt(starts[channel], 16) * 4;
            // Each channel starts with its wait code, then the colour command.
            assertEquals(String.format("9c%02x", channel) + "05ff",
                    program.getData().substring(code, code + 8));
        }
    }

    @Test
    public void malformedProgramsAreRefused() {
        // Only three entries, so one channel start is missing.
        assertThrows(IllegalArgumentException.class,
                () -> ProgramData.checkProgram(new String[]{"9c00", "03", "04"}));
        assertThrows(IllegalArgumentException.class,
                () -> ProgramData.checkProgram(new ProgramData("9c0g", "03", "04", "05")));
        assertThrows(IllegalArgumentException.class,
                () -> ProgramData.checkProgram(new ProgramData(repeat("9c00", 97), "03", "04", "05")));
        assertThrows(IllegalArgumentException.class,
                () -> ProgramData.checkProgram(new ProgramData("9c00", "03", "104", "05")));
        assertThrows(IllegalArgumentException.class,
                () -> ProgramData.checkProgram(new ProgramData("9c00", "03", "0x", "05")));
    }

    /**
     * Returns times copies of s joined together, or an empty string when times is zero.
     */
    private static String repeat(String s, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) builder.append(s);
        return builder.toString();
    }
}
