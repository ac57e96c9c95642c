package ch.abacus.java.rs;

/**
 * Definition of a single invalid param/reason.
 */
public interface InvalidParamInterface {

  /**
   * The name of the invalid param.
   *
   * @return param name
   */
  String getName();

  /**
   * The reason for validation error
   *
   * @return reason for invalid param
   */
  String getReason();

}
