/*
 * Outcome of a cloud call: success flag, code, message and optional JSON.
 */
package studio.garnovik.alarm

import org.json.JSONObject

data class CloudResult(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    val json: JSONObject? = null,
)
