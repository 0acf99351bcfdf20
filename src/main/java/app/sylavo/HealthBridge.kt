/*
 * Reads each day's step total, average heart rate and sleep minutes from Health Connect and hands
 * them to a callback as a JSON string. Callers check availability with available, ask for the read
 * permissions with requestPermissions, and then call read. read does its work on an IO coroutine
 * and reports through HealthCb.done, with either a JSON payload or an error code, never both.
 */
package app.sylavo

import android.app.Activity
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object HealthBridge {

    /**
     * These are the read permissions for steps, sleep sessions and heart rate; read stops with an
     * error unless every one of them has been granted.
     */
    val PERMS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
    )

    @JvmStatic
    fun available(c: Context): Boolean =
        HealthConnectClient.getSdkStatus(c) == HealthConnectClient.SDK_AVAILABLE

    @JvmStatic
    fun requestPermissions(a: Activity) {
        val contract = PermissionController.createRequestPermissionResultContract()
        // The user's answer comes back to the activity's onActivityResult under request code 7071.
        a.startActivityForResult(contract.createIntent(a, PERMS), 7071)
    }

    @JvmStatic
    fun read(c: Context, days: Int, cb: HealthCb) {
        // This returns on the caller's thread before any coroutine starts.
        if (!available(c)) { cb.done(null, "health_connect_unavailable"); return }
        val client = HealthConnectClient.getOrCreate(c)
        // The scope is new and tied to no lifecycle, so cb.done runs on an IO thread; a caller
        // that updates UI must switch threads itself.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val granted = client.permissionController.getGrantedPermissions()
                if (!granted.containsAll(PERMS)) {
                    cb.done(null, "health_permission_missing")
                    return@launch
                }
                val zone = ZoneId.systemDefault()
                val out = JSONArray()
                // With days = 3 the loop runs d = 2, 1, 0, so the array goes from oldest to today;
                // days <= 0 gives an empty array.
                for (d in days - 1 downTo 0) {
                    val date = LocalDate.now().minusDays(d.toLong())
                    // Each day's window runs from local midnight to the next midnight in the
                    // system zone.
                    val s = date.atStartOfDay(zone).toInstant()
                    val e = date.plusDays(1).atStartOfDay(zone).toInstant()
                    val agg = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(
                                StepsRecord.COUNT_TOTAL,
                                HeartRateRecord.BPM_AVG,
                            ),
                            timeRangeFilter = TimeRangeFilter.between(s, e)
                        )
                    )
                    // sleep: day window shifted back 6h (previous day 18:00 -> this day 18:00)
                    val resp = client.readRecords(
                        ReadRecordsRequest(
                            SleepSessionRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(
                                s.minusSeconds(6 * 3600), e.minusSeconds(6 * 3600)
                            )
                        )
                    )
                    var sleepMin = 0L
                    // Every returned session is counted in full, so overlapping sessions add up.
                    for (rec in resp.records) {
                        sleepMin += Duration.between(rec.startTime, rec.endTime).toMinutes()
                    }
                    // A missing aggregate is written as 0, so a day with no data looks the same as
                    // a real zero.
                    out.put(
                        JSONObject()
                            .put("date", date.toString())
                            .put("steps", agg[StepsRecord.COUNT_TOTAL] ?: 0L)
                            .put("hr_avg", agg[HeartRateRecord.BPM_AVG] ?: 0L)
                            .put("sleep_min", sleepMin)
                    )
                }
                cb.done(JSONObject().put("days", out).toString(), null)
            } catch (t: Throwable) {
                // Any exception, including one from the permission check, becomes its message, or
                // "health_error" when it has none.
                cb.done(null, t.message ?: "health_error")
            }
        }
    }
}
