/*
 * Contract for objects that expose and accept a modified flag.
 */
package ch.abacus.java;

public interface Modifiable
{
   boolean isModified();
   void setModified(boolean modified);
}
