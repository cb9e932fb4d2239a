/*
 * Shared base for types backed by the Samsung Health weight record. It fixes averaging, the record
 * type string and the full list of body composition fields, and leaves the unit and the named
 * property to subclasses.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public abstract class SHealthWeightAbstractDataType extends SHealthAbstractDataType {

   public SHealthWeightAbstractDataType(Context mContext, HealthDataStore store) {
      super(mContext, store);
   }

   @Override
   public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
      // With averaging, readings of 70 kg and 72 kg in one bucket give 71.
      return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
   }

   @Override
   public String[] getProperties() {
      String[] commonProperties = this.commonHealthRecordProperties();
      String[] measurementProperties = this.discreteMeasurementProperties();
      // Every subclass reads all of these fields, whichever single one it names.
      return ArraysKt.plus(ArraysKt.plus(commonProperties, measurementProperties), new String[]{"comment", "weight", "height", "body_fat", "skeletal_muscle", "muscle_mass", "basal_metabolic_rate", "body_fat_mass", "fat_free", "skeletal_muscle_mass", "total_body_water"});
   }

   @Override
   public String getType() {
      return "com.samsung.health.weight";
   }
}
