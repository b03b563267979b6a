/*
 * Three locator kinds share one value string, and toString renders Css("#go") as css `#go` in
 * replies and errors.
 */
package dev.fenravio.vitre.core.workflow

/** Which element a step acts on; [toString] is the form that replies name it by. */
public sealed class Locator(public val value: String, private val kind: String) {
    /** A handle that the page's last snapshot gave. */
    public class Ref(ref: String) : Locator(ref, "ref")

    public class Css(selector: String) : Locator(selector, "css")

    public class XPath(expression: String) : Locator(expression, "xpath")

    override fun toString(): String = "$kind `$value`"
}
