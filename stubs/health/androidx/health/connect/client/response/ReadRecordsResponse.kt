// Stand-in for the Health Connect client (androidx.health.connect.client), which needs the phone's
// Health Connect service: only the members that HealthBridge and the tests call. It keeps the records
// put in through insertRecords in memory and computes from them.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/**
 * Has no pageToken, unlike the library.
 */
class ReadRecordsResponse<T : Record>(val records: List<T>)
