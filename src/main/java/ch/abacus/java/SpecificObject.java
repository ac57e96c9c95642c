package ch.abacus.java;

/**
 * An object that is equal only to itself, for use as a lock or as a marker value (each
 * {@code new SpecificObject()} is distinct from every other object). Using this class instead of a
 * plain Object makes such instances recognizable by their type, e.g. in thread and heap dumps.
 */
public final class SpecificObject {
}
