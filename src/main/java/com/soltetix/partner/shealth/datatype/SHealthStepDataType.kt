/*
 * Describes Samsung Health step count records for the generic data type pipeline. It names the
 * record type, the count field as the value and the fields to request. It sums counts when
 * aggregating and adds distance in meters to the metadata.
 */
package com.soltetix.partner.shealth.datatype

import android.content.Context

import com.soltetix.partner.shealth.Metadata
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUnit

class SHealthStepDataType(mContext: Context, store: HealthDataStore?) : SHealthAbstractDataType(mContext, store) {

    override fun getType(): String {
        return "com.samsung.health.step_count"
    }

    override fun getPropertyName(): String {
        return "count"
    }

    override fun getProperties(): Array<String> {
        // Beyond the common and session fields, the request also fetches distance, calorie, speed
        // and position, and count is the property named by getPropertyName.
        return commonHealthRecordProperties() + sessionManagementRecordProperties() + arrayOf("sample_position_type",
                "distance",
                "calorie",
                "count",
                "speed",
                "sample_position_type")
    }

    override fun getOriginalUnit(): String {
        return "cnt"
    }

    override fun getAggregateFunction(): HealthDataResolver.AggregateRequest.AggregateFunction {
        // SUM adds per-record step counts, so records of 1200 and 800 steps aggregate to 2000.
        return HealthDataResolver.AggregateRequest.AggregateFunction.SUM
    }

    override fun extractMetadata(datatype: String, data: HealthData): Metadata {
        val metaData = super.extractMetadata(datatype, data)
        val distance = data.getDouble("distance")
        // The unit label comes from the SDK's METER unit name, and the Double distance is stored
        // as text through toString.
        val unit = HealthDataUnit.METER.getUnitName()
        return metaData.copy(distance = distance.toString(), distanceunit = unit)
    }

    /**
     * Codes 230002 to 230004 map to wrist, ankle and arm, and any other position code maps to the
     * unknown label.
     */
    private fun getSampleDevicePositionType(type: Int): String {
        return when (type) {
            230002 -> "SAMPLE_POSITION_TYPE_WRIST"
            230003 -> "SAMPLE_POSITION_TYPE_ANKLE"
            230004 -> "SAMPLE_POSITION_TYPE_ARM"
            else -> "SAMPLE_POSITION_TYPE_UNKNOWN"
        }
    }
}
