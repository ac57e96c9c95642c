package ch.abacus.java.tagrep;

/**
 * Helper for tag-replacement
 */
enum CMDType {
    IF,
    ELSE,
    END,
    LIST,
    /**
     * Any other line starting with # becomes UNKNOWN and is skipped.
     */
    UNKNOWN
}
