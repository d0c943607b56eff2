/*
 * Outcome reported by a tool's run, which Phase.run converts at once with toPhaseStatus. Each
 * constant maps to the PhaseStatus of the same name except INSUFFICIENTCOVERAGE, which becomes
 * DEFAULT, so successor rules keyed on DEFAULT handle partial coverage.
 */
package com.zalviren.phaser.tool;

import com.zalviren.phaser.PhaseStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum RunResult {
  @JsonProperty("error")
  ERROR {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.ERROR;
    }
  },
  @JsonProperty("fullCoverage")
  FULLCOVERAGE {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.FULLCOVERAGE;
    }
  },
  @JsonProperty("functionIgnored")
  FUNCTIONIGNORED {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.FUNCTIONIGNORED;
    }
  },
  /**
   * Its JSON name is insufficientCoverage, while the matching PhaseStatus is spelled default.
   */
  @JsonProperty("insufficientCoverage")
  INSUFFICIENTCOVERAGE {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.DEFAULT;
    }
  },
  @JsonProperty("memout")
  MEMOUT {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.MEMOUT;
    }
  },
  @JsonProperty("timeout")
  TIMEOUT {
    @Override
    public final PhaseStatus toPhaseStatus() {
      return PhaseStatus.TIMEOUT;
    }
  };

  public abstract PhaseStatus toPhaseStatus();
}
