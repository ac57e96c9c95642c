/*
 * Holds one immutable pair of parameter name and failure reason, read through the interface
 * getters and printed as "name=reason".
 */
package ch.abacus.java.rs;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for a single invalid param/reason.
 */
public final class InvalidParam implements InvalidParamInterface {

  private final String mName;
  private final String mReason;

  /**
   * Constructor.
   *
   * @param name   param
   * @param reason reason
   */
  public InvalidParam(final String name, final String reason) {
    mName = name;
    mReason = reason;
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public String getReason() {
    return mReason;
  }

  @Override
  public String toString() {
    return mName + "=" + mReason;
  }

  /**
   * Builds a new mutable list holding only this instance, matching the list type that
   * getInvalidParams returns.
   */
  public List<? extends InvalidParamInterface> asList() {
    List<InvalidParam> list = new ArrayList<>(1);
    list.add(this);
    return list;
  }
}
