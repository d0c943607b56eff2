/*
 * Outcome of one phase, derived from a tool's RunResult and used as the key for choosing the next
 * phase. The JsonProperty names give the spelling Jackson uses for each constant, while toString
 * supplies the readable text that Phaser writes to its log.
 */
package com.zalviren.phaser;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum PhaseStatus {
  @JsonProperty("fullCoverage")
  FULLCOVERAGE {
    @Override
    public final String toString() {
      return "covered 100% of the goals";
    }
  },
  /**
   * Also serves as the catch-all key in Phase.nextPhase for statuses that have no entry of their
   * own.
   */
  @JsonProperty("default")
  DEFAULT {
    @Override
    public final String toString() {
      return "covered <100% of the goals";
    }
  },
  @JsonProperty("error")
  ERROR {
    @Override
    public final String toString() {
      return "error";
    }
  },
  @JsonProperty("functionIgnored")
  FUNCTIONIGNORED {
    @Override
    public final String toString() {
      return "method not suitable for coverage generation (synthetic method?)";
    }
  },
  @JsonProperty("memout")
  MEMOUT {
    @Override
    public final String toString() {
      return "out of memory";
    }
  },
  @JsonProperty("timeout")
  TIMEOUT {
    @Override
    public final String toString() {
      return "timed out";
    }
  }
}
