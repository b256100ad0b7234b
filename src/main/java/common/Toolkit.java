package common;

/** Static helpers the engine's scripts, loaders and renderer share. */
public final class Toolkit {
  private Toolkit() {}

  // --- script layer: conversions, clocks, random, encodings, HTTP result parsers (VM side)

  // --- resource loading and download queue (asset side)

  // --- render helpers (render side)
}
