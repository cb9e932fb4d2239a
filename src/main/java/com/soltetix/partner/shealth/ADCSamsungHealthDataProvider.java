/*
 * Connects the app's partner-request interface to the Samsung Health data store, taking connect,
 * disconnect, read and write requests as strings and answering each through a completion callback.
 * connectWithPartner parses and saves the request and its completion handler in fields, then opens
 * the store. The store's connection listener reads those fields later, when it reports connected,
 * failed or disconnected, so the handler lives past the call. Read and write need a store left by
 * an earlier connect. They hand each part to reader, writer and accumulator helpers and count the
 * callbacks, so their completion fires when the count reaches the number of parts sent.
 */
package com.soltetix.partner.shealth;

import android.app.Activity;
import android.content.Context;

import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.soltetix.partner.shealth.utils.ADCSHResultAccumulator;
import com.soltetix.partner.shealth.utils.ADCSHResultAccumulatorFactory;
import com.soltetix.partner.shealth.utils.SHealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import app.partner.Logger;
import app.partner.PartnerNotifier;
import app.partner.PartnerProvider;
import app.partner.PartnerRequestHandler;

public final class ADCSamsungHealthDataProvider implements PartnerProvider {
   public static final String TAG = "SamsungHealthProvider";

   public static final ADCSamsungHealthDataProvider.Companion Companion = new ADCSamsungHealthDataProvider.Companion((DefaultConstructorMarker) null);
   public static final String PARTNER_NAME = "SamsungHealth";
   public static final String FILENAME_PREFIX = "SamsungHealth";
   private final Context mContext;
   /**
    * Null until connectWithPartner sets it, and reset to null by disconnectWithPartner and
    * onDisconnected; read and write check it before doing anything.
    */
   private HealthDataStore mStore;
   /**
    * Replaced on every connectWithPartner call. The listener reads it only when the connection
    * outcome arrives, so it must hold the latest request by then.
    */
   private ConnectionRequestData mConnectionRequestData = new ConnectionRequestData(null, null);
   // Does nothing until a connection request supplies the real handler.
   private Function1<? super String, Unit> mConnectionCompletionHandler = new Function1<String, Unit>() {
      @Override
      public Unit invoke(String data) {
         Intrinsics.checkNotNullParameter(data, "data");
         return Unit.INSTANCE;
      }
   };
   /**
    * Every outcome reports through the completion handler saved by the latest connect call, so a
    * listener event always answers the most recent caller.
    */
   private final HealthDataStore.ConnectionListener mHealthDataConnectionListener = new HealthDataStore.ConnectionListener() {
      @Override
      public void onConnected() {
         PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.log("SamsungHealthProvider", "healthDataConnectionListener:onConnected");
         }
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "healthDataConnectionListener:onConnected");
         }
         // When read or write types were requested, the permission manager gets the completion
         // handler and answers it; otherwise this branch reports Connected itself.
         if (isConnectionRequestedWithPermissionData()) {
            Logger permissionLogger = loggerProvider.getDebugLogger();
            if (permissionLogger != null) {
               permissionLogger.log("SamsungHealthProvider", "healthDataConnectionListener:onConnected(): ConnectionRequestData = " + String.valueOf(mConnectionRequestData));
            }
            SHealthPermissionManager permMgr = new SHealthPermissionManager(mContext, mStore);
            permMgr.requestPermission(mConnectionRequestData, mConnectionCompletionHandler);
         } else {
            displayToast("Connected! ");
            mConnectionCompletionHandler.invoke("{\n    \"status\": \"Connected\",\n    \"message\": \"Partner Connection Completed without Permission Requested\"\n}");
         }
      }

      @Override
      public void onConnectionFailed(HealthConnectionErrorResult error) {
         // A null error becomes -1, which falls through to the default "Connection Error" reason.
         int errCode;
         if (error != null) {
            errCode = error.getErrorCode();
         } else {
            errCode = -1;
         }
         String reason;
         // The reason becomes part of the message. For example, code 2 yields "Partner Connection
         // Failed: Samsung Health is not installed".
         switch (errCode) {
            case 1:
               reason = "Connection Failed";
               break;
            case 2:
               reason = "Samsung Health is not installed";
               break;
            case 3:
               reason = "SDK version is outdated";
               break;
            case 4:
               reason = "Older version Samsung Health is installed";
               break;
            case 5:
               reason = "Connection Timeout Error";
               break;
            case 6:
               reason = "Samsung Health is disabled";
               break;
            case 7:
               reason = "User Cancels the Password input";
               break;
            case 8:
               reason = "Fails to check the signature of the health data framework";
               break;
            case 9:
               reason = "Samsung Health policy agreement requied by user";
               break;
            default:
               reason = "Connection Error";
         }

         // trimIndent drops the first and last blank lines and the shared leading spaces, leaving
         // a JSON object with status NotConnected, the same shape the exception path in
         // connectWithPartner sends.
         String outMsgStr = StringsKt.trimIndent("\n                {\n                    \"status\": \"NotConnected\",\n                    \"message\": \"Partner Connection Failed: " + reason + "\"\n                }\n            ");
         PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.log("SamsungHealthProvider", "healthDataConnectionListener:onConnectionFailed: " + outMsgStr);
         }
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "healthDataConnectionListener:onConnectionFailed: " + outMsgStr);
         }
         // The caller hears of the failure before any resolution is tried, so the completion does
         // not wait for the user's response to the resolution screen.
         mConnectionCompletionHandler.invoke(outMsgStr);
         // Resolution is attempted only when permissions were requested; the cast needs the
         // provider to have been built with an Activity as its context.
         if (isConnectionRequestedWithPermissionData() && error != null && error.hasResolution()) {
            error.resolve((Activity)mContext);
         }

      }

      @Override
      public void onDisconnected() {
         // Clearing the store makes later read and write calls answer with their not-connected
         // result.
         mStore = null;
         PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
         Logger logger = loggerProvider.getLogger();
         if (logger != null) {
            logger.log("SamsungHealthProvider", "healthDataConnectionListener:onDisconnected");
         }
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "healthDataConnectionListener:onDisconnected");
         }
         mConnectionCompletionHandler.invoke("{\n    \"status\": \"DisConnected\",\n    \"message\": \"Partner Disconnected\"\n}");
      }
   };

   public ADCSamsungHealthDataProvider(Context mContext) {
      Intrinsics.checkNotNullParameter(mContext, "mContext");
      this.mContext = mContext;
   }

   // Intentionally shows nothing.
   final void displayToast(String message) {
   }

   /**
    * True when either the read or the write collection is non-empty; null and empty collections
    * both count as nothing requested.
    */
   private final boolean isConnectionRequestedWithPermissionData() {
      ConnectionRequestData requestData = mConnectionRequestData;

      if (requestData != null) {
         Collection rData = requestData.getREAD();
         Collection wData = mConnectionRequestData.getWRITE();
         if (rData != null && !rData.isEmpty()) {
            return true;
         }

         if (wData != null && !wData.isEmpty()) {
            return true;
         }
      }

      return false;
   }

   public final Context getMContext() {
      return this.mContext;
   }

   @Override
   public void connectWithPartner(String partnerID, String connRequestData, Function1<? super String, Unit> completion) {
      Intrinsics.checkNotNullParameter(partnerID, "partnerID");
      Intrinsics.checkNotNullParameter(connRequestData, "connRequestData");
      Intrinsics.checkNotNullParameter(completion, "completion");
      Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
      if (logger != null) {
         logger.debug("SamsungHealthProvider", "Inside connectWithPartner(): connRequestData=" + connRequestData);
      }
      // The request and handler are stored before the store is created, because listener callbacks
      // triggered by connectService read both fields.
      this.mConnectionRequestData = ADCSHInputDataKt.convertJsonToConnectionRequestData(connRequestData);
      this.mConnectionCompletionHandler = completion;
      try {
         // Each call builds a new store and replaces any earlier reference held in mStore.
         mStore = new HealthDataStore(mContext, mHealthDataConnectionListener);
         mStore.connectService();
      } catch (Exception e) {
         PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
         Logger errorLogger = loggerProvider.getLogger();
         if (errorLogger != null) {
            errorLogger.log("SamsungHealthProvider", "connectWithPartner: Exception: " + e.getMessage());
         }
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "connectWithPartner: Exception: " + e.getMessage());
         }
         completion.invoke("{\n    \"status\": \"NotConnected\",\n    \"message\": \"Partner Connection Failed: Connection Error\"\n}");
      }
   }

   /**
    * Answers with plain strings, not JSON. With no store it still reports "Disconnect Success".
    */
   public void disconnectWithPartner(String partnerID, String connRequestData, Function1<? super String, Unit> completion) {
      Intrinsics.checkNotNullParameter(partnerID, "partnerID");
      Intrinsics.checkNotNullParameter(connRequestData, "connRequestData");
      Intrinsics.checkNotNullParameter(completion, "completion");
      Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
      if (logger != null) {
         logger.debug("SamsungHealthProvider", "Inside disconnectWithPartner(): connRequestData=" + connRequestData);
      }

      try {
         if (this.mStore != null) {
            this.mStore.disconnectService();
         }

         // Cleared on the success path even when the store was already null; if disconnectService
         // throws, mStore keeps its old value.
         this.mStore = null;
         completion.invoke("Disconnect Success");
      } catch (Exception e) {
         PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
         Logger errorLogger = loggerProvider.getLogger();
         if (errorLogger != null) {
            errorLogger.log("SamsungHealthProvider", "disconnectWithPartner: Exception: " + e.getMessage());
         }
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "disconnectWithPartner: Exception: " + e.getMessage());
         }
         completion.invoke("Disconnect Failed");
      }

   }

   @Override
   public void readWithPartner(String partnerID, String readRequestData, final Function1<? super String, Unit> completion) {
      Intrinsics.checkNotNullParameter(partnerID, "partnerID");
      Intrinsics.checkNotNullParameter(readRequestData, "readRequestData");
      Intrinsics.checkNotNullParameter(completion, "completion");
      PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
      Logger logger = loggerProvider.getLogger();
      if (logger != null) {
         logger.debug("SamsungHealthProvider", "Inside readWithPartner(): readRequestData=" + readRequestData);
      }
      // Without a connected store the answer is the same plain error string used for an empty or
      // unparsable request list.
      if (this.mStore == null) {
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "readWithPartner(): Samsung Health Store is not connected");
         }
         completion.invoke("readRequestData error!");
      } else {
         List<ReadRequest> readReqDataList = ADCSHInputDataKt.convertJsonToReadRequestDataList(readRequestData);
         if (readReqDataList != null && !readReqDataList.isEmpty()) {
            // Ref.IntRef holders let the anonymous classes below change counters declared in this
            // method.
            final int totalIndex = readReqDataList.size();
            final Ref.IntRef currentCompletedIndex = new Ref.IntRef();
            final Ref.IntRef totalResultCount = new Ref.IntRef();
            // Runs once per request's result: it stores the records in that request's filename
            // accumulator and counts them. When the count of finished requests equals totalIndex,
            // it writes the files and sends one JSON response. For example, three requests
            // returning 4, 0 and 2 records complete after the third callback with a total of 6 and
            // status true.
            final Function2<ReadRequest, ArrayList<ADCHealthData>, Unit> resultAccumulator = new Function2<ReadRequest, ArrayList<ADCHealthData>, Unit>() {
               @Override
               public Unit invoke(ReadRequest requestData, ArrayList<ADCHealthData> outputList) {
                  Intrinsics.checkNotNullParameter(requestData, "requestData");
                  Intrinsics.checkNotNullParameter(outputList, "outputList");
                  // An event is sent only for requests that returned at least one record.
                  if(outputList.size() > 0) {
                     PartnerNotifier notifier = PartnerRequestHandler.LoggerProvider.getNotifier();
                     if(notifier != null) {
                        notifier.notifyEvent("SamsungHealth", "Read", requestData.getDatatype());
                     }
                  }

                  ADCSHResultAccumulatorFactory accFactory = ADCSHResultAccumulatorFactory.INSTANCE;
                  // The accumulator is looked up by the request's filename; when none comes back,
                  // the records are still counted but not stored.
                  ADCSHResultAccumulator accumulator = accFactory.getAccumulator(requestData.getFilename());
                  if (accumulator != null) {
                     accumulator.accumulate(requestData, outputList);
                  }

                  int current = currentCompletedIndex.element;
                  ++current;
                  currentCompletedIndex.element = current;
                  totalResultCount.element = totalResultCount.element + outputList.size();
                  if(currentCompletedIndex.element == totalIndex) {
                     displayToast("Read With Partner completed! Total Records Read = " + totalResultCount.element);
                     // Files are written only once, after every request has reported, so results
                     // from all requests reach the file together.
                     accFactory.writeToFile();
                     // Status is true only if any records were read across all requests; a total
                     // of 0 gives false.
                     int statusCode = totalResultCount.element > 0?1:0;
                     ReadResponseData responseData = new ReadResponseData(new ResponseData(statusCode != 0, 0, 0, "Read completed"));
                     String responseJson = ADCSHInputDataKt.convertResponseDataToJsonStr(responseData);
                     completion.invoke(responseJson);
                  }

                  return Unit.INSTANCE;
               }
            };
            // Every read is started without waiting for the others; the method returns once all
            // are started, and completion arrives later from the callbacks.
            Iterator<ReadRequest> iterator = readReqDataList.iterator();

            while(true) {
               if (!iterator.hasNext()) {
                  return;
               }

               final ReadRequest request = iterator.next();
               // Each callback keeps its own request, so the accumulator can tell which request
               // and filename the records belong to.
               Function1<ArrayList<ADCHealthData>, Unit> callback = new Function1<ArrayList<ADCHealthData>, Unit>() {
                  @Override
                  public Unit invoke(ArrayList<ADCHealthData> outputList) {
                     Intrinsics.checkNotNullParameter(outputList, "outputList");
                     resultAccumulator.invoke(request, outputList);
                     return Unit.INSTANCE;
                  }
               };
               // Profile data types go to the profile reader and all others to the general reader;
               // each request gets a fresh reader on the same store.
               if(SHealthDataTypeFactory.Companion.isProfileDataType(request.getDatatype())) {
                  SHealthProfileDataReader reader = new SHealthProfileDataReader(mContext, this.mStore);
                  reader.processReadRequest(request, callback);
               } else {
                  SHealthDataReader reader = new SHealthDataReader(mContext, mStore);
                  reader.processReadRequest(request, callback);
               }
            }
         } else {
            Logger debugLogger = loggerProvider.getDebugLogger();
            if (debugLogger != null) {
               debugLogger.debug("SamsungHealthProvider", "ReadRequestData is empty");
            }
            completion.invoke("readRequestData error!");
         }
      }
   }

   @Override
   public void writeWithPartner(String partnerID, String writeRequestData, final Function1<? super String, Unit> completion) {
      Intrinsics.checkNotNullParameter(partnerID, "partnerID");
      Intrinsics.checkNotNullParameter(writeRequestData, "writeRequestData");
      Intrinsics.checkNotNullParameter(completion, "completion");
      PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.LoggerProvider;
      Logger logger = loggerProvider.getLogger();
      if (logger != null) {
         logger.debug("SamsungHealthProvider", "Inside writeWithPartner(): writeRequestData=" + writeRequestData);
      }
      if (this.mStore == null) {
         Logger debugLogger = loggerProvider.getDebugLogger();
         if (debugLogger != null) {
            debugLogger.log("SamsungHealthProvider", "writeWithPartner(): Samsung Health Store is not connected");
         }
         // The not-connected answer here is a JSON object, unlike the plain string that
         // readWithPartner sends.
         completion.invoke("{\n    \"status\": false,\n    \"errorcode\": 0,\n    \"statuscode\": 0,\n    \"errormessage\": \"Samsung Health Store is not connected\"\n}");
      } else {
         WriteRequestData requestData = ADCSHInputDataKt.convertJsonToWriteRequestData(writeRequestData);
         final Ref.IntRef completedCount = new Ref.IntRef();
         // Collects one entry per part, keyed by "Glucose", "Carbohydrates" or "Deletes", holding
         // that part's result string.
         final JSONObject summary = new JSONObject();
         final Function2<String, String, Unit> resultAccumulator = new Function2<String, String, Unit>() {
            @Override
            public Unit invoke(String type, String resultStr) {
               Intrinsics.checkNotNullParameter(type, "type");
               Intrinsics.checkNotNullParameter(resultStr, "resultStr");
               try {
                  summary.put(type, resultStr);
               } catch (JSONException e) {
                  // sneakyThrow rethrows the JSONException unwrapped; the throw keyword keeps the
                  // compiler satisfied.
                  throw sneakyThrow(e);
               }
               int current = completedCount.element;
               ++current;
               completedCount.element = current;
               // 3 matches the three operations started below, so completion fires after the third
               // result in any order, with a summary such as {"Glucose": ..., "Carbohydrates":
               // ..., "Deletes": ...}.
               if(completedCount.element == 3) {
                  displayToast("Write With Partner completed! ");
                  String summaryStr = summary.toString();
                  Intrinsics.checkNotNullExpressionValue(summaryStr, "writeResultSummary.toString()");
                  completion.invoke(summaryStr);
               }

               return Unit.INSTANCE;
            }
         };
         // One writer is shared by the glucose, carbohydrate and delete operations.
         SHealthDataWriter writer = new SHealthDataWriter(mContext, this.mStore);
         Function1<String, Unit> callback = new Function1<String, Unit>() {
            @Override
            public Unit invoke(String result) {
               Intrinsics.checkNotNullParameter(result, "result");
               resultAccumulator.invoke("Glucose", result);
               return Unit.INSTANCE;
            }
         };
         writer.writeDataListWithPartner("Glucose", requestData.getGlucose(), callback);
         callback = new Function1<String, Unit>() {
            @Override
            public Unit invoke(String result) {
               Intrinsics.checkNotNullParameter(result, "result");
               resultAccumulator.invoke("Carbohydrates", result);
               return Unit.INSTANCE;
            }
         };
         writer.writeDataListWithPartner("Carbohydrates", requestData.getCarbohydrates(), callback);
         callback = new Function1<String, Unit>() {
            @Override
            public Unit invoke(String result) {
               Intrinsics.checkNotNullParameter(result, "result");
               resultAccumulator.invoke("Deletes", result);
               return Unit.INSTANCE;
            }
         };
         // Deletes are the third counted part; its result is stored under "Deletes" in the
         // summary.
         writer.deleteDataListWithPartner(requestData.getDeletes(), callback);
      }
   }

   // Rethrows a checked exception unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked after erasure, so the original exception leaves as-is; the
      // RuntimeException return type only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }

   /**
    * Has no members besides its constructors; its only instance is the static Companion field.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
