/*
 * Holds one parsed template command: its type plus up to two text parameters, which shorter
 * constructors set to null.
 */
package ch.abacus.java.tagrep;

/**
 * Helper for tag-replacement
 */
class CMD {
    public final CMDType Type;
    public final String Param;
    /**
     * For LIST this carries the delimiter written between items, or null when none is given.
     */
    public final String Param2;

    public CMD(CMDType type) {
        this(type, null);
    }

    public CMD(CMDType type, String param) {
        this(type, param, null);
    }

    public CMD(CMDType type, String param, String param2) {
        Type = type;
        Param = param;
        Param2 = param2;
    }
}
