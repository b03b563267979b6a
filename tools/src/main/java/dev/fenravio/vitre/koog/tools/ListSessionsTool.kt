/*
 * Exposes the driver's live WebView sessions as a Koog tool that takes no input. A call runs
 * execute, which reads the list from PageDriver and formats it with PageToolReplies; that text is
 * the tool's result.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.Tool
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.Serializable

/** Lists the live WebViews so callers with more than one do not have to guess session ids. */
public class ListSessionsTool(private val driver: PageDriver) :
  Tool<ListSessionsTool.Args, String>(
    argsType = typeToken<Args>(),
    resultType = typeToken<String>(),
    name = "list_sessions",
    description =
      "Lists the WebViews you can drive. Call it first if you do not know whether there is more " +
        "than one; with a single session every other tool's `session` argument can be omitted.",
  ) {

  /**
   * Empty on purpose: the tool needs no input, but Tool still requires an argument type.
   */
  @Serializable public class Args

  override suspend fun execute(args: Args): String = PageToolReplies.sessions(driver.listSessions())

  /**
   * Returns the reply text as is rather than encoding it through the serializer.
   */
  override fun encodeResultToString(result: String, serializer: JSONSerializer): String = result
}
