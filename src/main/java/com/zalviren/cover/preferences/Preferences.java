package com.zalviren.cover.preferences;

/**
 * The program's preferences. The phaser only hands them on to the tools.
 */
public class Preferences {}
