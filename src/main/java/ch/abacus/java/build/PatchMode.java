package ch.abacus.java.build;

/**
 * Indicates if a patch is run once or repeated for each start of the server.
 */
public enum PatchMode
{
    None, // not runnable PatchMode for load context(s) check
    Once, // for example RDE Patches
    Repeated  // for example classPatches
}
