/*
 * Drives a Phaser through a four-phase config in which every phase runs RecordingTool, then checks
 * the order of the calls by the "id" option each call recorded. RecordingTool.CALLS is static and
 * shared by all runs, so setUp clears it and tests that run twice clear it in between; the reports
 * list collects what the visitor receives. Further tests check which configs the constructor
 * refuses, how a run deadline bounds tool timeouts, how reported coverage reaches later phases,
 * and how options are merged and placeholders replaced.
 */
package com.zalviren.phaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalviren.phaser.json.TestObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PhaserTest {
  /**
   * Single quotes let the JSON literals below sit inside Java strings without escaping.
   */
  private static final ObjectMapper MAPPER =
    new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

  private final List<String> reports = new ArrayList<String>();
  private final CoverageVisitor<TestObject> visitor = new CoverageVisitor<TestObject>() {
    @Override
    public void visit(final TestObject test) {
      PhaserTest.this.reports.add(test.test + Arrays.toString(test.coveredBytecode));
    }
  };
  private ObjectNode config;
  private ObjectNode files;

  private static ObjectNode json(final String text) throws Exception {
    return (ObjectNode)MAPPER.readTree(text);
  }

  @Before
  public void setUp() throws Exception {
    RecordingTool.CALLS.clear();
    this.files = json("{'$pom$': 'pom.xml'}");
    // Phase fail throws, so its error leads to partial; partial inherits insufficientCoverage, so
    // default leads to stop; stop returns timeout, which maps to null; full returns fullCoverage.
    // The phase-independent options give every phase a result, the $pom$ file and a shared value
    // that partial overrides.
    this.config = json("{'tools': {'rec': {'wrapper': '" + RecordingTool.class.getName() + "'}},"
      + "'phaseIndependentOptions': {'rec': {'result': 'insufficientCoverage', 'file': '$pom$',"
      + "  'shared': 'tool'}},"
      + "'phases': {"
      + "  'fail': {'tool': 'rec', 'toolOptions': {'id': 'fail', 'fail': true},"
      + "    'nextPhase': {'error': 'partial'}},"
      + "  'partial': {'tool': 'rec', 'timeout': 30, 'toolOptions': {'id': 'partial',"
      + "    'shared': 'phase', 'files': ['$pom$', 1],"
      + "    'report': {'test': 't1', 'coveredBytecode': ['b1']}},"
      + "    'nextPhase': {'default': 'stop'}},"
      + "  'stop': {'tool': 'rec', 'timeout': 5,"
      + "    'toolOptions': {'id': 'stop', 'result': 'timeout'},"
      + "    'nextPhase': {'timeout': null, 'default': 'full'}},"
      + "  'full': {'tool': 'rec', 'toolOptions': {'id': 'full', 'result': 'fullCoverage'},"
      + "    'nextPhase': {'fullCoverage': 'fail'}}},"
      + "'initialPhase': 'fail'}");
  }

  /**
   * Sets the first phase, runs a new Phaser for target Foo.bar with signatures b1 and b2 and the
   * given prior covered set, and returns the ids of all calls in CALLS, which this method does not
   * clear.
   */
  private List<String> run(final String initialPhase, final Long runDeadline,
    final String... prior) {
    this.config.put("initialPhase", initialPhase);
    new Phaser(this.config, this.files, this.visitor).run(null, null, "Foo.bar",
      new HashSet<String>(Arrays.asList("b1", "b2")), new HashSet<String>(Arrays.asList(prior)),
      runDeadline, null, null);
    final List<String> ids = new ArrayList<String>();
    for (final RecordingTool.Call call : RecordingTool.CALLS) {
      ids.add(call.options.get("id").asText());
    }
    return ids;
  }

  private void assertRefused(final String message) {
    final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
      () -> new Phaser(this.config, this.files, this.visitor));
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  @Test
  public void refusesInconsistentDefinitions() throws Exception {
    this.config.put("initialPhase", "");
    assertRefused("Initial phase name not given");
    this.config.put("initialPhase", "nope");
    assertRefused("Initial phase is not defined: nope");
    // Restores the config changed above before the next broken field is tried.
    setUp();
    ((ObjectNode)this.config.at("/phases/fail")).put("tool", "nope");
    assertRefused("Tool \"nope\" referenced");
    setUp();
    ((ObjectNode)this.config.at("/phases/full/nextPhase")).put("fullCoverage", "nope");
    assertRefused("Phase \"nope\" referenced");
    setUp();
    ((ObjectNode)this.config.at("/tools/rec")).put("wrapper", "com.zalviren.NoSuchTool");
    assertRefused("Error instantiating a tool");
    // The config still names the missing wrapper here, so this check passes only if the file map
    // is rejected before any tool is instantiated.
    this.files = json("{'pom': 'pom.xml'}");
    assertRefused("must start and end with $");
    this.files = json("{'$pom$': 'no/such/file'}");
    assertRefused("File does not exist: no/such/file");
  }

  @Test
  public void statusPicksNextPhase() throws Exception {
    // error routed to partial, insufficient coverage by default to stop, timeout mapped to null
    assertEquals(Arrays.asList("fail", "partial", "stop"), run("fail", null));
    RecordingTool.CALLS.clear();
    // full coverage ends the chain although it is mapped to fail
    assertEquals(Arrays.asList("full"), run("full", null));
  }

  @Test
  public void runDeadlineBoundsTools() {
    // The partial call gets 20 instead of its phase timeout of 30, while stop keeps its own 5.
    assertEquals(Arrays.asList("partial", "stop"), run("partial", 20L));
    assertEquals(Long.valueOf(20), RecordingTool.CALLS.get(0).timeout);
    assertEquals(Long.valueOf(5), RecordingTool.CALLS.get(1).timeout);
    RecordingTool.CALLS.clear();
    // With a deadline of 0 the first phase still runs, but no later one does.
    assertEquals(Arrays.asList("partial"), run("partial", 0L));
  }

  @Test
  public void collectsCoverage() {
    // Prior coverage b0 plus b1 from partial's report is the set the stop phase is handed.
    run("partial", null, "b0");
    assertEquals(Arrays.asList("t1[b1]"), this.reports);
    assertEquals(new HashSet<String>(Arrays.asList("b0", "b1")),
      RecordingTool.CALLS.get(1).covered);
  }

  @Test
  public void replacesFilePlaceholdersAndMergesOptions() throws Exception {
    run("partial", null);
    final String pom = new File("pom.xml").getAbsolutePath();
    // Phase options win over phase-independent ones for "shared", and $pom$ becomes the absolute
    // path both as a value and inside an array, while the number 1 is kept.
    assertEquals(json("{'id': 'partial', 'result': 'insufficientCoverage', 'file': '" + pom
      + "', 'shared': 'phase', 'files': ['" + pom + "', 1],"
      + "'report': {'test': 't1', 'coveredBytecode': ['b1']}}"),
      RecordingTool.CALLS.get(0).options);
  }
}
