package com.zalviren.phaser.example;

import com.zalviren.phaser.CoverageVisitor;
import com.zalviren.phaser.Phaser;
import com.zalviren.phaser.json.TestObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Runs the phases of a config for one target method and prints each test the tools report.
 */
public final class Example {
  private Example() {}

  /**
   * Arguments: the config file, the file map file, the target method and its target signatures.
   */
  public static void main(final String[] args) throws IOException {
    final ObjectMapper mapper = new ObjectMapper();
    final CoverageVisitor<TestObject> printer = new CoverageVisitor<TestObject>() {
      @Override
      public void visit(final TestObject test) {
        System.out.println(test.test + " covers " + String.join(",", test.coveredBytecode));
      }
    };
    final Phaser phaser =
      new Phaser(mapper.readTree(new File(args[0])), mapper.readTree(new File(args[1])), printer);
    phaser.run(null, null, args[2],
      new HashSet<String>(Arrays.asList(args).subList(3, args.length)), new HashSet<String>(), null,
      null, null);
  }
}
