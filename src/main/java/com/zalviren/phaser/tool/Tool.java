package com.zalviren.phaser.tool;

import com.zalviren.cover.preferences.Preferences;
import com.zalviren.cover.setup.TestSetup;
import com.zalviren.phaser.CoverageVisitor;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Wrapper for a coverage tool. Subclasses must declare a (String, File) constructor, which Phaser
 * looks up reflectively. The binary is not stored here.
 */
public abstract class Tool {
  public final String name;

  public Tool(final String name, final File binary) {
    this.name = name;
  }

  public abstract void configure(CoverageVisitor visitor);

  /**
   * timeout is the smaller of the phase timeout and the remaining run deadline, or null when
   * neither is set.
   */
  public abstract RunResult run(File testSetupFile, TestSetup testSetup,
    String targetMethod, Set<String> targetSignatures, Set<String> coveredBytecode,
    ObjectNode options, Long timeout, Preferences preferences) throws IOException;
}
