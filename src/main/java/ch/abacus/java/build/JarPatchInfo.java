/*
 * Describes a jar to patch by its relative path, together with a list of ProjectInfo entries and
 * an optional flag; addProject and optional return this so setup calls can be chained.
 */
package ch.abacus.java.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public final class JarPatchInfo extends BaseSourcePatchInfo {
  private final ArrayList<ProjectInfo> mProjects = new ArrayList<>();
  private boolean mOptional;

  public JarPatchInfo(final String relativePath) {
    super(relativePath);
  }

  @Nonnull
  public JarPatchInfo addProject(@Nonnull final ProjectInfo projectInfo) {
    this.mProjects.add(projectInfo);
    return this;
  }

  /**
   * Callers get a read-only view that still reflects later addProject calls.
   */
  public List<ProjectInfo> projects() {
    return Collections.unmodifiableList(this.mProjects);
  }

  @Override
  public String toString() {
    return "JAR -> " + this.relativePath();
  }

  public boolean isOptional() {
    return mOptional;
  }

  public void setOptional(final boolean optional) {
    mOptional = optional;
  }

  /**
   * Chainable form of setOptional(true).
   */
  @Nonnull
  public JarPatchInfo optional() {
    setOptional(true);
    return this;
  }

}
