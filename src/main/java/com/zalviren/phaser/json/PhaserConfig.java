/*
 * Top-level configuration read from JSON: tools and phases stay as raw object trees, next to
 * optional phase-independent options and the string naming the phase to start with.
 */
package com.zalviren.phaser.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PhaserConfig {
  public final ObjectNode tools;
  /**
   * The only optional field here; it is null when absent, which JsonUtils.merge treats as having
   * no base and so returns the other side.
   */
  public final ObjectNode phaseIndependentOptions;
  public final ObjectNode phases;
  public final String initialPhase;

  public PhaserConfig(
      @JsonProperty(value = "tools", required = true) ObjectNode tools,
      @JsonProperty("phaseIndependentOptions") ObjectNode phaseIndependentOptions,
      @JsonProperty(value = "phases", required = true) ObjectNode phases,
      @JsonProperty(value = "initialPhase", required = true) String initialPhase) {
    this.tools = tools;
    this.phaseIndependentOptions = phaseIndependentOptions;
    this.phases = phases;
    this.initialPhase = initialPhase;
  }
}
