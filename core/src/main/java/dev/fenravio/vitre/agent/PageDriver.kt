/*
 * Implements the agent's page actions on top of Sessions. Every public call resolves its session
 * and lease through on(), then runs JavaScript through the controller. run() wraps each script so
 * that a value or a thrown error comes back as a JSON object. Element actions go through
 * onElement(), which polls for the element and returns the action's value inside an array.
 * snapshot() stores the listed elements in a window map keyed e1, e2 and so on, which Locator.Ref
 * reads, so refs last only until the next snapshot or page load.
 */
package dev.fenravio.vitre.agent

import dev.fenravio.vitre.agent.session.Lease
import dev.fenravio.vitre.agent.session.Sessions
import dev.fenravio.vitre.core.webview.PageLoadException
import dev.fenravio.vitre.core.webview.WebViewController
import dev.fenravio.vitre.core.workflow.Locator
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A page action failed in a way the caller can read and act on. */
public class PageDriverException(override val message: String) : Exception(message)

/** The session a page call acts on and the lease it carries; null when left out. */
public data class PageTarget(val session: String?, val lease: String?)

/**
 * This is the window property holding the ref-to-element map, and a newly loaded page starts
 * without it.
 */
private const val REFS = "__vitreRefs"

/**
 * An element is skipped when it or an ancestor has display none or visibility hidden, and when it
 * is a hidden input. Each kept element gets ref e<n> in document order and a line such as `e3 link
 * "Home"`. Fields give their value and other elements their innerText, trimmed and JSON-quoted. h1
 * to h6 become heading, a becomes link, and p and li become text, while other tags keep their own
 * name.
 */
private const val SNAPSHOT = """(function(){var refs=window.$REFS={},n=0,out=[];
document.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li,a,button,input,textarea,select').forEach(function(el){
for(var x=el;x;x=x.parentElement){var s=getComputedStyle(x);if(s.display=='none'||s.visibility=='hidden')return}
if(el.type=='hidden')return;
var t=el.tagName.toLowerCase(),field=/^(input|textarea|select)$/.test(t);
refs['e'+(++n)]=el;
out.push('e'+n+' '+(/^h\d/.test(t)?'heading':t=='a'?'link':/^(p|li)$/.test(t)?'text':t)+' '+JSON.stringify(String(field?el.value:el.innerText).trim()))});
return out.join('\n')})()"""

/** Drives the registered WebViews for the agent's tools. */
public class PageDriver(public val sessions: Sessions = Sessions()) {
    public suspend fun acquireLease(session: String?, ttlMs: Long): Lease = sessions.acquireLease(session, ttlMs)

    public fun releaseLease(id: String): Boolean = sessions.releaseLease(id)

    public fun listSessions(): List<String> = sessions.ids()

    /** Loads [url] and gives the page title. */
    public suspend fun navigate(url: String, target: PageTarget): String = on(target) {
        // A load failure becomes the driver's exception, so callers handle a single exception
        // type.
        try {
            navigate(url)
        } catch (e: PageLoadException) {
            throw PageDriverException(e.message)
        }
    }

    public suspend fun click(locator: Locator, timeoutMs: Long, target: PageTarget) {
        // Clicking yields no value, and onElement waits up to timeoutMs for the element to appear.
        on(target) { onElement(locator, timeoutMs, "el.click()") }
    }

    /** Replaces the value of an input or textarea and fires the events a page listens for. */
    public suspend fun input(locator: Locator, text: String, timeoutMs: Long, target: PageTarget) {
        on(target) {
            // Assigning value from a script fires no events, so the code dispatches bubbling input
            // and change events itself.
            onElement(
                locator, timeoutMs,
                "(el.value=${js(text)},['input','change'].forEach(function(t){el.dispatchEvent(new Event(t,{bubbles:true}))}))",
            )
        }
    }

    /**
     * A timeout of 0 makes one lookup, so a missing element fails at once.
     */
    public suspend fun extract(locator: Locator, source: ExtractSource, target: PageTarget): String =
        on(target) { onElement(locator, 0, source.script).text() }

    /** A string value as its text, another value as JSON, "" when there is none. */
    public suspend fun evaluate(script: String, target: PageTarget): String = on(target) { run(script)?.text() ?: "" }

    public suspend fun postMessage(message: String, target: PageTarget) {
        on(target) { postMessage(message) }
    }

    /**
     * A null from the controller means the wait ran out.
     */
    public suspend fun awaitMessage(type: String, timeoutMs: Long, target: PageTarget): String =
        on(target) { awaitMessage(type, timeoutMs) }
            ?: throw PageDriverException("No `$type` message came within $timeoutMs ms.")

    /**
     * The page's visible headings, text, links, buttons and form fields, one a line, each with its
     * text or value and the ref that [Locator.Ref] names it by until the next snapshot.
     */
    public suspend fun snapshot(target: PageTarget): String = on(target) { run(SNAPSHOT)!!.text() }

    /**
     * Every action goes through Sessions.call, so calls on one session run one at a time and
     * respect its lease.
     */
    private suspend fun <T> on(target: PageTarget, block: suspend WebViewController.() -> T): T =
        sessions.call(target.session, target.lease) { it.block() }
}

// Runs an expression in the page; gives its value, or null when it has none.
private suspend fun WebViewController.run(expression: String): JsonElement? {
    // The wrapper makes the page return {v: value} or {e: error text}. The newline before `)`
    // stops a trailing line comment in the expression from swallowing the closing parenthesis. An
    // undefined value drops v from the JSON, so the result is null. A result that is not an
    // object, such as "null" when the wrapper fails to parse, means the script did not run.
    val out = Json.parseToJsonElement(
        evaluate("(function(){try{return {v:($expression\n)}}catch(e){return {e:String(e)}}})()"),
    ) as? JsonObject ?: throw PageDriverException("The script did not run: check that it is one expression.")
    // The error is reported in its string form, for example `ReferenceError: x is not defined`.
    out["e"]?.let { throw PageDriverException("The script threw ${it.text()}") }
    return out["v"]
}

// Gives [action]'s value for the located element, waiting up to [timeoutMs] for it to appear.
private suspend fun WebViewController.onElement(locator: Locator, timeoutMs: Long, action: String): JsonElement {
    // The deadline runs on the wall clock from entry, so time spent in each evaluate counts
    // against it.
    val deadline = System.currentTimeMillis() + timeoutMs
    val find = when (locator) {
        is Locator.Css -> "document.querySelector(${js(locator.value)})"
        is Locator.XPath -> "document.evaluate(${js(locator.value)},document,null,9,null).singleNodeValue"
        is Locator.Ref -> "(window.$REFS||{})[${js(locator.value)}]"
    }
    while (true) {
        // The action runs only on an element still attached to the document, which makes a
        // detached ref count as missing. The action's value is wrapped in an array, so an action
        // yielding null is told apart from no element being found.
        val found = run("(function(el){return el&&document.contains(el)?[$action]:null})($find)")
        if (found is JsonArray) return found[0]
        // Only snapshot creates refs, so a missing ref cannot appear later and fails without
        // waiting.
        if (locator is Locator.Ref) throw PageDriverException("The page holds no $locator: take a new `snapshot`.")
        if (System.currentTimeMillis() >= deadline) throw PageDriverException("No element matches $locator.")
        // The lookup polls every 100 ms, so with timeoutMs 1000 about ten lookups run before the
        // error.
        delay(100)
    }
}

/**
 * Quotes a Kotlin string as a JSON string literal for splicing into a script as a JavaScript
 * string.
 */
internal fun js(value: String): String = JsonPrimitive(value).toString()

/**
 * A string yields its raw content, and any other value yields its JSON text, so 3 gives "3" and
 * null gives "null".
 */
private fun JsonElement.text(): String = if (this is JsonPrimitive && isString) content else toString()
