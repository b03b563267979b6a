/*
 * Exposes lease acquisition on a page as an agent tool. Decoded Args flow into run, which passes
 * the session and time-to-live to the driver's acquireLease and hands its result to
 * PageToolReplies.leaseHeld. The text that comes back is returned to the caller as is.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The result type is String, which is why the encoding override below can return it without
 * converting it.
 */
class AcquireLeaseTool(driver: PageDriver) : VitreTool<AcquireLeaseTool.Args, String>(
    driver,
    argsType = typeToken<Args>(),
    resultType = typeToken<String>(),
    name = "acquire_lease",
    description = "Takes a WebView for several calls in a row, so no other caller — another agent, " +
        "a workflow, a button in the app — can act on the page in between. Needed when a later " +
        "call depends on what an earlier one left on screen, e.g. wait then read. " +
        "Release it as soon as the sequence is done; it also expires on its own so a " +
        "client that stops cannot wedge the page.",
) {
    /**
     * The JSON key is ttl_ms, not ttlMs, and both fields have defaults. For example, {"ttl_ms":
     * 5000} decodes to session null and ttlMs 5000, and {} decodes to null and 30000.
     */
    @Serializable
    data class Args(
        @property:LLMDescription(
            "Which WebView to act on. Omit it when there is only one — `list_sessions` says how " +
                "many there are.",
        )
        val session: String? = null,
        @SerialName("ttl_ms")
        @property:LLMDescription("How long to hold it before it expires (default 30000).")
        val ttlMs: Long = 30_000,
    )

    /**
     * The session and ttlMs go to the driver unchanged, since this method does no range checks of
     * its own.
     */
    override suspend fun run(args: Args, metadata: ToolCallMetadata): String =
        PageToolReplies.leaseHeld(driver.acquireLease(args.session, args.ttlMs))

    // The reply is already text, so it is passed through unchanged.
    override fun encodeResultToString(result: String, serializer: JSONSerializer): String = result
}
