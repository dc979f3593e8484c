/*
 * A fallback key lambda that returns null for every item, whatever its value.
 */
package studio.garnovik.alarm

private val ItemsDefaultKey: (Any?) -> Any? = { null }
