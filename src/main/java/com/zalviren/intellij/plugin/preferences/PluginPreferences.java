package com.zalviren.intellij.plugin.preferences;

/**
 * The plug-in's preferences. The phaser only hands them on to coverage visitors.
 */
public class PluginPreferences {}
