package ch.abacus.java;

/**
 * A simple interface which exports an id
 */
public interface IdInterface {

   /**
    * @return the object's ID
    */
   String getId();

}
