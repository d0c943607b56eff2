/*
 * Names a tool's wrapper, which the JSON must supply, and an optional binary that stays null when
 * omitted.
 */
package com.zalviren.phaser.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ToolConfig {
  public final String wrapper;
  public final String binary;

  public ToolConfig(
      @JsonProperty(value = "wrapper", required = true) String wrapper,
      @JsonProperty(value = "binary") String binary) {
    this.wrapper = wrapper;
    this.binary = binary;
  }
}
