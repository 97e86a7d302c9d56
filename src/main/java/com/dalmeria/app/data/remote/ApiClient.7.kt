package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.ManagedProjectInfo
import com.dalmeria.app.data.model.PairedDevice
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Suspending calls that list paired devices and send a project control command
// to a device, each run on the IO dispatcher.
class ApiClient {

    /**
     * Returns a failure Result instead of throwing; a non-2xx status discards the body and reports
     * a fixed message.
     */
    suspend fun getPairedDevices(token: String): Result<List<PairedDevice>> = withContext(Dispatchers.IO) {
        try {
            val connection = openConnection("/api/account/devices", "GET", token)
            val code = connection.responseCode
            val responseStr = readStream(connection)

            if (code in 200..299) {
                val root = JSONObject(responseStr)
                // A body without a "devices" array gives an empty list, not a failure.
                val devicesArr = root.optJSONArray("devices") ?: JSONArray()
                val list = mutableListOf<PairedDevice>()

                for (i in 0 until devicesArr.length()) {
                    // getJSONObject throws if an entry is not an object, failing the whole call
                    // rather than skipping that device.
                    val obj = devicesArr.getJSONObject(i)
                    val projArr = obj.optJSONArray("managedProjects") ?: JSONArray()
                    val projects = mutableListOf<ManagedProjectInfo>()
                    for (k in 0 until projArr.length()) {
                        val p = projArr.getJSONObject(k)
                        // port and path are null when absent or JSON null; a present non-numeric
                        // port still yields 0 from optInt.
                        projects.add(
                            ManagedProjectInfo(
                                id = p.optString("id", ""),
                                title = p.optString("title", ""),
                                slug = p.optString("slug", ""),
                                status = p.optString("status", "RUNNING"),
                                port = if (p.has("port") && !p.isNull("port")) p.optInt("port") else null,
                                path = if (p.has("path") && !p.isNull("path")) p.optString("path") else null
                            )
                        )
                    }

                    list.add(
                        PairedDevice(
                            id = obj.optString("id", ""),
                            name = obj.optString("name", "Windows PC"),
                            platform = obj.optString("platform", "WINDOWS"),
                            hostname = if (obj.isNull("hostname")) null else obj.optString("hostname"),
                            ipAddress = if (obj.isNull("ipAddress")) null else obj.optString("ipAddress"),
                            cpuModel = if (obj.isNull("cpuModel")) null else obj.optString("cpuModel"),
                            cpuCores = if (obj.has("cpuCores") && !obj.isNull("cpuCores")) obj.optInt("cpuCores") else null,
                            memoryTotalMb = if (obj.has("memoryTotalMb") && !obj.isNull("memoryTotalMb")) obj.optInt("memoryTotalMb") else null,
                            memoryFreeMb = if (obj.has("memoryFreeMb") && !obj.isNull("memoryFreeMb")) obj.optInt("memoryFreeMb") else null,
                            diskTotalGb = if (obj.has("diskTotalGb") && !obj.isNull("diskTotalGb")) obj.optDouble("diskTotalGb") else null,
                            diskFreeGb = if (obj.has("diskFreeGb") && !obj.isNull("diskFreeGb")) obj.optDouble("diskFreeGb") else null,
                            status = obj.optString("status", "OFFLINE"),
                            lastSeenAt = obj.optString("lastSeenAt", ""),
                            remoteManagementEnabled = obj.optBoolean("remoteManagementEnabled", false),
                            managedProjects = projects
                        )
                    )
                }
                Result.success(list)
            } else {
                Result.failure(Exception("Unable to load devices."))
            }
        } catch (e: IOException) {
            // The IOException branch comes first, so network failures get a friendly message; any
            // other exception, such as malformed JSON in a 2xx body, is passed through unchanged.
            Result.failure(Exception("Network unavailable. Devices list could not load."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun controlDeviceProject(
        token: String,
        deviceId: String,
        projectId: String,
        action: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val connection = openConnection("/api/account/devices/control", "POST", token)
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("projectId", projectId)
                put("action", action)
            }

            // The body is written and the writer closed before responseCode is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = connection.responseCode
            // The body is read on both success and failure so the error text can be parsed below.
            val responseStr = readStream(connection)

            if (code in 200..299) {
                Result.success(true)
            } else {
                // Falls back to a generic message when the body is not JSON or has no error text.
                val errMsg = try { JSONObject(responseStr).optString("error").ifEmpty { null } } catch (e: Exception) { null } ?: "Remote command rejected."
                Result.failure(Exception(errMsg))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable to send remote command."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
