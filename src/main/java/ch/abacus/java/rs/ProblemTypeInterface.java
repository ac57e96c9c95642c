package ch.abacus.java.rs;

/**
 * Specification of a problem-type - Suggested by RFC 7807 - for HTTP APIs to indicate errors
 */
public interface ProblemTypeInterface {

  /**
   * The problem type is a URI reference as defined in RFC 3986, section 4.1.<br>
   * It may be an absolute URI or a URN, and it may be relative.<br>
   * It is determined by the WHATWG URL Standard, its current version
   * and section 4 of RFC 3986. It may therefore contain some
   * Unicode characters such as é. When the value is dereferenced, it should provide human-readable
   * documentation for the problem type.<br>
   * For instance, it might link to an area in the service's own developer documentation.<br>
   * Lack of this field should be treated identically to type: "about:blank".
   *
   * @return A URI reference that identifies the problem type.
   */
  String getType();

  /**
   * The title of the problem.<br>
   * It should describe a short, human-readable summary of the problem type.<br>
   * It SHOULD NOT change from occurrence to occurrence of the problem, except for purposes of
   * localization.
   * In other words, it is valid to localize the title in individual problem-details, but all
   * problem-details with the same type URI should have the same titles in all languages.
   *
   * @return title of the problem as string
   */
  String getTitle();

  /**
   * The HTTP status code for this occurrence of the problem.
   *
   * @return HTTP status
   */
  Integer getStatus();

}
