/*
 * Binds one tool to its merged options, its own timeout and a table that maps each outcome to the
 * name of the phase that follows. Phaser calls run to execute the tool and turn its RunResult into
 * a PhaseStatus, then passes that status to nextPhase to choose what runs next. Phase never
 * modifies its fields after construction, so one instance can be run again for each target method.
 */
package com.zalviren.phaser;

import com.zalviren.cover.logging.Logging;
import com.zalviren.cover.preferences.Preferences;
import com.zalviren.cover.setup.TestSetup;
import com.zalviren.phaser.tool.Tool;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;

public class Phase {
  private static final Logger LOG = Logging.getLogger(Phase.class);

  public final String name;
  public final Tool tool;
  private final ObjectNode options;
  private final Long timeout;
  private final HashMap<PhaseStatus, String> nextPhases;

  public Phase(final String name, final Tool tool, final ObjectNode options, final Long timeout,
    final HashMap<PhaseStatus, String> nextPhases) {
    this.name = name;
    this.tool = tool;
    this.options = options;
    this.timeout = timeout;
    this.nextPhases = nextPhases;
  }

  public final PhaseStatus run(final File testSetupFile, final TestSetup testSetup,
    final String targetMethod, final Set<String> targetSignatures,
    final Set<String> coveredBytecode, final Long runDeadline, final Long totalDeadline,
    final Preferences preferences) {
    // Example: timeout 30 with runDeadline 20 gives 20, and both null give null. Only IOException
    // is caught, logged and reported as ERROR; any other exception from the tool reaches
    // Phaser.run.
    try {
      // the tool gets the shorter of the phase timeout and the remaining run deadline
      return this.tool
        .run(testSetupFile, testSetup, targetMethod, targetSignatures, coveredBytecode,
          this.options,
          this.timeout == null ? runDeadline :
            runDeadline == null ? this.timeout :
            Long.valueOf(Math.min(this.timeout, runDeadline)),
          preferences)
        .toPhaseStatus();
    } catch (final IOException e) {
      LOG.error("Phase error: " + e.toString());
      return PhaseStatus.ERROR;
    }
  }

  /**
   * Looks up the exact status first and then DEFAULT. A status that is present but mapped to null
   * returns null and ends the chain without falling back to DEFAULT; no table at all also ends it.
   */
  public final String nextPhase(final PhaseStatus status) {
    if (this.nextPhases == null) {
      return null;
    }

    if (this.nextPhases.containsKey(status)) {
      return this.nextPhases.get(status);
    } else if (this.nextPhases.containsKey(PhaseStatus.DEFAULT)) {
      return this.nextPhases.get(PhaseStatus.DEFAULT);
    }

    return null;
  }
}
