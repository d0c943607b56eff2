package com.zalviren.cover.dependencies;

import java.io.File;
import java.util.List;

/**
 * The classpath entries of the code under test.
 */
public class Dependencies {
  private final List<String> classpath;

  public Dependencies(final List<String> classpath) {
    this.classpath = classpath;
  }

  /**
   * Returns the entries joined with {@link File#pathSeparator}.
   */
  public String getClasspath() {
    return String.join(File.pathSeparator, this.classpath);
  }
}
