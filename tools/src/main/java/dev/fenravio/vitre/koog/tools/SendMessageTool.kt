/*
 * Delivers a text payload to a page as a `vitre` message event on `window`. `Args` carries the
 * payload along with the optional session and lease fields of `PageToolArgs`. `act` receives an
 * already chosen `PageTarget` and passes the message to the driver's `postMessage`.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import kotlinx.serialization.Serializable

/**
 * Posts a string to the page as a `MessageEvent('vitre')` on `window`.
 */
class SendMessageTool(driver: PageDriver) : VitrePageTextTool<SendMessageTool.Args>(
    driver,
    typeToken<Args>(),
    "send_message",
    description = "Delivers a string to the page as a `MessageEvent('vitre')` on `window`. Only useful for " +
        "a page written to listen for it — the host app's own pages, not a third-party site.",
) {
    /**
     * `session` and `lease` default to null so the model can leave them out; overriding them is
     * what makes `Args` satisfy `PageToolArgs`.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("The payload, usually JSON the page knows how to read.")
        val message: String,

        @property:LLMDescription(
            "Which WebView to act on. Omit it when there is only one — `list_sessions` says how many there are."
        )
        override val session: String? = null,

        @property:LLMDescription(
            "The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved " +
                "with another caller's."
        )
        override val lease: String? = null,
    ) : PageToolArgs

    /**
     * The fixed reply is returned once `postMessage` finishes without throwing. It does not report
     * whether any listener on the page handled the event.
     */
    override suspend fun act(args: Args, target: PageTarget): String {
        // The payload is passed on verbatim and is never parsed here, even though it is usually
        // JSON.
        driver.postMessage(args.message, target)
        return "Posted to the page."
    }
}
