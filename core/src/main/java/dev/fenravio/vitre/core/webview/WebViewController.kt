package dev.fenravio.vitre.core.webview

/**
 * One mounted WebView, as apps and the agent layer drive it. Messages are the
 * `{id, type, payload}` objects a page posts through `window.vitre.postMessage`.
 */
public interface WebViewController {
    /** Loads [url] and waits for it to finish; gives the page title. Throws [PageLoadException]. */
    public suspend fun navigate(url: String): String

    /** Evaluates [script] in the page and gives its value as JSON, as WebView does. */
    public suspend fun evaluate(script: String): String

    /** Dispatches `new MessageEvent('vitre', {data: message})` on the page's `window`. */
    public suspend fun postMessage(message: String)

    /**
     * The first message of [type] that the page posted and no earlier wait took, already sent or
     * still to come, as JSON; null when none comes within [timeoutMs].
     */
    public suspend fun awaitMessage(type: String, timeoutMs: Long): String?

    /** Ends every pending call; nothing waits on the view after this. */
    public fun close()
}

/** A main-frame load failed. */
public class PageLoadException(override val message: String) : Exception(message)
