package com.ibm.directory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeneralizedTimeTest {

    /**
     * getMM gives the month as toString writes it, "01" for January and "12" for December.
     */
    @Test
    public void monthIsOneBased() {
        // Both ends of the month range are checked, so a zero-based or shifted month fails one of
        // the two.
        assertEquals("01", new GeneralizedTime("200401021530Z").getMM());
        assertEquals("12", new GeneralizedTime("200412311530Z").getMM());
    }
}
