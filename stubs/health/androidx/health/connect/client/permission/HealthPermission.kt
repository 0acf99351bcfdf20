// Stand-in for the Health Connect client (androidx.health.connect.client), which needs the phone's
// Health Connect service: only the members that HealthBridge and the tests call. It keeps the records
// put in through insertRecords in memory and computes from them.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /**
         * Only these three types map; any other type throws here, while the library covers every
         * record type.
         */
        private val READ = mapOf(
            StepsRecord::class to "android.permission.health.READ_STEPS",
            SleepSessionRecord::class to "android.permission.health.READ_SLEEP",
            HeartRateRecord::class to "android.permission.health.READ_HEART_RATE",
        )
        internal val ALL = READ.values

        @JvmStatic
        fun getReadPermission(recordType: KClass<out Record>): String =
            READ[recordType] ?: throw IllegalArgumentException("Unsupported record type $recordType")
    }
}
