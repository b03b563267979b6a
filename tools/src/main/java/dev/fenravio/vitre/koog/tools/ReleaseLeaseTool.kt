/*
 * Gives a leased WebView back so that callers queued on it can proceed. `run` passes the lease id
 * to the driver's `releaseLease`, turns its boolean result into one of two reply strings, and
 * hands that string back unchanged as the tool result.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.Serializable

/** Gives a [leased][AcquireLeaseTool] WebView back, letting queued callers proceed. */
class ReleaseLeaseTool(driver: PageDriver) : VitreTool<ReleaseLeaseTool.Args, String>(
    driver,
    typeToken<Args>(),
    typeToken<String>(),
    "release_lease",
    description = "Gives a leased WebView back, letting queued callers proceed.",
) {
    @Serializable
    data class Args(
        @property:LLMDescription("The lease id from `acquire_lease`.")
        val lease: String,
    )

    /**
     * When `releaseLease` returns false, the call still succeeds and the reply says the lease is
     * not active, so the model gets an explanation rather than an error.
     */
    override suspend fun run(args: Args, metadata: ToolCallMetadata): String =
        if (driver.releaseLease(args.lease)) PageToolReplies.leaseReleased(args.lease)
        else PageToolReplies.leaseNotActive(args.lease)

    /**
     * The reply is returned as-is instead of being serialized, so the model reads plain text
     * rather than a JSON-quoted string.
     */
    override fun encodeResultToString(result: String, serializer: JSONSerializer): String = result
}
