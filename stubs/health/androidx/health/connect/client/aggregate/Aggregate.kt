// Stand-in for the Health Connect client (androidx.health.connect.client), which needs the phone's
// Health Connect service: only the members that HealthBridge and the tests call. It keeps the records
// put in through insertRecords in memory and computes from them.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter

/**
 * Computed in memory here; the library has the service aggregate.
 */
class AggregateMetric<T : Any> internal constructor(internal val compute: (List<Record>, TimeRangeFilter) -> T?)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
