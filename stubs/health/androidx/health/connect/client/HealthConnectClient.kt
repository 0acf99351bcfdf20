// Stand-in for the Health Connect client (androidx.health.connect.client), which needs the phone's
// Health Connect service: only the members that HealthBridge and the tests call. It keeps the records
// put in through insertRecords in memory and computes from them.
package androidx.health.connect.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse

class HealthConnectClient private constructor(private val context: Context) {

    val permissionController = object : PermissionController {
        override fun getGrantedPermissions(): Set<String> = HealthPermission.ALL.filter {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()
    }

    /**
     * These calls are not suspend functions as in the library, and insertRecords returns nothing
     * rather than the new record ids.
     */
    fun insertRecords(records: List<Record>) { synchronized(store) { store.addAll(records) } }

    fun aggregate(request: AggregateRequest): AggregationResult {
        val all = synchronized(store) { store.toList() }
        val values = HashMap<AggregateMetric<*>, Any>()
        for (m in request.metrics) m.compute(all, request.timeRangeFilter)?.let { values[m] = it }
        return AggregationResult(values)
    }

    fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val f = request.timeRangeFilter
        val found = synchronized(store) { store.filter { request.recordType.isInstance(it) && f.contains(it.startTime) } }
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(found.sortedBy { it.startTime } as List<T>)
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_AVAILABLE = 3
        const val DEFAULT_PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
        private val store = ArrayList<Record>()

        /** Available when the Health Connect provider is installed on the device. */
        @JvmStatic
        fun getSdkStatus(context: Context): Int = try {
            // Only checks that the provider package is installed; the library also looks at the
            // Android and provider versions.
            context.packageManager.getPackageInfo(DEFAULT_PROVIDER_PACKAGE_NAME, 0); SDK_AVAILABLE
        } catch (e: PackageManager.NameNotFoundException) { SDK_UNAVAILABLE }

        /** Every client sees the same records, as with the one Health Connect service of a device. */
        @JvmStatic
        fun getOrCreate(context: Context) = HealthConnectClient(context.applicationContext)
    }
}
