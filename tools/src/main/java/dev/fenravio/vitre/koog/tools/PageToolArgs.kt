package dev.fenravio.vitre.koog.tools

/** Shared `session` / `lease` fields for every vitre tool. */
public interface PageToolArgs {

  /**
   * Null means the only session. When there are several, `list_sessions` names them.
   */
  public val session: String?

  public val lease: String?
}
