/*
 * Describes one project within a repository: its resource paths, classpath patterns, projects
 * whose classpath comes first, and build settings such as jar deployment, source encoding and the
 * Proc mode. The add and deploy methods change the object and return it, so calls can be chained
 * while the description is set up. Resources sit in an ordered list, and two sets mark the ones
 * added as optional or forced, which isOptional and isForced look up by the same path string.
 */
package ch.abacus.java.build;

import ch.abacus.java.StringUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains Informations about important projects for an application. e.g. you can use this
 * information to deploy all non jar resources to a application server.
 */
public final class ProjectInfo
{

    private final String mRepoName;
    private final String mProjectName;
    private final String mRelRepoPath;
    /**
     * Keeps insertion order and duplicates, while the optional and forced sets only record
     * membership.
     */
    private final ArrayList<String> mResources = new ArrayList<>();
    private final Set<String> mOptionalResources = new HashSet<>();
    private final Set<String> mForcedResources = new HashSet<>();
    private final ArrayList<String> mClassPathPatterns = new ArrayList<>();
    private final ArrayList<ProjectInfo> mPreferredClasspathProjects = new ArrayList<>();
    private boolean mDeployToJars;
    /**
     * setEncoding accepts only these two charsets or null.
     */
    public static final Set<Charset> ALLOWED_CHARSETS = Set.of(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
    private Charset mEncoding;
    private Proc mProc;


    public enum Proc
    {
        none, only, full
    }

    public ProjectInfo(@Nonnull String repoName, @Nonnull String projectName, @Nonnull String relRepoPath)
    {
        mRepoName = repoName;
        mProjectName = projectName;
        mRelRepoPath = relRepoPath;
    }

    @Nonnull
    public ProjectInfo addResource(@Nonnull String relativeResourcePath)
    {
        return addResource(relativeResourcePath, false, false);
    }

    @Nonnull
    public ProjectInfo addResource(@Nonnull String relativeResourcePath, boolean optional)
    {
        return addResource(relativeResourcePath, optional, false);
    }

    @Nonnull
    public ProjectInfo addResource(@Nonnull String relativeResourcePath, boolean optional, boolean forced)
    {
        // Every path goes into the main list, whatever the flags; optional and forced only add it
        // to the matching marker set as well.
        mResources.add(relativeResourcePath);
        if (optional)
        {
            mOptionalResources.add(relativeResourcePath);
        }
        if (forced)
        {
            mForcedResources.add(relativeResourcePath);
        }
        return this;
    }

    public String repoName()
    {
        return mRepoName;
    }

    public String projectName()
    {
        return mProjectName;
    }

    public String relRepoPath()
    {
        return mRelRepoPath;
    }

    public List<String> resources()
    {
        // Read-only views backed by the lists, so resources and patterns added later still appear
        // through them.
        return Collections.unmodifiableList(mResources);
    }

    public boolean isOptional(String relativeResourcePath)
    {
        return mOptionalResources.contains(relativeResourcePath);
    }

    public boolean isForced(String relativeResourcePath)
    {
        return mForcedResources.contains(relativeResourcePath);
    }

    @Nonnull
    public ProjectInfo addClassPathPattern(String pattern)
    {
        mClassPathPatterns.add(pattern);
        return this;
    }

    public List<String> classPathPatterns()
    {
        return Collections.unmodifiableList(mClassPathPatterns);
    }

    public ProjectInfo addPreferredClasspathFrom(ProjectInfo otherProjectInfo)
    {
        mPreferredClasspathProjects.add(otherProjectInfo);
        return this;
    }

    public List<ProjectInfo> preferredClasspathProjects()
    {
        return Collections.unmodifiableList(mPreferredClasspathProjects);
    }

    public boolean isDeployToJars()
    {
        return mDeployToJars;
    }

    public ProjectInfo deployToJars()
    {
        // There is no method that sets the flag back to false.
        mDeployToJars = true;
        return this;
    }

    @Nullable
    public Charset getEncoding()
    {
        return mEncoding;
    }

    public void setEncoding(@Nullable Charset encoding)
    {
        // Null is allowed and clears the encoding; any charset outside ALLOWED_CHARSETS throws
        // IllegalArgumentException.
        if (encoding != null && !ALLOWED_CHARSETS.contains(encoding))
        {
            throw new IllegalArgumentException("Unsupported encoding " + encoding);
        }
        mEncoding = encoding;
    }

    public Proc getProc()
    {
        // Null until setProc is called.
        return mProc;
    }

    public void setProc(Proc proc)
    {
        mProc = proc;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Project: ").append(mRepoName);
        // A repo "r", path "sub" and project "p" give "Project: r/sub/p"; with an empty path the
        // result is "Project: r/p".
        if (StringUtil.is(mRelRepoPath))
        {
            sb.append("/").append(mRelRepoPath);
        }
        sb.append("/").append(mProjectName);
        return sb.toString();
    }
}
