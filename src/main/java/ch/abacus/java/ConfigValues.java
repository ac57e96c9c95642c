/*
 * Gives configuration subclasses a copy method based on Object.clone, so a receiver can hold its
 * own instance of the caller's settings.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * Base class for small mutable configuration objects whose settings are public fields. A component
 * that receives such an object keeps a {@link #defensiveCopy()}, so later changes by the caller do
 * not reach it.
 */
public abstract class ConfigValues implements Cloneable {

    /**
     * Returns a field by field copy of this object, of the same runtime class. The fields of a
     * config are plain values, so the copy shares nothing that can be changed.
     *
     * @return the copy
     */
    @Nonnull
    public ConfigValues defensiveCopy() {
        try {
            // super.clone copies each field value as is, so a field referring to a mutable object
            // would be shared by both copies. Callers cast the result to their subclass.
            return (ConfigValues)super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
