// Stand-in for the Health Connect client (androidx.health.connect.client), which needs the phone's
// Health Connect service: only the members that HealthBridge and the tests call. It keeps the records
// put in through insertRecords in memory and computes from them.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import java.time.Instant

/**
 * Record itself holds startTime here; in the library, Record has only metadata, and the times
 * belong to IntervalRecord and InstantRecord.
 */
interface Record { val startTime: Instant }

class StepsRecord(override val startTime: Instant, val endTime: Instant, val count: Long) : Record {
    companion object {
        /** Steps of the records that start in the range, summed. */
        @JvmField
        val COUNT_TOTAL = AggregateMetric { records, range ->
            records.filterIsInstance<StepsRecord>().filter { range.contains(it.startTime) }
                .takeIf { it.isNotEmpty() }?.sumOf { it.count }
        }
    }
}

class HeartRateRecord(override val startTime: Instant, val endTime: Instant, val samples: List<Sample>) : Record {
    class Sample(val time: Instant, val beatsPerMinute: Long)

    companion object {
        /** Average of the samples taken in the range. */
        @JvmField
        val BPM_AVG = AggregateMetric { records, range ->
            val bpm = records.filterIsInstance<HeartRateRecord>().flatMap { it.samples }
                .filter { range.contains(it.time) }.map { it.beatsPerMinute }
            if (bpm.isEmpty()) null else bpm.sum() / bpm.size
        }
    }
}

class SleepSessionRecord(override val startTime: Instant, val endTime: Instant) : Record
