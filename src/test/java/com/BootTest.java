/*
 * Checks the inherited boot results: bootState is not negative and at least one boot tick ran.
 */
package com;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class BootTest extends GameTest {

    @Test
    public void theMidletStartsAndItsLoopLeavesTheFirstState() {
        assertTrue("state " + bootState, bootState >= 0);
        assertTrue(bootTicks > 0);
    }
}
