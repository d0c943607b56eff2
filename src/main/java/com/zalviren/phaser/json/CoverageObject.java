/*
 * Holds the covered bytecode strings read from JSON through the annotated constructor, stored
 * exactly as given.
 */
package com.zalviren.phaser.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CoverageObject {
  public final String[] coveredBytecode;

  public CoverageObject(
      @JsonProperty(value = "coveredBytecode", required = true) String[] coveredBytecode) {
    this.coveredBytecode = coveredBytecode;
  }
}
