/*
 * Describes water intake to the base class. Aggregates sum the values and the unit is the SDK's
 * milliliter name. Reads ask for the common and measurement fields plus amount, unit_amount and
 * comment, and "amount" is the named property.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.collections.ArraysKt;

public final class SHealthWaterInTakeDataType extends SHealthAbstractDataType {

   public SHealthWaterInTakeDataType(Context mContext, HealthDataStore store) {
      super(mContext, store);
   }

   @Override
   public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
      // With SUM, three entries of 250 ml in one bucket report 750 ml.
      return HealthDataResolver.AggregateRequest.AggregateFunction.SUM;
   }

   @Override
   public String getOriginalUnit() {
      String unitName = HealthDataUnit.MILLILITER.getUnitName();
      return unitName;
   }

   @Override
   public String[] getProperties() {
      String[] commonProperties = this.commonHealthRecordProperties();
      String[] measurementProperties = this.discreteMeasurementProperties();
      // "amount" is the field that getPropertyName names; unit_amount and comment are read
      // alongside it.
      return ArraysKt.plus(ArraysKt.plus(commonProperties, measurementProperties), new String[]{"amount", "unit_amount", "comment"});
   }

   @Override
   public String getPropertyName() {
      return "amount";
   }

   @Override
   public String getType() {
      return "com.samsung.health.water_intake";
   }
}
