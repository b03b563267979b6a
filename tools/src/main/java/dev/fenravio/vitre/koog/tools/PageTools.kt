/*
 * Private description texts for the session and lease arguments, visible only inside this file.
 */
package dev.fenravio.vitre.koog.tools

private const val SESSION =
  "Which WebView to act on. Omit it when there is only one — `list_sessions` says how many there are."

private const val LEASE =
  "The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's."
