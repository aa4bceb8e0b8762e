/*
 * Stand-in for the JLOG logging library (com.ibm.log), which no registry serves: only the
 * members that com.ibm.itimagent.logging.Logger and the tree call.
 */
package com.ibm.log;

/**
 * A severity; a higher value is more severe.
 */
public class Level {

    public static final Level DEBUG_MAX = new Level("DEBUG_MAX", 1000);
    public static final Level DEBUG_MID = new Level("DEBUG_MID", 2000);
    public static final Level DEBUG_MIN = new Level("DEBUG_MIN", 3000);
    public static final Level WARN = new Level("WARN", 5000);
    public static final Level ERROR = new Level("ERROR", 6000);

    private static final Level[] ALL = { DEBUG_MAX, DEBUG_MID, DEBUG_MIN, WARN, ERROR };

    private String name;
    private int value;

    private Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The level of the given name, in any case, or null.
     */
    public static Level getLevel(String name) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(name.trim()))
                return ALL[i];
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
