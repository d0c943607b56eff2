/*
 * Checks the phaser's JSON handling: the classpath placeholder inside tool options is replaced by
 * the joined dependency classpath, a tool's result name maps to a phase status, and report objects
 * that lack a required field are refused when read.
 */
package com.zalviren.phaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalviren.cover.dependencies.Dependencies;
import com.zalviren.phaser.json.CoverageObject;
import com.zalviren.phaser.json.JsonUtils;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.phaser.tool.RunResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class JsonTest {
  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void replacesClasspathPlaceholder() {
    final ObjectNode options =
      this.mapper.createObjectNode().put("cp", "-cp $dependenciesClasspath$");
    final Dependencies dependencies = new Dependencies(Arrays.asList("a.jar", "b"));
    // Two entries give "-cp a.jar:b" where the path separator is ":" and "-cp a.jar;b" where it is
    // ";".
    assertEquals("-cp a.jar" + File.pathSeparator + "b",
      JsonUtils.replaceClasspathPlaceholders(options, dependencies).get("cp").asText());
  }

  @Test
  public void readsToolReports() throws Exception {
    assertEquals(PhaseStatus.DEFAULT,
      this.mapper.readValue("\"insufficientCoverage\"", RunResult.class).toPhaseStatus());
    // A TestObject with no "test" and a CoverageObject with no "coveredBytecode" must both be
    // rejected when read.
    assertThrows(MismatchedInputException.class,
      () -> this.mapper.readValue("{\"coveredBytecode\": [\"b1\"]}", TestObject.class));
    assertThrows(MismatchedInputException.class,
      () -> this.mapper.readValue("{\"test\": \"t1\"}", CoverageObject.class));
  }
}
