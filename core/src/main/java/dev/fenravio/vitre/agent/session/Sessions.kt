/*
 * Keeps the registered controllers by id and serialises access to each one: a Mutex lets one call
 * run at a time, and a StateFlow holds at most one lease. A lease ends when it is released or when
 * its ttl passes, but no job times it; expiry is noticed only when live or awaitNoLease checks the
 * clock. A call without a lease waits until the session is free, and a call with one must name the
 * live lease. The session id may be left out when exactly one WebView is registered.
 */
package dev.fenravio.vitre.agent.session

import dev.fenravio.vitre.core.webview.WebViewController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

public class NoSuchSessionException(message: String) : Exception(message)

public class LeaseException(message: String) : Exception(message)

/** Holds [session] for its caller from when it is given until it is released or [ttlMs] runs out. */
public class Lease internal constructor(public val id: String, public val session: String, public val ttlMs: Long) {
    /**
     * This is fixed at creation, so a ttlMs of 0 or less gives a lease that has already ended.
     */
    internal val endsAt: Long = System.currentTimeMillis() + ttlMs
    internal val live: Boolean get() = System.currentTimeMillis() < endsAt
}

/** The WebViews an agent can drive, each under a session id, and the leases on them. */
public class Sessions {
    private class Session(val controller: WebViewController) {
        val calls = Mutex()
        val lease = MutableStateFlow<Lease?>(null)
    }

    private val open = ConcurrentHashMap<String, Session>()

    /** The app calls this when a WebView mounts, with the controller it publishes. */
    public fun register(id: String, controller: WebViewController) {
        // Registering an id again replaces its Session, which drops the old lease and lock.
        open[id] = Session(controller)
    }

    /** The app calls this when the WebView goes. */
    public fun unregister(id: String) {
        open.remove(id)
    }

    public fun ids(): List<String> = open.keys.sorted()

    /** Waits while another lease holds the session, then holds it for [ttlMs]. */
    public suspend fun acquireLease(session: String?, ttlMs: Long): Lease {
        val (id, s) = resolve(session)
        while (true) {
            awaitNoLease(s)
            val lease = Lease(UUID.randomUUID().toString(), id, ttlMs)
            // compareAndSet fails when another caller took the session between the wait and here,
            // and the loop then waits again.
            if (s.lease.compareAndSet(null, lease)) return lease
        }
    }

    /** False for a lease that is unknown or has already ended. */
    public fun releaseLease(id: String): Boolean = open.values.any { s ->
        val lease = s.lease.value
        // An ended lease that is still stored gives false here and is left for awaitNoLease to
        // clear.
        lease?.id == id && lease.live && s.lease.compareAndSet(lease, null)
    }

    /**
     * Runs [block] on the session's controller, one call at a time. With no [lease] it first waits
     * while a lease holds the session; a [lease] must be the session's active one.
     */
    public suspend fun <T> call(session: String?, lease: String?, block: suspend (WebViewController) -> T): T {
        val (id, s) = resolve(session)
        if (lease == null) {
            awaitNoLease(s)
        } else if (s.lease.value?.takeIf { it.live }?.id != lease) {
            throw LeaseException("Lease $lease does not hold session $id: it has ended or was never given for it.")
        }
        // The lock is taken after the lease check, so a lease that ends while a call waits for the
        // lock does not stop that call.
        return s.calls.withLock { block(s.controller) }
    }

    private fun resolve(session: String?): Pair<String, Session> {
        val ids = ids()
        // When no session is named, the only registered one is used, so ids [a, b] give the
        // "Several WebViews" error.
        val id = session ?: ids.singleOrNull() ?: throw NoSuchSessionException(
            if (ids.isEmpty()) "No WebView is open." else "Several WebViews are open (${ids.joinToString()}): name one in `session`.",
        )
        val s = open[id] ?: throw NoSuchSessionException(
            "No session `$id`. Open: ${ids.joinToString().ifEmpty { "none" }}.",
        )
        return id to s
    }

    // Returns once no lease holds the session; an expired one is cleared here.
    private suspend fun awaitNoLease(s: Session) {
        while (true) {
            val held = s.lease.value ?: return
            // The loop waits until the lease changes or its time is up. On timeout it clears the
            // expired lease unless the lease was replaced meanwhile, then loops to read the
            // current value.
            withTimeoutOrNull(held.endsAt - System.currentTimeMillis()) { s.lease.first { it !== held } }
                ?: s.lease.compareAndSet(held, null)
        }
    }
}
