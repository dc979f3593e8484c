/*
 * The same fallback: it returns null as the content type for any input.
 */
package studio.garnovik.alarm

private val ItemsDefaultContentTypeOther: (Any?) -> Any? = { null }
