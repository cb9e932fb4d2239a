/*
 * Gathers the records read for each data type into a map keyed by the data type string. It writes
 * that map as JSON to the file store, as prefix_index.json, each time 12000 records have been
 * added, and then advances the index. writeToFile writes whatever is left. initAccumulator deletes
 * the files for this prefix, and convertJsonToResultSummary parses such JSON back into the same
 * map shape.
 */
package com.soltetix.partner.shealth.utils;

import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.ReadRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.partner.HealthDataRegistry;
import app.partner.Logger;
import app.partner.PartnerRequestHandler;
import app.partner.PartnerRequestHandler.LoggerProvider;

public final class ADCSHResultAccumulator {
   public static final ADCSHResultAccumulator.Companion Companion = new ADCSHResultAccumulator.Companion();
   private static final int MAX_RECORDS_PER_FILE = 12000;
   private final String filePrefix;
   private final HashMap<String, ArrayList<ADCHealthData>> readResultSummary;
   /**
    * Counts records added since the last spill; between calls it stays in the range 0 to 11999.
    */
   private int healthRecordsCount;
   /**
    * Index for the next spill file; only accumulate advances it.
    */
   private int currentFileCountIndex;

   public ADCSHResultAccumulator(String filePrefix) {
      this.filePrefix = filePrefix;
      this.readResultSummary = new HashMap<>();
   }

   private final String convertResultSummaryToJson() {
      return (new Gson()).toJson(this.readResultSummary);
   }

   private final void writeSummaryDataToFile(int fileIndex) {
      String json = this.convertResultSummaryToJson();
      // The file name is the prefix, an underscore, the index and ".json", so prefix "sh" with
      // index 2 gives "sh_2.json".
      HealthDataRegistry.fileStore.writeFile(this.filePrefix + "" + '_' + "" + fileIndex + ".json", json);
   }

   public final void accumulate(ReadRequest requestData, ArrayList<ADCHealthData> outputList) {
      ArrayList<ADCHealthData> dataTypeList = this.readResultSummary.get(requestData.getDatatype());
      if (dataTypeList == null) {
         dataTypeList = new ArrayList<>();
      }

      Iterator<ADCHealthData> iterator = outputList.iterator();

      while(iterator.hasNext()) {
         ADCHealthData data = iterator.next();
         dataTypeList.add(data);
         ++this.healthRecordsCount;
         // Once the per-file record limit is reached, flush the summary to a new file and start over
         if (this.healthRecordsCount >= 12000) {
            // The count rises by one per record and is checked every time, so it is exactly 12000
            // here and this makes it 0.
            this.healthRecordsCount = this.healthRecordsCount % 12000;
            // The list goes back into the map before writing so that the current type's records
            // are in this file.
            this.readResultSummary.put(requestData.getDatatype(), dataTypeList);
            this.writeSummaryDataToFile(this.currentFileCountIndex++);
            this.readResultSummary.clear();
            // The same list keeps collecting after a spill and is put back into the emptied map
            // below. For example, 12005 records of one type give file 0 with 12000 records and
            // leave 5 in memory.
            dataTypeList.clear();
         }
      }

      this.readResultSummary.put(requestData.getDatatype(), dataTypeList);
   }

   public final HashMap<String, ArrayList<ADCHealthData>> convertJsonToResultSummary(String jsonStr) {
      try {
         Type typeOfHashMap = (new TypeToken<HashMap<String, ArrayList<ADCHealthData>>>() {
         }).getType();
         Gson gson = new Gson();
         // Returns the map on success and null on malformed JSON, so callers must check for null.
         return gson.fromJson(jsonStr, typeOfHashMap);
      } catch (JsonSyntaxException e) {
         LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
         Logger logger = loggerProvider.getRemoteLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "convertJsonToResultSummary(): Parsing the Json failed. Input Json = " + jsonStr);
         }

         logger = loggerProvider.getRemoteLogger();
         if (logger != null) {
            logger.error("SamsungHealthProvider", "convertJsonToResultSummary(): Json Parser Error: " + e.getMessage());
         }

         return null;
      }
   }

   public final void initAccumulator() {
      // Deletes this prefix's files only; the in-memory map and counters are left as they are.
      for (String name : HealthDataRegistry.fileStore.listRecordNames(this.filePrefix + '_')) {
         HealthDataRegistry.fileStore.deleteRecord(name);
      }
   }

   public final void writeToFile() {
      // Writes under the current index without advancing it, so a second call replaces the same
      // file.
      this.writeSummaryDataToFile(this.currentFileCountIndex);
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
