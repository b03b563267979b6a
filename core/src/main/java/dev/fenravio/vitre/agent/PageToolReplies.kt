/*
 * Builds the fixed English replies that the agent tools give the model, where a locator reads in
 * its toString form, such as css `#go`.
 */
package dev.fenravio.vitre.agent

import dev.fenravio.vitre.agent.session.Lease
import dev.fenravio.vitre.core.workflow.Locator

/** The plain sentences the tools answer the model with. */
public object PageToolReplies {
    /**
     * The reply tells the model to pass the lease id on every call and then release it, because
     * Sessions rejects a lease that does not match.
     */
    public fun leaseHeld(lease: Lease): String =
        "Lease ${lease.id} holds session ${lease.session} for ${lease.ttlMs} ms. Pass it as `lease` on each call " +
            "of the sequence, then give it back with `release_lease`."

    public fun leaseReleased(lease: String): String = "Released lease $lease."

    public fun leaseNotActive(lease: String): String = "Lease $lease is not active: it has ended or was never given."

    public fun sessions(ids: List<String>): String =
        if (ids.isEmpty()) "No WebView is open." else "Open sessions: ${ids.joinToString()}."

    public fun navigated(url: String, title: String): String = "Loaded $url, titled \"$title\"."

    public fun clicked(locator: Locator): String = "Clicked $locator."

    public fun typed(locator: Locator): String = "Typed into $locator."
}
