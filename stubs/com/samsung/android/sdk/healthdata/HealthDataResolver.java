// Stand-in for the Samsung Health Data SDK's HealthDataResolver: reads, aggregates, inserts and deletes
// the records that HealthDataStore keeps on this device, after checking the permissions it granted.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;

public class HealthDataResolver {

    private final HealthDataStore store;

    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    public static class Filter {
        private final Predicate<HealthData> test;

        private Filter(Predicate<HealthData> test) {
            this.test = test;
        }

        private static boolean same(Object stored, Object value) {
            if (stored instanceof Number && value instanceof Number)
                return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
            return stored != null && value != null && stored.toString().equals(value.toString());
        }

        public static Filter eq(String property, Object value) {
            return new Filter(d -> same(d.get(property), value));
        }

        public static <T> Filter in(String property, T[] values) {
            return new Filter(d -> Arrays.stream(values).anyMatch(v -> same(d.get(property), v)));
        }

        public static Filter not(Filter filter) {
            return new Filter(filter.test.negate());
        }
    }

    public static class ReadRequest {
        private String dataType;
        private Filter filter;
        private String[] properties;
        private long timeAfter = Long.MIN_VALUE;

        public static class Builder {
            private final ReadRequest request = new ReadRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                request.filter = filter;
                return this;
            }

            public Builder setProperties(String[] properties) {
                request.properties = properties;
                return this;
            }

            public Builder setTimeAfter(long time) {
                request.timeAfter = time;
                return this;
            }

            public ReadRequest build() {
                return request;
            }
        }
    }

    public static class ReadResult extends HealthResultHolder.BaseResult implements Iterable<HealthData> {
        private final List<HealthData> rows;

        ReadResult(List<HealthData> rows) {
            super(STATUS_SUCCESSFUL, rows.size());
            this.rows = rows;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return rows.iterator();
        }

        /** The rows are held in memory; there is nothing to release. */
        public void close() {
        }
    }

    public static class AggregateResult extends ReadResult {
        AggregateResult(List<HealthData> rows) {
            super(rows);
        }
    }

    public static class AggregateRequest {
        public enum AggregateFunction { SUM, AVG, MAX, MIN, COUNT }

        public enum TimeGroupUnit {
            HOURLY(3600000L, "yyyy-MM-dd HH");

            final long millis;
            final String pattern;

            TimeGroupUnit(long millis, String pattern) {
                this.millis = millis;
                this.pattern = pattern;
            }
        }

        private String dataType;
        private final List<Object[]> functions = new ArrayList<>();
        private final List<String[]> groups = new ArrayList<>();
        private TimeGroupUnit timeUnit;
        private int timeAmount;
        private String timeProperty, offsetProperty, timeAlias;
        private long start = Long.MIN_VALUE, end = Long.MAX_VALUE;

        public static class Builder {
            private final AggregateRequest request = new AggregateRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public Builder addFunction(AggregateFunction function, String property, String alias) {
                request.functions.add(new Object[] {function, property, alias});
                return this;
            }

            public Builder setTimeGroup(TimeGroupUnit unit, int amount, String timeProperty, String offsetProperty, String alias) {
                request.timeUnit = unit;
                request.timeAmount = amount;
                request.timeProperty = timeProperty;
                request.offsetProperty = offsetProperty;
                request.timeAlias = alias;
                return this;
            }

            public Builder setLocalTimeRange(String timeProperty, String offsetProperty, long startTime, long endTime) {
                request.timeProperty = timeProperty;
                request.offsetProperty = offsetProperty;
                request.start = startTime;
                request.end = endTime;
                return this;
            }

            public Builder addGroup(String property, String alias) {
                request.groups.add(new String[] {property, alias});
                return this;
            }

            public AggregateRequest build() {
                return request;
            }
        }
    }

    public static class InsertRequest {
        private String dataType;
        private final List<HealthData> data = new ArrayList<>();

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public static class Builder {
            private final InsertRequest request = new InsertRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return request;
            }
        }
    }

    public static class DeleteRequest {
        private String dataType;
        private Filter filter;

        public static class Builder {
            private final DeleteRequest request = new DeleteRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                request.filter = filter;
                return this;
            }

            public DeleteRequest build() {
                return request;
            }
        }
    }

    private List<HealthData> records(String dataType, PermissionType access) {
        store.checkConnected();
        HealthPermissionManager.check(store, dataType, access);
        return store.load(dataType);
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> rows = new ArrayList<>();
        for (HealthData data : records(request.dataType, PermissionType.READ)) {
            if (data.getLong("start_time") < request.timeAfter) continue;
            if (request.filter != null && !request.filter.test.test(data)) continue;
            HealthData row = new HealthData();
            for (String p : request.properties != null ? request.properties : data.values.keySet().toArray(new String[0]))
                if (data.get(p) != null) row.values.put(p, data.get(p));
            rows.add(row);
        }
        return new HealthResultHolder<>(new ReadResult(rows));
    }

    public HealthResultHolder<AggregateResult> aggregate(AggregateRequest request) {
        SimpleDateFormat binFormat = new SimpleDateFormat(request.timeUnit.pattern, Locale.US);
        binFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long binMillis = request.timeUnit.millis * request.timeAmount;
        Map<String, List<HealthData>> bins = new TreeMap<>();
        for (HealthData data : records(request.dataType, PermissionType.READ)) {
            long time = data.getLong(request.timeProperty);
            if (time < request.start || time >= request.end) continue;
            // Bins follow the local time the record was taken in: its time plus its offset.
            long local = time + data.getLong(request.offsetProperty);
            StringBuilder key = new StringBuilder(binFormat.format(Math.floorDiv(local, binMillis) * binMillis));
            for (String[] group : request.groups) key.append('\u0000').append(data.getString(group[0]));
            bins.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(data);
        }
        List<HealthData> rows = new ArrayList<>();
        for (Map.Entry<String, List<HealthData>> bin : bins.entrySet()) {
            String[] key = bin.getKey().split("\u0000", -1);
            HealthData row = new HealthData();
            row.values.put(request.timeAlias, key[0]);
            for (int i = 0; i < request.groups.size(); i++) row.values.put(request.groups.get(i)[1], key[i + 1]);
            for (Object[] function : request.functions) {
                double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
                int count = 0;
                for (HealthData data : bin.getValue()) {
                    if (data.get((String) function[1]) == null) continue;
                    double v = data.getDouble((String) function[1]);
                    sum += v;
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                    count++;
                }
                if (count == 0) continue;
                double[] results = {sum, sum / count, max, min, count};
                row.values.put((String) function[2], results[((AggregateRequest.AggregateFunction) function[0]).ordinal()]);
            }
            rows.add(row);
        }
        return new HealthResultHolder<>(new AggregateResult(rows));
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        List<HealthData> records = records(request.dataType, PermissionType.WRITE);
        long now = System.currentTimeMillis();
        for (HealthData data : request.data) {
            HealthData record = new HealthData();
            record.values.putAll(data.values);
            record.values.put("datauuid", UUID.randomUUID().toString());
            record.values.put("create_time", now);
            record.values.put("update_time", now);
            record.values.putIfAbsent("pkg_name", store.context.getPackageName());
            records.add(record);
        }
        store.save(request.dataType, records);
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, request.data.size()));
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
        List<HealthData> records = records(request.dataType, PermissionType.WRITE);
        int before = records.size();
        records.removeIf(d -> request.filter == null || request.filter.test.test(d));
        store.save(request.dataType, records);
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, before - records.size()));
    }
}
