package ch.abacus.java.build;

/**
 * Marker type for annotation processor classes found in a jar; it declares no members.
 */
public interface AnnotationProcessor {
}
