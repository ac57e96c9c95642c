/*
 * Indexes string values, such as jar paths, by Maven coordinates in a tree whose levels are root,
 * group, artifact, version and packaging. put adds a value to the list of every level on its path,
 * so a lookup with only some parts set returns every value stored under that prefix, in insertion
 * order. findLike walks all levels and keeps the keys matched by StringUtil.strLike. A separate
 * map from each value back to its artifact serves getArtifactByPath, getLatestVersion and
 * getAllJarFolders.
 */
package ch.abacus.java.build;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.Emptyable;
import ch.abacus.java.StringUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * maven artifact map.
 */
public class MavenArtifactMap implements Emptyable
   {
   /**
    * One tree level: children keyed and sorted by the next coordinate part, plus the values of
    * every put that passed through this node. Both collections are created on first use, so either
    * may be null.
    */
   private static class Node
      {
      private TreeMap<String, Node>    mNodes;
      private ArrayList<String> mValues;

      @Nullable Node get(String key)
         {
         return mNodes != null ? mNodes.get(key) : null;
         }

      /**
       * Returns the existing child for key or makes a new one; when the child already exists, the
       * put just replaces the entry with itself.
       */
      @Nonnull Node createIfAbsent(String key)
         {
         Node node;
         if (mNodes == null)
            {
            mNodes = new TreeMap<>();
            node = new Node();
            }
         else if ((node = mNodes.get(key)) == null)
            {
            node = new Node();
            }
         mNodes.put(key, node);
         return node;
         }

      void add(String value)
         {
         if (mValues == null)
            {
            mValues = new ArrayList<>();
            }
         mValues.add(value);
         }

      void trimToSize()
         {
         if (mValues != null)
            {
            mValues.trimToSize();
            }

         if (mNodes != null)
            {
            for (Node node : mNodes.values())
               {
               node.trimToSize();
               }
            }
         }

      /**
       * Only nodes without children report values; the keys on the path are joined with colons and
       * parsed back through MavenArtifact.valueOf, so a leaf reached through g, a and 1.0 reports
       * artifact "g:a:1.0" with each stored value.
       */
      void list(String artifactId, @Nonnull BiConsumer<MavenArtifact, String> consumer)
         {
         if (mNodes != null)
            {
            for (Map.Entry<String, Node> me : mNodes.entrySet())
               {
               me.getValue().list(expandArtifactId(artifactId, me.getKey()), consumer);
               }
            }
         else if (mValues != null)
            {
            MavenArtifact ma = MavenArtifact.valueOf(artifactId);
            for (String t : mValues)
               {
               consumer.accept(ma, t);
               }
            }
         }

      }

   private static String expandArtifactId(String parent, String child)
      {
      return StringUtil.isEmpty(parent) ? child : parent + ":" + child;
      }

   /**
    * Root of the tree; its value list holds every value ever put, in order and with duplicates.
    */
   private Node mGroups;

   /**
    * Maps each value to the artifact of its most recent put, since a later put with the same value
    * replaces the entry.
    */
   private HashMap<String, MavenArtifact> mJarIndex;

   /**
    * Descends one level for each part that is present and returns that node's list, which also
    * holds the values of all deeper levels; null means no such path exists.
    */
   @Nullable private Iterable<String> find(@Nonnull MavenArtifact artifact)
      {
      if (mGroups == null)
         {
         return null;
         }

      Node artifacts = mGroups.get(artifact.getGroupId());
      if (artifacts == null)
         {
         return null;
         }
      if (!artifact.hasArtifactId())
         {
         return artifacts.mValues;
         }

      Node versions = artifacts.get(artifact.getArtifactId());
      if (versions == null)
         {
         return null;
         }
      if (!artifact.hasVersion())
         {
         return versions.mValues;
         }

      Node packaging = versions.get(artifact.getVersion());
      if (packaging == null)
         {
         return null;
         }
      if (!artifact.hasPackaging())
         {
         return packaging.mValues;
         }

      Node values = packaging.get(artifact.getPackaging());
      if (values == null)
         {
         return null;
         }
      return values.mValues;
      }

   @Nonnull public Collection<String> findLike(@Nonnull MavenArtifact artifact)
      {
      TreeSet<String> result = new TreeSet<>();
      if (mGroups == null)
         {
         return result;
         }

      for (Map.Entry<String, Node> gme : children(mGroups))
         {
         // An empty part in the search artifact matches every key at that level.
         if (!StringUtil.isEmpty(artifact.getGroupId()) && !StringUtil.strLike(gme.getKey(), artifact.getGroupId(), false))
            {
            continue;
            }

         for (Map.Entry<String, Node> ame : children(gme.getValue()))
            {
            if (!StringUtil.isEmpty(artifact.getArtifactId()) && !StringUtil.strLike(ame.getKey(), artifact.getArtifactId(), false))
               {
               continue;
               }
            for (Map.Entry<String, Node> vme : children(ame.getValue()))
               {
               if (!StringUtil.isEmpty(artifact.getVersion()) && !StringUtil.strLike(vme.getKey(), artifact.getVersion(), false))
                  {
                  continue;
                  }
               for (Map.Entry<String, Node> pme : children(vme.getValue()))
                  {
                  if (!StringUtil.isEmpty(artifact.getPackaging()) && !StringUtil.strLike(pme.getKey(), artifact.getPackaging(), false))
                     {
                     continue;
                     }
                  // Values are collected only from packaging-level nodes, so values put without a
                  // packaging never appear here; the TreeSet sorts them and removes duplicates.
                  result.addAll(pme.getValue().mValues);
                  }
               }
            }
         }

      return result;
      }

   /**
    * A node without children, e.g. an artifact put without version, has no entries.
    */
   private static Set<Map.Entry<String, Node>> children(@Nonnull Node node)
      {
      return node.mNodes != null ? node.mNodes.entrySet() : Collections.emptySet();
      }

   @Nullable public String getFirst(MavenArtifact artifact)
      {
      if (artifact == null)
         {
         return null;
         }

      Iterable<String> result = find(artifact);
      if (result == null)
         {
         return null;
         }
      // The first value is the earliest one put under that prefix.
      return result.iterator().hasNext() ? result.iterator().next() : null;
      }

   @Nonnull public Iterable<String> get(MavenArtifact artifact)
      {
      if (artifact == null)
         {
         return CollectionUtil.emptyIterable();
         }

      Iterable<String> result = find(artifact);
      return (result != null ? result : CollectionUtil.emptyIterable());
      }

   /**
    * Null values are ignored. A value always goes into the root and group levels, but into the
    * artifact, version and packaging levels only when those fields are present.
    */
   public void put(@Nonnull MavenArtifact artifact, @Nullable String value)
      {
      if (value == null)
         {
         return;
         }
      if (mGroups == null)
         {
         mGroups = new Node();
         }
      mGroups.add(value);
      Node artifacts = mGroups.createIfAbsent(artifact.getGroupId());
      artifacts.add(value);
      // Without an artifactId nothing below the group level is created, and without a version
      // nothing below the artifact level; putting "g:a:1.0:jar" with value "p" adds "p" to root,
      // g, a, 1.0 and jar.
      Node versions = artifact.hasArtifactId() ? artifacts.createIfAbsent(artifact.getArtifactId()) : null;
      if (versions != null)
         {
         versions.add(value);
         }
      if (versions != null && artifact.hasVersion())
         {
         Node packaging = versions.createIfAbsent(artifact.getVersion());
         packaging.add(value);

         if (artifact.hasPackaging())
            {
            Node values = packaging.createIfAbsent(artifact.getPackaging());
            values.add(value);
            }
         }

      if (mJarIndex == null)
         {
         mJarIndex = new HashMap<>();
         }
      mJarIndex.put(value, artifact);
      }

   /**
    * Shrinks every value list in the tree to its current size; a later put grows the lists again.
    */
   public void trimToSize()
      {
      if (mGroups != null)
         {
         mGroups.trimToSize();
         }
      }

   public Iterable<String> values()
      {
      if (mGroups != null)
         {
         if (mGroups.mValues != null)
            {
            // Read-only view of the root list, so later puts show through it.
            return Collections.unmodifiableCollection(mGroups.mValues);
            }
         }

      return CollectionUtil.emptyIterable();
      }

   public void list(@Nonnull BiConsumer<MavenArtifact, String> consumer)
      {
      if (mGroups != null)
         {
         mGroups.list(null, consumer);
         }
      }

   @Override public boolean isEmpty()
      {
      return mGroups == null || mGroups.mValues == null || mGroups.mValues.isEmpty();
      }

   public MavenArtifact getArtifactByPath(String path)
      {
      return mJarIndex != null ? mJarIndex.get(path) : null;
      }

   /**
    * Gathers every value stored for the group and artifact regardless of version, maps each back
    * to its artifact through the reverse map, and returns the greatest by compareTo, which orders
    * versions with StringUtil.compareVersionStrings and, for the same version, puts an artifact
    * with a packaging after one without.
    */
   @Nullable public MavenArtifact getLatestVersion(@Nullable MavenArtifact mavenArtifact)
      {
      if (mavenArtifact == null)
         {
         return null;
         }
      ArrayList<MavenArtifact> candidates = new ArrayList<>();
      get(mavenArtifact.removeVersion()).forEach(p ->
      {
      MavenArtifact artifact = getArtifactByPath(p);
      if (artifact != null)
         {
         candidates.add(artifact);
         }
      });
      if (candidates.isEmpty())
         {
         return null;
         }
      candidates.sort(Comparator.naturalOrder());
      return candidates.get(candidates.size() - 1);
      }

   /**
    * Collects the parent directory of each value read as a path, sorted and without duplicates;
    * values with no parent, such as a bare file name, are left out.
    */
   public Set<Path> getAllJarFolders()
      {
      TreeSet<Path> result = new TreeSet<>();
      if (mJarIndex == null)
         {
         return result;
         }
      mJarIndex.keySet().forEach(s ->
      {
      Path p = Path.of(s);
      Path parent = p.getParent();
      if (parent != null)
         {
         result.add(parent);
         }
      });
      return result;
      }
   }
