/*
 * Static helpers around ProcessHandle that walk the chain of parent processes and format one
 * process as a single summary line.
 */
package ch.abacus.java;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProcessUtil {
  @Nullable
  public static ProcessHandle getParentProcess(@Nullable ProcessHandle processHandle) {
    if (processHandle == null) {
      return null;
    } else {
      return processHandle.parent().orElse(null);
    }
  }

  @Nonnull
  public static List<ProcessHandle> getParentProcesses() {
    return getParentProcesses(ProcessHandle.current());
  }

  @Nonnull
  public static List<ProcessHandle> getParentProcesses(@Nullable ProcessHandle processHandle) {
    // Walks upward until parent() is empty, so the list starts with the direct parent and ends at
    // the topmost visible ancestor. A process with no visible parent yields an empty list.
    if (processHandle == null) {
      return List.of();
    } else {
      var processes = new ArrayList<ProcessHandle>();
      var pp = processHandle.parent().orElse(null);
      while (pp != null) {
        processes.add(pp);
        pp = pp.parent().orElse(null);
      }
      return processes;
    }
  }

  @Nonnull
  public static String toString(@Nullable ProcessHandle processHandle) {
    if (processHandle == null) {
      return "n/a";
    }
    var info = processHandle.info();
    // Missing info falls back to "n/a" for the command and prints null for the start time, as in
    // "42: n/a null". CPU time is appended in whole seconds only when it is known.
    var result = processHandle.pid()+": "+info.command().orElse("n/a")+" "+info.startInstant().orElse(null);
    if (info.totalCpuDuration().isPresent()) {
      Duration cpuDuration = info.totalCpuDuration().get();
      result += " "+cpuDuration.getSeconds() + "s";
    }
    return result;
  }
}
