/*
 * Reads Samsung Health sleep stage records and turns each one into an ADCHealthData entry. The
 * record's stage code becomes a sleep analysis category in the metadata. The value is the stage's
 * duration in seconds, which is converted into the unit the request asks for. Session requests
 * take the end time from the record. Other requests reuse the start time, so their duration is
 * zero.
 */
package com.soltetix.partner.shealth.datatype

import android.content.Context

import com.soltetix.partner.shealth.ADCHealthData
import com.soltetix.partner.shealth.ADCSHealthUnit
import com.soltetix.partner.shealth.Metadata
import com.soltetix.partner.shealth.ReadRequest
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore

import app.partner.DateTimeUtils

class SHealthSleepStageDataType(mContext: Context, store: HealthDataStore?) : SHealthAbstractDataType(mContext, store) {
    override fun getType(): String {
        return "com.samsung.health.sleep_stage"
    }

    override fun getPropertyName(): String {
        return "stage"
    }

    /**
     * Beyond the common and session fields, only sleep_id and stage are requested, and stage is
     * the field extractMetadata decodes.
     */
    override fun getProperties(): Array<String> {
        return commonHealthRecordProperties() + sessionManagementRecordProperties() +
                arrayOf("sleep_id", "stage")
    }

    override fun extractMetadata(datatype: String, data: HealthData): Metadata {
        val metaData = super.extractMetadata(datatype, data)
        // The stage integer is read under the name returned by getPropertyName. Codes 40001 to
        // 40004 map to awake, light, deep and rem, and any other code maps to "Unknown".
        return metaData.copy(sleepanalysiscategory = getSleepStageValueStr(data.getInt(getPropertyName())))
    }

    private fun getSleepStageValueStr(stage: Int): String {
        return when (stage) {
            40001 -> "stage_awake"
            40002 -> "stage_light"
            40003 -> "stage_deep"
            40004 -> "stage_rem"
            else -> "Unknown"
        }
    }

    override fun getOriginalUnit(): String {
        return "sec"
    }

    /**
     * COUNT makes an aggregate over this type count stage records rather than add up durations.
     */
    override fun getAggregateFunction(): HealthDataResolver.AggregateRequest.AggregateFunction {
        return HealthDataResolver.AggregateRequest.AggregateFunction.COUNT
    }

    override fun convertReadResultDataToADCHealthData(requestData: ReadRequest, data: HealthData): ADCHealthData {
        val metaData = extractMetadata(requestData.datatype, data)
        val start = data.getLong("start_time")
        var startStr = DateTimeUtils.format(start)
        // Without a session measurement, end stays equal to start, so both strings match and the
        // duration below is 0.0.
        var endStr = startStr
        var end = start
        if (SHealthDataTypeFactory.isSessionMeasurement(requestData.datatype)){
            end = data.getLong("end_time")
            endStr = DateTimeUtils.format(end)
        }
        val unit = getOriginalUnit()
        // Stage duration in seconds
        var value = (end - start) / 1000.0;
        // The conversion starts from "sec" and goes to requestData.unit, and the unit it returns,
        // not the requested string, is what gets reported.
        val valueAndUnit = ADCSHealthUnit.convertUnit(value, unit, requestData.unit)
        value = valueAndUnit.value
        // The record id comes from the metadata, and the source is fixed as "SamsungHealth".
        return ADCHealthData(startStr, endStr, value.toString(), valueAndUnit.unit,
                metaData.id, "SamsungHealth", "", "",
                metaData, null)
    }
}
