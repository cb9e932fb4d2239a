/*
 * Binds the iron property of nutrition records to the shared nutrition behaviour, keeping the
 * inherited gram unit and sum aggregation.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryIronDataType extends SHealthNutritionDataType{
    public SHealthDietaryIronDataType(Context mContext,HealthDataStore store){
        super(mContext,store);
    }

    @Override
    public String getPropertyName(){
        return "iron";
    }
}
