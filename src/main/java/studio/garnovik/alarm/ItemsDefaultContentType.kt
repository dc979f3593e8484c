/*
 * A fallback content type lambda that gives every item null.
 */
package studio.garnovik.alarm

private val ItemsDefaultContentType: (Any?) -> Any? = { null }
