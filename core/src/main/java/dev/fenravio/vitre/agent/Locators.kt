/*
 * Turns the loose optional arguments of the agent's tools into a Locator and an ExtractSource, and
 * rejects ambiguous or incomplete combinations with PageDriverException. Each ExtractSource
 * carries a JavaScript expression over `el` that PageDriver splices into its element lookup, with
 * names quoted as JSON string literals through js().
 */
package dev.fenravio.vitre.agent

import dev.fenravio.vitre.core.workflow.Locator

/** Exactly one of the three must be given. */
public fun locatorFrom(ref: String?, css: String?, xpath: String?): Locator =
    listOfNotNull(ref?.let(Locator::Ref), css?.let(Locator::Css), xpath?.let(Locator::XPath)).singleOrNull()
        ?: throw PageDriverException("Give exactly one of `ref`, `css` and `xpath`.")

/** What `extract` reads of an element. */
public sealed class ExtractSource(internal val script: String) {
    public object Text : ExtractSource("el.innerText")

    public class Attribute(name: String) : ExtractSource("el.getAttribute(${js(name)})")

    public class Property(name: String) : ExtractSource("el[${js(name)}]")
}

/** [from] is null or "text", or "attribute" or "property" with a [name]. */
public fun extractSourceFrom(from: String?, name: String?): ExtractSource = when (from) {
    null, "text" -> ExtractSource.Text
    "attribute", "property" -> {
        if (name == null) throw PageDriverException("`from: \"$from\"` needs `name`.")
        if (from == "attribute") ExtractSource.Attribute(name) else ExtractSource.Property(name)
    }
    else -> throw PageDriverException("`from` is \"text\", \"attribute\" or \"property\", not \"$from\".")
}
