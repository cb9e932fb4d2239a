/*
 * Weight subclass of the shared weight record type. It reports the SDK's kilogram unit name and
 * names "weight", which the parent already requests.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

public final class SHealthWeightDataType extends SHealthWeightAbstractDataType {

   public SHealthWeightDataType(Context mContext, HealthDataStore store) {
      super(mContext, store);
   }

   @Override
   public String getOriginalUnit() {
      String unitName = HealthDataUnit.KILOGRAM.getUnitName();
      return unitName;
   }

   @Override
   public String getPropertyName() {
      return "weight";
   }
}
