/*
 * Base class for the callbacks Phaser passes to each tool; subclasses implement visit, and
 * configure does nothing unless overridden.
 */
package com.zalviren.phaser;

import com.zalviren.intellij.plugin.preferences.PluginPreferences;
import com.zalviren.phaser.json.CoverageObject;

public abstract class CoverageVisitor<T extends CoverageObject> {
  public void configure(PluginPreferences preferences) {}

  public abstract void visit(T coverageObject);
}
