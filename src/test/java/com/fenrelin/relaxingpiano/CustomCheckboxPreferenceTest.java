/*
 * Checks under Robolectric that the title view returned by CheckboxExample.bindLongTitle for a
 * long title allows more than one line.
 */
package com.fenrelin.relaxingpiano;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void longTitleWrapsOverSeveralLines() {
        assertTrue(CheckboxExample.bindLongTitle(RuntimeEnvironment.getApplication()).getMaxLines() > 1);
    }
}
