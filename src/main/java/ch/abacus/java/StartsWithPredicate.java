package ch.abacus.java;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A Predicate that test if a given string starts with any of the strings of the associated Strings.
 */
public class StartsWithPredicate implements Predicate<String> {
    /**
     * Null means the predicate never matches.
     */
    private final Collection<String> mPrefixes;

    public StartsWithPredicate(@Nullable Collection<String> prefixes) {
        mPrefixes = prefixes;
    }

    public StartsWithPredicate(@Nullable String prefix) {
        // A null or empty prefix gives a predicate that never matches.
        mPrefixes = !StringUtil.isEmpty(prefix) ? Collections.singleton(prefix) : null;
    }

    /**
     * A null s throws NullPointerException whenever there is at least one prefix.
     */
    @Override
    public boolean test(String s) {
        if (mPrefixes == null) {
            return false;
        }
        for (String pref : mPrefixes) {
            if (s.startsWith(pref)) {
                return true;
            }
        }
        return false;
    }
}
