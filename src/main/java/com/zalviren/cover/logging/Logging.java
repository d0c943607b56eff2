package com.zalviren.cover.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the loggers of the program's classes.
 */
public final class Logging {
  private Logging() {}

  /**
   * Returns the slf4j logger of {@code clazz}.
   */
  public static Logger getLogger(final Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }
}
