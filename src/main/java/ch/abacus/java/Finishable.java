/*
 * Callback that signals completed work, with NOP as a do-nothing instance.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

@Reviewed("CR-ATK-186")
public interface Finishable {
   Finishable NOP = () -> {};

   /**
    * Finishes the receivers work.
    */
   void finish();
}
