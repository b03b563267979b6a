@file:JvmName("VitrePageToolKt")

package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolCallMetadata

import dev.fenravio.vitre.agent.locatorFrom
import dev.fenravio.vitre.core.workflow.Locator

/**
 * Metadata keys under which the ambient lease and the session it belongs to are carried,
 * so page tools can authenticate without a `lease` argument.
 */
public const val VITRE_LEASE_METADATA_KEY: String = "dev.fenravio.vitre.koog.lease"
public const val VITRE_LEASE_SESSION_METADATA_KEY: String = "dev.fenravio.vitre.koog.lease.session"

/**
 * The lease from the calling strategy's ambient page context, or `null`. When both [session] and the
 * lease's session are known and they differ, `null` is returned — an agent must never act in a session by
 * another's lease, so a mismatch forces an explicit lease.
 */
internal fun ambientLease(session: String?, metadata: ToolCallMetadata): String? {
    // A missing or non-String value means there is no ambient lease.
    val lease = metadata.get(VITRE_LEASE_METADATA_KEY) as? String ?: return null
    val leaseSession = metadata.get(VITRE_LEASE_SESSION_METADATA_KEY) as? String
    // The lease is rejected only when both sessions are known and differ. With session "a" and
    // lease session "b" the result is null. If either is null, the lease is returned without a
    // session check.
    return if (session != null && leaseSession != null && session != leaseSession) null else lease
}

/** The locator an args instance identifies — see [locatorFrom]. */
internal fun LocatorToolArgs.locator(): Locator = locatorFrom(ref, css, xpath)
