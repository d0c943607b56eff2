/*
 * Builds a chain of coverage phases from a JSON configuration and runs it for one target method.
 * The constructor resolves the file map, creates each tool by reflection and hooks it to the
 * caller's visitor and to an inner collector, then builds the phases and validates the initial
 * phase. run starts at the initial phase and follows each phase's successor rule until coverage is
 * full, no successor exists or the run deadline has passed. Tools report covered bytecode through
 * the collector into one shared set, and each later phase receives that set.
 */
package com.zalviren.phaser;

import com.zalviren.combiner.util.Timing;
import com.zalviren.cover.logging.Logging;
import com.zalviren.cover.preferences.Preferences;
import com.zalviren.cover.setup.TestSetup;
import com.zalviren.phaser.json.CoverageObject;
import com.zalviren.phaser.json.JsonUtils;
import com.zalviren.phaser.json.PhaseConfig;
import com.zalviren.phaser.json.PhaserConfig;
import com.zalviren.phaser.json.ToolConfig;
import com.zalviren.phaser.tool.Tool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class Phaser {
  private static final Logger LOG = Logging.getLogger(Phaser.class);

  /**
   * Keyed by the phase names from the configuration; run resolves the names returned by
   * Phase.nextPhase here.
   */
  private final HashMap<String, Phase> phases;
  private final String initialPhase;
  /**
   * BytecodeCollector adds to this set whenever a tool reports coverage. run adds the caller's
   * prior set and never clears it, so the set keeps growing across calls on one instance.
   */
  private final Set<String> coveredBytecode;

  /**
   * Throws IllegalArgumentException for a malformed file map, tool or phase entry, and for a
   * missing or undefined initial phase.
   */
  public Phaser(final JsonNode config, final JsonNode fileMap, final CoverageVisitor visitor) {
    // extract a bytecode collector, then collect the bytecode and add
    // it to this particular instance
    final BytecodeCollector collector = new BytecodeCollector();
    final ObjectMapper mapper = new ObjectMapper();
    final PhaserConfig parsedConfig =
      mapper.convertValue(config, PhaserConfig.class);

    // convert the file map to a hash map by reading in the file objects and
    // associating them to the names in the file map
    final HashMap<String, File> files = Phaser.readFileMap(fileMap);

    // create the tools using reflection
    final CoverageVisitor[] hooks = new CoverageVisitor[] {visitor, collector};
    // Each tool is configured with the caller's visitor first and the collector second.
    final HashMap<String, Tool> tools =
      Phaser.createTools(parsedConfig.tools, hooks, files, mapper);

    // create the phases tying the tools and their arguments together
    this.phases =
      Phaser.createPhases(parsedConfig.phases, tools, parsedConfig.phaseIndependentOptions, files,
        mapper);

    // set the initial phase we need to run
    if (parsedConfig.initialPhase == null || parsedConfig.initialPhase.equals("")) {
      throw new IllegalArgumentException("Initial phase name not given");
    } else if (!this.phases.containsKey(parsedConfig.initialPhase)) {
      throw new IllegalArgumentException(
        "Initial phase is not defined: " + parsedConfig.initialPhase);
    } else {
      this.initialPhase = parsedConfig.initialPhase;
    }

    // Assigned last because the collector reads it through Phaser.this only when visit runs; this
    // works as long as no visit happens before the constructor returns.
    this.coveredBytecode = new HashSet<String>();
  }

  /**
   * Accepts only a JSON object whose keys are $-delimited placeholders such as $jar$ and whose
   * values are paths to files that exist. createPhases later substitutes these keys in tool
   * options.
   */
  private static HashMap<String, File> readFileMap(final JsonNode fileMap) {
    if (!fileMap.isObject()) {
      throw new IllegalArgumentException("File map must be defined as an object in the JSON file " +
        "(not an array or a value)");
    }

    final HashMap<String, File> out = new HashMap<String, File>();

    final Iterator<Map.Entry<String, JsonNode>> fields = fileMap.fields();
    while (fields.hasNext()) {
      final Map.Entry<String, JsonNode> entry = fields.next();
      final String name = entry.getKey();
      // Only the first and last characters are checked, so a key of a single "$" also passes.
      if (name.charAt(0) != '$' || name.charAt(name.length() - 1) != '$') {
        throw new IllegalArgumentException("All file map keys must start and end with $");
      }

      final String value = entry.getValue().textValue();
      final File file = new File(value);
      // Existence is checked once, at construction, and not again when a phase runs.
      if (!file.exists()) {
        throw new IllegalArgumentException("File does not exist: " + value);
      }

      out.put(name, file);
    }

    return out;
  }

  /**
   * Each entry becomes a ToolConfig whose wrapper names a Tool subclass with a (String, File)
   * constructor. The tool receives its entry name and the file-map file named by binary.
   */
  private static HashMap<String, Tool> createTools(final ObjectNode toolJsons,
    final CoverageVisitor[] hooks, final HashMap<String, File> files, final ObjectMapper mapper) {
    final HashMap<String, Tool> out = new HashMap<String, Tool>();
    final Iterator<Map.Entry<String, JsonNode>> jsonEntries = toolJsons.fields();

    while (jsonEntries.hasNext()) {
      final Map.Entry<String, JsonNode> jsonEntry = jsonEntries.next();
      final String name = jsonEntry.getKey();
      if (name.equals("")) {
        throw new IllegalArgumentException("Tool name should not be empty");
      }

      if (JsonUtils.isNullOrEmpty(jsonEntry.getValue())) {
        throw new IllegalArgumentException("Tool configuration missing: " + name);
      }

      final ToolConfig config = mapper.convertValue(jsonEntry.getValue(),
        ToolConfig.class);
      // Null when binary matches no file-map key, and that null is passed to the tool's
      // constructor.
      final File binary = files.get(config.binary);

      try {
        final Class<?> clazz = Class.forName(config.wrapper);
        final Constructor<?> constructor = clazz.getDeclaredConstructor(String.class, File.class);
        final Tool tool = (Tool)constructor.newInstance(name, binary);
        for (final CoverageVisitor hook : hooks) {
          tool.configure(hook);
        }

        out.put(name, tool);
      } catch (final ReflectiveOperationException ex) {
        throw new IllegalArgumentException("Error instantiating a tool: " + ex.getMessage(), ex);
      }
    }

    return out;
  }

  /**
   * Builds one Phase per entry after checking that its tool and its successor names exist.
   * Placeholders are replaced in both option sets, which are then merged with the
   * phase-independent options for the same tool.
   */
  private static HashMap<String, Phase> createPhases(final ObjectNode phaseJsons,
    final HashMap<String, Tool> tools, final ObjectNode independentOptions,
    final HashMap<String, File> files, final ObjectMapper mapper) {
    final HashMap<String, Phase> out = new HashMap<String, Phase>();
    final Iterator<Map.Entry<String, JsonNode>> jsonEntries = phaseJsons.fields();

    while (jsonEntries.hasNext()) {
      final Map.Entry<String, JsonNode> jsonEntry = jsonEntries.next();
      final String name = jsonEntry.getKey();
      if (name.equals("")) {
        throw new IllegalArgumentException("Phase name should not be empty");
      }

      if (JsonUtils.isNullOrEmpty(jsonEntry.getValue())) {
        throw new IllegalArgumentException("Phase configuration missing: " + name);
      }

      final PhaseConfig config = mapper.convertValue(jsonEntry.getValue(),
        PhaseConfig.class);

      // Successors are checked against the raw phase JSON rather than against out, so a phase may
      // name one defined later. Null targets skip the check and end the chain in Phase.nextPhase.
      if (config.nextPhase != null) {
        for (final String nextPhaseName : config.nextPhase.values()) {
          // check whether all the referenced phases exist
          if (nextPhaseName != null && phaseJsons.get(nextPhaseName) == null) {
            throw new IllegalArgumentException("Phase \"" + nextPhaseName +
              "\" referenced in the phase configuration is not defined");
          }
        }
      }

      if (!tools.containsKey(config.tool)) {
        throw new IllegalArgumentException("Tool \"" + config.tool +
          "\" referenced in the phase configuration is not defined");
      }

      // Maps each placeholder to an absolute path; for example, $jar$ configured as lib/x.jar
      // becomes that path resolved against the current directory.
      final Map<String, String> fileMap = files.entrySet().stream().collect(Collectors.toMap(
        (entry) -> entry.getKey(), (entry) -> entry.getValue().getAbsolutePath()));
      final ObjectNode parsedOptions = JsonUtils.replacePlaceholders(config.toolOptions, fileMap);

      ObjectNode independentToolOptions = null;
      // The tool's phase-independent entry must be a JSON object, or the cast throws
      // ClassCastException. Without an entry, merge receives null alongside the phase's own
      // options.
      if (independentOptions != null && independentOptions.has(config.tool)) {
        independentToolOptions = JsonUtils.replacePlaceholders(
          (ObjectNode)independentOptions.get(config.tool), fileMap);
      }

      out.put(name, new Phase(name, tools.get(config.tool),
        JsonUtils.merge(independentToolOptions, parsedOptions), config.timeout, config.nextPhase));
    }

    return out;
  }

  /**
   * Runs the phase chain once for targetMethod. Outcomes are only logged; the coverage gathered
   * stays in coveredBytecode.
   */
  public final void run(final File testSetupFile, final TestSetup testSetup,
    final String targetMethod, final Set<String> targetSignatures,
    final Set<String> coveredBytecodePriori, final Long runDeadline,
    final Long totalDeadline, final Preferences preferences) {
    Phase currentPhase = this.phases.get(this.initialPhase);
    long start;
    double timeTaken;
    // Seeding the shared set lets the first phase see bytecode that was covered before this run.
    this.coveredBytecode.addAll(coveredBytecodePriori);
    LOG.info(String.format("Running phaser for %s", targetMethod));
    LOG.info(String.format("Phase: %s with tool %s", currentPhase.name, currentPhase.tool.name));
    start = System.nanoTime();
    // The first phase receives runDeadline unchanged because no time has been spent yet.
    PhaseStatus status = currentPhase.run(testSetupFile, testSetup,
      targetMethod, targetSignatures, this.coveredBytecode, runDeadline,
      totalDeadline, preferences);
    timeTaken = Timing.secondsSince(start);
    LOG.info(String.format("Phase finished in %.3fs with status: %s", timeTaken, status));
    // Seconds accumulated over every phase run so far, measured with Timing.secondsSince and
    // compared against runDeadline.
    Double totalTimeTaken = timeTaken;

    // follow the next phases until full coverage, no next phase or the run deadline
    boolean fullyCovered = false, timeout = false;
    // nextPhase is tested before the status checks, so a FULLCOVERAGE status with no successor
    // ends the loop through this condition rather than through the flag.
    while (!fullyCovered && currentPhase.nextPhase(status) != null && !timeout) {
      if (status == PhaseStatus.FULLCOVERAGE) {
        fullyCovered = true;
        continue;
      }

      // The deadline is checked only between phases; a running phase is bounded only by the
      // timeout that Phase.run passes to its tool.
      if (runDeadline != null && totalTimeTaken >= runDeadline) {
        timeout = true;
        continue;
      }

      currentPhase = this.phases.get(currentPhase.nextPhase(status));
      LOG.info(String.format("Phase: %s with tool %s", currentPhase.name, currentPhase.tool.name));
      start = System.nanoTime();
      // The remaining budget truncates elapsed time: runDeadline 60 after 12.7 s gives 60 - 12 =
      // 48.
      status = currentPhase.run(testSetupFile, testSetup, targetMethod, targetSignatures,
        this.coveredBytecode,
        runDeadline != null ? (runDeadline - totalTimeTaken.longValue()) : null,
        totalDeadline, preferences);
      timeTaken = Timing.secondsSince(start);
      totalTimeTaken += timeTaken;
      LOG.info(String.format("Phase finished in %.3fs with status: %s", timeTaken, status));
    }

    LOG.info(String.format("Phaser finished in %.3fs", totalTimeTaken));
  }

  /**
   * Added to every tool as the second hook. It is an inner class so that each visit can add the
   * reported bytecode to the enclosing Phaser's set.
   */
  public final class BytecodeCollector extends CoverageVisitor<CoverageObject> {
    @Override
    public final void visit(final CoverageObject coverage) {
      Phaser.this.coveredBytecode.addAll(Arrays.asList(coverage.coveredBytecode));
      LOG.info(String.format("Covered bytecode: %s", String.join(",", coverage.coveredBytecode)));
    }
  }
}
