/*
 * Extends the coverage record with a test string, so one JSON object pairs a test with the
 * bytecode it covered.
 */
package com.zalviren.phaser.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TestObject extends CoverageObject {
  public final String test;

  public TestObject(
      @JsonProperty(value = "coveredBytecode", required = true) String[] coveredBytecode,
      @JsonProperty(value = "test", required = true) String test) {
    super(coveredBytecode);
    this.test = test;
  }
}
