/*
 * Describes the Samsung Health sleep data type to the shared base class. Aggregates sum the
 * values, the unit string is "hrs", and reads ask for the common record fields, the session fields
 * and a final "comment" field.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public final class SHealthSleepDataType extends SHealthAbstractDataType {

   public SHealthSleepDataType(Context mContext, HealthDataStore store) {
      super(mContext, store);
   }

   @Override
   public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
      return HealthDataResolver.AggregateRequest.AggregateFunction.SUM;
   }

   @Override
   public String getOriginalUnit() {
      return "hrs";
   }

   @Override
   public String[] getProperties() {
      String[] commonProperties = this.commonHealthRecordProperties();
      String[] sessionProperties = this.sessionManagementRecordProperties();
      return ArraysKt.plus(ArraysKt.plus(commonProperties, sessionProperties), new String[]{"comment"});
   }

   @Override
   public String getPropertyName() {
      // This is the same "comment" field that getProperties appends last, so the named property is
      // always among the fields read.
      return "comment";
   }

   @Override
   public String getType() {
      return "com.samsung.health.sleep";
   }
}
