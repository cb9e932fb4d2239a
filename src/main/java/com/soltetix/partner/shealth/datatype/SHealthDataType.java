/*
 * Contract the factory returns for each supported name. Type, property, aggregate function, source
 * unit and field lists describe what to query, and the conversion methods turn query results into
 * ADCHealthData items.
 */
package com.soltetix.partner.shealth.datatype;

import kotlin.Unit;

import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.Metadata;
import com.soltetix.partner.shealth.ReadRequest;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import kotlin.jvm.functions.Function1;

public interface SHealthDataType {

    ADCHealthData convertAggregateReadResultToADCHealthData(ReadRequest requestData, HealthData resultData);

    ADCHealthData convertReadResultDataToADCHealthData(ReadRequest requestData, HealthData resultData);

    Metadata extractMetadata(String typeName, HealthData resultData);

    void  insertHealthData(ADCHealthData writeRequest, Function1<? super HealthResultHolder.BaseResult, Unit> complete);

    String[] getProperties();

    /**
     * Field names used to group aggregate queries; the base class groups by device uuid.
     */
    String[] getAggregateGroupByFields();

    String getType();

    HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction();

    String getPropertyName();

    String getOriginalUnit();
}
