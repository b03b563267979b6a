/*
 * Exposes waiting for a page-posted message as the `await_message` agent tool, with its arguments
 * typed by `Args` through the type token given to `VitrePageTextTool`. `act` receives the decoded
 * `Args` and a `PageTarget`, then hands the message type and timeout to the `PageDriver`.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wait for the page to post a `{id, type, payload}` message of the given type. */
class AwaitMessageTool(driver: PageDriver) :
    VitrePageTextTool<AwaitMessageTool.Args>(
        driver,
        typeToken<Args>(),
        name = "await_message",
        description = "Waits for the page to post a `{id, type, payload}` message of the " +
            "given type via `window.vitre.postMessage`, and returns it. Matches one the page " +
            "already sent as well as one still to come, so it is safe to call after the action " +
            "that triggers it.",
    ) {

    /**
     * Overrides `session` and `lease` to satisfy `PageToolArgs`; the timeout is read from the JSON
     * key `timeout_ms`, and when omitted it is 10000 ms.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("The `type` field of the message to wait for.") val type: String,
        @property:LLMDescription("Which WebView to act on. Omit it when there is only one \u2014 `list_sessions` says how many there are.") override val session: String? = null,
        @property:LLMDescription("The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's.") override val lease: String? = null,
        @property:LLMDescription("How long to wait (default 10000).") @SerialName("timeout_ms") val timeoutMs: Long = 10_000L,
    ) : PageToolArgs

    /**
     * Returns the driver's string unchanged, so whatever happens on timeout or a missing message
     * is decided by `awaitMessage`, not here.
     */
    override suspend fun act(args: Args, target: PageTarget): String =
        driver.awaitMessage(args.type, args.timeoutMs, target)
}
