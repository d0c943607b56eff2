package com.zalviren.cover.setup;

/**
 * The setup of the tests to generate. The phaser only hands it on to the tools.
 */
public class TestSetup {}
