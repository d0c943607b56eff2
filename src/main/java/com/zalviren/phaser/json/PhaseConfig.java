/*
 * Describes one phase read from JSON: the tool it runs, optional raw tool options, a map from
 * phase status to the next phase's string, and an optional timeout.
 */
package com.zalviren.phaser.json;

import com.zalviren.phaser.PhaseStatus;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;

public class PhaseConfig {
  public final String tool;
  public final ObjectNode toolOptions;
  /**
   * Keyed by the status the phase ends with; null when the JSON omits it, because the constructor
   * stores each argument as given.
   */
  public final HashMap<PhaseStatus, String> nextPhase;
  public final Long timeout;

  public PhaseConfig(
      @JsonProperty(value = "tool", required = true) String tool,
      @JsonProperty("toolOptions") ObjectNode toolOptions,
      @JsonProperty("nextPhase") HashMap<PhaseStatus, String> nextPhase,
      @JsonProperty("timeout") Long timeout) {
    this.tool = tool;
    this.toolOptions = toolOptions;
    this.nextPhase = nextPhase;
    this.timeout = timeout;
  }
}
