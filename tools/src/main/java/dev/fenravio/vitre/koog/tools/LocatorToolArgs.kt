package dev.fenravio.vitre.koog.tools

/** Shared `ref` / `css` / `xpath` fields for the tools that act on a located element. */
public interface LocatorToolArgs : PageToolArgs {

  /**
   * All three are nullable here. Each tool decides which of them it requires.
   */
  public val ref: String?

  public val css: String?

  public val xpath: String?
}
