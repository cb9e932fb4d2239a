/*
 * Turns requested data type names into Samsung Health permission keys and checks or requests them
 * through the SDK's HealthPermissionManager. The READ and WRITE lists from ConnectionRequestData
 * become keys through SHealthDataTypeFactory, with "DateOfBirth" mapped to the user profile
 * record. requestPermission hands those keys to the SDK and reports the outcome to a completion
 * callback as a JSON status string. The check helpers return true only when no key comes back as
 * not granted, and any exception makes them return false.
 */
package com.soltetix.partner.shealth.utils;

import android.app.Activity;
import android.content.Context;

import com.soltetix.partner.shealth.ConnectionRequestData;
import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionResult;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.partner.Logger;
import app.partner.PartnerRequestHandler;
import app.partner.PartnerRequestHandler.LoggerProvider;

public final class SHealthPermissionManager {
   private final Context mContext;
   private final HealthDataStore mStore;

   public SHealthPermissionManager(Context mContext, HealthDataStore mStore) {
      this.mContext = mContext;
      this.mStore = mStore;
   }

   /**
    * Returns an empty set for null or empty input, or when the factory is unavailable; names the
    * factory cannot map are skipped without any log.
    */
   private final HashSet<PermissionKey> composeReadPermissionKeySet(List<String> read) {
      HashSet<PermissionKey> readPermissionKeySet = new HashSet<>();
      if (read != null) {
         if (!read.isEmpty()) {
            // The factory is looked up once per list, and only when there are names to map.
            SHealthDataTypeFactory factoryInstance = SHealthDataTypeFactory.Companion.getInstance(this.mContext, this.mStore);
            if (factoryInstance == null) {
               return readPermissionKeySet;
            }

            Iterator<String> iterator = read.iterator();

            while(iterator.hasNext()) {
               String healthPermissionString = iterator.next();
               // "DateOfBirth" is handled before the factory and becomes a READ key on the user
               // profile record.
               if ("DateOfBirth".equals(healthPermissionString)) {
                  readPermissionKeySet.add(new PermissionKey("com.samsung.health.user_profile", PermissionType.READ));
               } else {
                  // Each name becomes an SHealthDataType whose getType string, such as the sleep
                  // class's "com.samsung.health.sleep", is the data type of the permission key.
                  SHealthDataType sHealthDataType = factoryInstance.createSHealthDataType(healthPermissionString);
                  String type;
                  if (sHealthDataType != null) {
                     type = sHealthDataType.getType();
                  } else {
                     type = null;
                  }

                  if (type != null) {
                     readPermissionKeySet.add(new PermissionKey(type, PermissionType.READ));
                  }
               }
            }
         }
      }

      return readPermissionKeySet;
   }

   /**
    * Follows the same rules as the read composer but produces WRITE keys.
    */
   private final HashSet<PermissionKey> composeWritePermissionKeySet(List<String> write) {
      HashSet<PermissionKey> writePermissionKeySet = new HashSet<>();
      if (write != null) {
         if (!write.isEmpty()) {
            SHealthDataTypeFactory factoryInstance = SHealthDataTypeFactory.Companion.getInstance(this.mContext, this.mStore);
            if (factoryInstance == null) {
               return writePermissionKeySet;
            }

            Iterator<String> iterator = write.iterator();

            while(iterator.hasNext()) {
               String healthPermissionString = iterator.next();
               if ("DateOfBirth".equals(healthPermissionString)) {
                  writePermissionKeySet.add(new PermissionKey("com.samsung.health.user_profile", PermissionType.WRITE));
               } else {
                  SHealthDataType sHealthDataType = factoryInstance.createSHealthDataType(healthPermissionString);
                  String type;
                  if (sHealthDataType != null) {
                     type = sHealthDataType.getType();
                  } else {
                     type = null;
                  }

                  if (type != null) {
                     writePermissionKeySet.add(new PermissionKey(type, PermissionType.WRITE));
                  }
               }
            }
         }
      }

      return writePermissionKeySet;
   }

   private final boolean isPermissionAcquired(HealthDataStore healthDataStore, String permissionKey, PermissionType permissionType) {
      boolean acquired;
      try {
         HashSet<PermissionKey> pmsKeySet = new HashSet<>();
         // Wraps the single key in a set so the set-based overload does the check.
         pmsKeySet.add(new PermissionKey(permissionKey, permissionType));
         acquired = this.isPermissionAcquired(healthDataStore, pmsKeySet);
      } catch (Exception e) {
         // Any exception is logged to the local and remote loggers, when present, and reported as
         // not acquired.
         LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
         }

         logger = loggerProvider.getRemoteLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
            return false;
         }

         return false;
      }

      return acquired;
   }

   private final boolean isPermissionAcquired(HealthDataStore healthDataStore, Set<? extends PermissionKey> permissionKeySet) {
      boolean anyMissing;
      try {
         // The SDK returns a map from each key to a granted flag.
         Map<PermissionKey, Boolean> resultMap = (new HealthPermissionManager(healthDataStore)).isPermissionAcquired((Set<PermissionKey>)permissionKeySet);
         // Granted means no FALSE value is present: {READ weight: true, READ sleep: false} gives
         // false, and an empty result map gives true.
         anyMissing = resultMap.values().contains(Boolean.FALSE);
      } catch (Exception e) {
         LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
         }

         logger = loggerProvider.getRemoteLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
            return false;
         }

         return false;
      }

      return !anyMissing;
   }

   /**
    * Null request data gives an empty set.
    */
   public final Set<PermissionKey> generatePermissionKeySet(ConnectionRequestData requestData) {
      HashSet<PermissionKey> pmsKeySet = new HashSet<>();
      if (requestData != null) {
         // Read and write keys share one set, so a type asked for both ways gives one READ key and
         // one WRITE key.
         pmsKeySet.addAll(this.composeReadPermissionKeySet(requestData.getREAD()));
         pmsKeySet.addAll(this.composeWritePermissionKeySet(requestData.getWRITE()));
      }

      return pmsKeySet;
   }

   public final Context getMContext() {
      return this.mContext;
   }

   public final HealthDataStore getMStore() {
      return this.mStore;
   }

   /**
    * The argument is used as the Samsung Health type string as it is; it does not go through the
    * factory.
    */
   public final boolean isReadPermissionAcquired(HealthDataStore healthStore, String permissionKey) {
      return this.isPermissionAcquired(healthStore, permissionKey, PermissionType.READ);
   }

   public final boolean isWritePermissionAcquired(HealthDataStore healthStore, String permissionKey) {
      return this.isPermissionAcquired(healthStore, permissionKey, PermissionType.WRITE);
   }

   public final void requestPermission(ConnectionRequestData requestData, final Function1<? super String, Unit> completion) {
      final HealthPermissionManager permissionManager = new HealthPermissionManager(this.mStore);

      try {
         Set<PermissionKey> permissionKeySet = this.generatePermissionKeySet(requestData);
         // The context must be an Activity; any other Context throws ClassCastException, which the
         // catch below turns into the "Error while getting permission" reply.
         HealthResultHolder<PermissionResult> result = permissionManager.requestPermissions(permissionKeySet, (Activity)this.mContext);
         // On success, completion is called only from this listener, once the SDK delivers the
         // result.
         result.setResultListener(new HealthResultHolder.ResultListener<PermissionResult>() {
            @Override
            public void onResult(PermissionResult permissionResult) {
               Logger logger = PartnerRequestHandler.loggerProvider.getLogger();
               if (logger != null) {
                  logger.info("SamsungHealthProvider", "SHealthPermissionManager: Permission callback is received.");
               }

               Map<PermissionKey, Boolean> resultMap = permissionResult.getResultMap();
               // This fails only when the map is non-empty and no key is granted. {READ sleep:
               // false, READ weight: true} still reports PermissionAcquired, and so does an empty
               // map.
               if (!resultMap.isEmpty() && !resultMap.containsValue(Boolean.TRUE)) {
                  // The reply is JSON text with status and message fields, passed as a plain
                  // string.
                  completion.invoke("{\n    \"status\": \"failed\",\n    \"message\": \"No permission is provided\"\n}");
                  return;
               }

               completion.invoke("{\n    \"status\": \"PermissionAcquired\",\n    \"message\": \"All permissions are provided\"\n}");
            }
         });
      } catch (Exception e) {
         LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
         }

         logger = loggerProvider.getRemoteLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "Permission setting fails: " + e.getMessage());
         }

         // Errors while building keys or starting the request reach the caller as a failed status
         // through the same completion.
         completion.invoke("{\n    \"status\": \"failed\",\n    \"message\": \"Error while getting permission\"\n}");
      }

   }
}
