package ch.abacus.java.build;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.concurrent.GuardedBy;

public class ClassGeneratorUtil {

  /**
   * SimpleDateFormat keeps mutable state, so every use is done inside a lock on the formatter
   * instance itself; YEAR_FORMAT follows the same rule with its own lock.
   */
  @GuardedBy("DATE_FORMAT")
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  @GuardedBy("YEAR_FORMAT")
  private static final DateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy");

  public static void generateClassHeader(final PrintStream out, final String simpleClassName, final String creator,
      final Date creationDate, final String maintainer) {
    out.println("/*");
    out.println(" * " + simpleClassName + ".java");
    out.println(" *");
    out.println(" * Creator:");
    synchronized (DATE_FORMAT) {
      out.println(" * " + DATE_FORMAT.format(creationDate) + " " + creator);
    }
    out.println(" *");
    Date today = new Date();
    out.println(" * Maintainer:");
    synchronized (DATE_FORMAT) {
      out.println(" * " + DATE_FORMAT.format(today) + " " + maintainer);
    }
    out.println(" *");
    out.println(" * Last Modification:");
    // Version control keyword placeholder
    out.println(" * $Id: $");
    out.println(" *");
    String fromYear;
    String toYear;
    synchronized (YEAR_FORMAT) {
      fromYear = YEAR_FORMAT.format(creationDate);
      toYear = YEAR_FORMAT.format(today);
    }
    // Equal years print once; if creation year A differs from current year B, the text becomes "A
    // - B".
    if (!fromYear.equals(toYear)) {
      fromYear = fromYear + " - " + toYear;
    }
    out.println(" * Copyright (c) " + fromYear + " Examplesoft Ltd, All Rights Reserved");
    out.println(" */");
  }

}
