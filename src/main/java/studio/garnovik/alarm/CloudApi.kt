/*
 * Wraps the backup service's JSON-over-HTTP endpoints in blocking calls that return a CloudResult
 * instead of throwing network errors. Every endpoint method goes through request, which opens the
 * connection, adds the app id and an optional bearer token, writes an optional JSON body and reads
 * either the success or the error stream. snapshotFrom and conflictFrom then turn a result's JSON
 * into CloudSnapshot or CloudConflict values. CloudController runs these calls on Dispatchers.IO
 * because each one blocks on network I/O.
 */
package studio.garnovik.alarm

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object CloudApi {
    const val BASE = "https://api.alarm-cloud.example"
    const val APP_ID = "YOUR_APP_ID"

    /**
     * Any exception thrown while connecting, writing or reading, including timeouts, is caught and
     * returned as a NETWORK result. A 2xx status gives ok=true with the parsed body. Any other
     * status uses the body's error object for code and message when one exists; otherwise it uses
     * HTTP_<status> (for example HTTP_503) and a generic message.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null
    ): CloudResult {
        // Declared outside the try so that finally can disconnect even when setup fails partway
        // through.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(Endpoints.url(BASE + path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connecting may take up to 12 s and each read up to 15 s; going past either limit
                // throws and ends in the NETWORK branch.
                connectTimeout = 12_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-App-Id", APP_ID)
                if (!token.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    // doOutput must be set before outputStream is opened. The body is written and
                    // closed before responseCode is read below.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }

            val code = connection.responseCode
            // Non-2xx bodies come on errorStream, which can be null, hence the safe call and
            // orEmpty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }.orEmpty()
            // An empty or non-JSON body gives null json rather than failing the call.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code in 200..299) {
                CloudResult(true, json = json)
            } else {
                val error = json?.optJSONObject("error")
                CloudResult(
                    false,
                    code = error?.optString("code") ?: "HTTP_$code",
                    message = error?.optString("message") ?: "网络错误（$code）",
                    json = json
                )
            }
        } catch (error: Throwable) {
            CloudResult(false, code = "NETWORK", message = error.message ?: "网络连接失败", json = null)
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result already
            // produced.
            runCatching { connection?.disconnect() }
        }
    }

    fun sendCode(phone: String) = request("POST", "/v1/auth/sms/send", JSONObject().put("phone", phone))

    fun login(phone: String, code: String) = request(
        "POST",
        "/v1/auth/sms/login",
        JSONObject().put("phone", phone).put("code", code)
    )

    /**
     * An empty JSON object is sent so the POST still carries a body and a JSON Content-Type.
     */
    fun logout(token: String) = request("POST", "/v1/auth/logout", JSONObject(), token)

    /**
     * previous=true requests the path with the previous=1 query; otherwise the plain data path is
     * used.
     */
    fun fetchData(token: String, previous: Boolean = false) =
        request("GET", if (previous) "/v1/data?previous=1" else "/v1/data", token = token)

    fun saveData(
        token: String,
        payloadJson: String,
        groups: Int,
        alarms: Int,
        baseRevision: Int?,
        force: Boolean
    ): CloudResult {
        val meta = JSONObject().put("groups", groups).put("alarms", alarms)
        // JSONObject(payloadJson) runs before request's try, so invalid payload JSON throws to the
        // caller instead of becoming a NETWORK result.
        val body = JSONObject()
            .put("payload", JSONObject(payloadJson))
            .put("meta", meta)
            .put("force", force)
        // base_revision is left out for null, 0 or negative values. A revision such as 7 is sent
        // as 7.
        if (baseRevision != null && baseRevision > 0) body.put("base_revision", baseRevision)
        return request("PUT", "/v1/data", body, token)
    }

    fun deleteAccount(token: String) = request("DELETE", "/v1/account", token = token)

    /**
     * Only a null input gives null. Missing summary or meta objects become empty ones, so absent
     * counts read as 0, a missing updated_at reads as an empty string, and payload is null when
     * absent.
     */
    fun snapshotFrom(json: JSONObject?): CloudSnapshot? {
        if (json == null) return null
        val summary = json.optJSONObject("summary") ?: JSONObject()
        val meta = summary.optJSONObject("meta") ?: JSONObject()
        return CloudSnapshot(
            json.optInt("revision"),
            json.optString("updated_at"),
            summary.optInt("bytes"),
            meta.optInt("groups"),
            meta.optInt("alarms"),
            json.optJSONObject("payload")?.toString()
        )
    }

    /**
     * Returns null unless the body contains error.conflict. A missing meta object gives zero
     * groups and alarms.
     */
    fun conflictFrom(result: CloudResult): CloudConflict? {
        val conflict = result.json?.optJSONObject("error")?.optJSONObject("conflict") ?: return null
        val meta = conflict.optJSONObject("meta") ?: JSONObject()
        return CloudConflict(
            revision = conflict.optInt("revision"),
            updatedAt = conflict.optString("updated_at"),
            bytes = conflict.optInt("bytes"),
            groups = meta.optInt("groups"),
            alarms = meta.optInt("alarms")
        )
    }
}
