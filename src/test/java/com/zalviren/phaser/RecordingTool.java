/*
 * Every instance appends to one static CALLS list, so calls from all tools and runs appear there
 * in order until a test clears it. Visitors added through configure receive the report before run
 * returns its result.
 */
package com.zalviren.phaser;

import com.zalviren.cover.preferences.Preferences;
import com.zalviren.cover.setup.TestSetup;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.phaser.tool.RunResult;
import com.zalviren.phaser.tool.Tool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tool for the tests: it reports the TestObject under "report", returns the RunResult under
 * "result" (or throws IOException under "fail") and records each call.
 */
public class RecordingTool extends Tool {
  /** One run of a tool: its options, its timeout and the covered set it was given. */
  public static final class Call {
    public final ObjectNode options;
    public final Long timeout;
    public final Set<String> covered;

    Call(final ObjectNode options, final Long timeout, final Set<String> covered) {
      this.options = options;
      this.timeout = timeout;
      this.covered = covered;
    }
  }

  /**
   * Static and never cleared here; tests clear it before each run they inspect.
   */
  public static final List<Call> CALLS = new ArrayList<Call>();

  private final ObjectMapper mapper = new ObjectMapper();
  private final List<CoverageVisitor> visitors = new ArrayList<CoverageVisitor>();

  public RecordingTool(final String name, final File binary) {
    super(name, binary);
  }

  @Override
  public void configure(final CoverageVisitor visitor) {
    this.visitors.add(visitor);
  }

  @Override
  @SuppressWarnings("unchecked")
  public RunResult run(final File testSetupFile, final TestSetup testSetup,
    final String targetMethod, final Set<String> targetSignatures,
    final Set<String> coveredBytecode, final ObjectNode options, final Long timeout,
    final Preferences preferences) throws IOException {
    // The covered set is copied at call time, so later additions by the caller don't change the
    // record; the call is recorded before the fail check, so failing calls count too.
    CALLS.add(new Call(options, timeout, new HashSet<String>(coveredBytecode)));
    if (options.has("fail")) {
      throw new IOException("tool failed");
    }
    if (options.has("report")) {
      // The report node is converted to a TestObject and reaches every visitor before the result
      // is read.
      final TestObject test = this.mapper.treeToValue(options.get("report"), TestObject.class);
      for (final CoverageVisitor visitor : this.visitors) {
        visitor.visit(test);
      }
    }
    return this.mapper.treeToValue(options.get("result"), RunResult.class);
  }
}
