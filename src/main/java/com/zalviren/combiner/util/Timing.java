package com.zalviren.combiner.util;

/**
 * Measures elapsed time.
 */
public final class Timing {
  private Timing() {}

  /**
   * Returns the seconds elapsed since {@code start}, a value of {@link System#nanoTime()}.
   */
  public static double secondsSince(final long start) {
    return (System.nanoTime() - start) / 1e9;
  }
}
