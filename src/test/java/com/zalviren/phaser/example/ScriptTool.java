/*
 * Builds a command line from the options, runs the binary with stdout going to a temporary file,
 * and after a normal exit parses that file line by line into tests for the visitors. The returned
 * coverage status comes from the sets passed in, not from what the process printed.
 */
package com.zalviren.phaser.example;

import com.zalviren.cover.preferences.Preferences;
import com.zalviren.cover.setup.TestSetup;
import com.zalviren.phaser.CoverageVisitor;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.phaser.tool.RunResult;
import com.zalviren.phaser.tool.Tool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a coverage tool that runs as a process: its binary gets the strings of the "args" option
 * and the target method, and prints one JSON TestObject a line.
 */
public class ScriptTool extends Tool {
  private final File binary;
  private final ObjectMapper mapper = new ObjectMapper();
  private final List<CoverageVisitor> visitors = new ArrayList<CoverageVisitor>();

  public ScriptTool(final String name, final File binary) {
    super(name, binary);
    this.binary = binary;
  }

  @Override
  public void configure(final CoverageVisitor visitor) {
    this.visitors.add(visitor);
  }

  /**
   * Hands each reported test to the visitors. The process is ended after {@code timeout} seconds,
   * where it is set, and a non-zero exit throws IOException.
   */
  @Override
  @SuppressWarnings("unchecked")
  public RunResult run(final File testSetupFile, final TestSetup testSetup,
    final String targetMethod, final Set<String> targetSignatures,
    final Set<String> coveredBytecode, final ObjectNode options, final Long timeout,
    final Preferences preferences) throws IOException {
    // Order: binary path, then each "args" element as text, then the target method last.
    final List<String> command = new ArrayList<String>();
    command.add(this.binary.getPath());
    if (options != null && options.has("args")) {
      for (final JsonNode arg : options.get("args")) {
        command.add(arg.asText());
      }
    }
    command.add(targetMethod);

    // Deleted in the finally block on every path, including the timeout return and thrown
    // exceptions.
    final File output = File.createTempFile("phaser", ".json");
    try {
      final Process process = new ProcessBuilder(command).redirectOutput(output)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // A null timeout waits with no bound.
      if (timeout == null) {
        process.waitFor();
      } else if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
        // The process is killed and TIMEOUT is returned without reading any output it wrote.
        process.destroyForcibly();
        return RunResult.TIMEOUT;
      }
      if (process.exitValue() != 0) {
        throw new IOException(this.binary + " exited with " + process.exitValue());
      }
      // Each line must hold one whole TestObject; a line that doesn't parse throws and ends the
      // loop.
      for (final String line : Files.readAllLines(output.toPath())) {
        final TestObject test = this.mapper.readValue(line, TestObject.class);
        for (final CoverageVisitor visitor : this.visitors) {
          visitor.visit(test);
        }
      }
    } catch (final InterruptedException e) {
      // Interruption while waiting is wrapped so callers only see IOException.
      throw new IOException(e);
    } finally {
      output.delete();
    }

    // Example: targets {b1, b2} with covered {b1} give INSUFFICIENTCOVERAGE; covered {b1, b2, b3}
    // give FULLCOVERAGE; empty targets always give FULLCOVERAGE.
    return coveredBytecode.containsAll(targetSignatures) ? RunResult.FULLCOVERAGE :
      RunResult.INSUFFICIENTCOVERAGE;
  }
}
