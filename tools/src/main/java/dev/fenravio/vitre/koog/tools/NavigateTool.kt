/*
 * Loads a URL in one WebView through the VitrePageTextTool base. The Args carry the URL plus the
 * session and lease fields from PageToolArgs. act receives them with a PageTarget, hands the URL
 * and target to driver.navigate, and turns the returned title into the text reply.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.Serializable

/** Loads a URL and waits for the page to finish. Discards every prior ref. */
public class NavigateTool(driver: PageDriver) :
  VitrePageTextTool<NavigateTool.Args>(
    driver = driver,
    argsType = typeToken<Args>(),
    name = "navigate",
    description = "Loads a URL in the WebView and waits for the page to finish loading. Discards every `ref` from the previous page.",
  ) {

  /**
   * session and lease default to null so callers can omit them; their descriptions repeat the
   * SESSION and LEASE texts in PageTools.kt word for word.
   */
  @Serializable
  public data class Args(
    @property:LLMDescription("Absolute URL to load.") public val url: String,
    @property:LLMDescription(
      "Which WebView to act on. Omit it when there is only one — `list_sessions` says how many there are."
    )
    override val session: String? = null,
    @property:LLMDescription(
      "The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's."
    )
    override val lease: String? = null,
  ) : PageToolArgs

  override suspend fun act(args: Args, target: PageTarget): String {
    // The URL goes to the driver unchecked, and the call suspends until navigate returns the page
    // title.
    val title = driver.navigate(args.url, target)
    // Echoes the requested URL, since only args.url and the title reach the reply.
    return PageToolReplies.navigated(args.url, title)
  }
}
