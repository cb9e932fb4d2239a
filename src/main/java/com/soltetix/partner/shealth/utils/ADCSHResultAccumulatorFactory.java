/*
 * Keeps one accumulator per non-blank file prefix in a static map and creates it on first request.
 * It passes writeToFile and file deletion on to every stored accumulator, or to the one chosen by
 * prefix.
 */
package com.soltetix.partner.shealth.utils;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.text.StringsKt;

public final class ADCSHResultAccumulatorFactory {
   public static final ADCSHResultAccumulatorFactory INSTANCE = new ADCSHResultAccumulatorFactory();
   /**
    * Static, so the accumulators and their in-memory records last for the process and are shared
    * by every caller.
    */
   private static final HashMap<String, ADCSHResultAccumulator> accumulatorInstances = new HashMap<>();

   private ADCSHResultAccumulatorFactory() {
   }

   private final ADCSHResultAccumulator createResultAccumulator(String key) {
      ADCSHResultAccumulator accumulator = new ADCSHResultAccumulator(key);
      accumulatorInstances.put(key, accumulator);

      return accumulator;
   }

   /**
    * Each accumulator deletes its own prefix's files, so the loop clears them all.
    */
   public final void deleteAccumulatedData() {
      Iterator<ADCSHResultAccumulator> iterator = accumulatorInstances.values().iterator();

      while(iterator.hasNext()) {
         ADCSHResultAccumulator accumulator = iterator.next();
         if (accumulator != null) {
            accumulator.initAccumulator();
         }
      }

   }

   public final void deleteAccumulatedData(String filePrefix) {
      // Goes through getAccumulator, so deleting for a prefix not seen before first creates and
      // stores a new accumulator, then deletes its files.
      ADCSHResultAccumulator accumulator = this.getAccumulator(filePrefix);
      if (accumulator != null) {
         accumulator.initAccumulator();
      }

   }

   public final ADCSHResultAccumulator getAccumulator(String key) {
      ADCSHResultAccumulator accumulator;
      // Null or blank keys such as "  " return null and create nothing.
      if (key != null) {
         if (!StringsKt.isBlank(key)) {
            if (accumulatorInstances.containsKey(key)) {
               accumulator = accumulatorInstances.get(key);
            } else {
               accumulator = this.createResultAccumulator(key);
            }

            return accumulator;
         }
      }

      accumulator = null;
      return accumulator;
   }

   public final void writeToFile() {
      Iterator<ADCSHResultAccumulator> iterator = accumulatorInstances.values().iterator();

      while(iterator.hasNext()) {
         ADCSHResultAccumulator accumulator = iterator.next();
         if (accumulator != null) {
            // Each accumulator writes its remaining records under its own current file index.
            accumulator.writeToFile();
         }
      }

   }
}
