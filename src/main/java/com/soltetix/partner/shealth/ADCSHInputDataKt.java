/*
 * Converts partner health request and response objects to and from JSON with Gson. Each parser
 * catches JSON syntax errors and any other exception, logs the input text and the error message,
 * and returns a fallback instead of throwing: an object with null fields for write and connection
 * requests, and null for the read list. The two serializers have no error handling and pass Gson's
 * result straight back.
 */
package com.soltetix.partner.shealth;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import app.partner.Logger;
import app.partner.PartnerRequestHandler;

public final class ADCSHInputDataKt {
    public static final WriteRequestData convertJsonToWriteRequestData(String writeRequestData) {
        try {
            // Gson returns null for null or empty input, so the caller gets null here rather than
            // the null-field fallback, which is built only when parsing throws.
            return new Gson().fromJson(writeRequestData, WriteRequestData.class);
        } catch (JsonSyntaxException e) {
            // The logger is fetched again before each message, so when none is available that
            // message is skipped and the method still returns its fallback.
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Parsing the Json failed. Input Json = " + writeRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Json Parser Error: " + e.getMessage());
            }
            // All three fields are null, so callers must check the fields to tell a failed parse
            // from a valid request.
            return new WriteRequestData(null, null, null);
        } catch (Exception ex) {
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Parsing the Json failed. Input Json = " + writeRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Json Parser Error: " + ex.getMessage());
            }
            return new WriteRequestData(null, null, null);
        }
    }

    public static final String convertCustomDataToJsonStr(CustomData customData) {
        // Gson writes a null customData as the text "null".
        return new Gson().toJson(customData);
    }

    public static final ConnectionRequestData convertJsonToConnectionRequestData(String connRequestData) {
        try {
            // Same contract as the write parser: null or empty input returns null, and malformed
            // JSON returns a two-field object with both fields null.
            return new Gson().fromJson(connRequestData, ConnectionRequestData.class);
        } catch (JsonSyntaxException e) {
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Parsing the Json failed. Input Json = " + connRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Json Parser Error: " + e.getMessage());
            }
            return new ConnectionRequestData(null, null);
        } catch (Exception ex) {
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Parsing the Json failed. Input Json = " + connRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Json Parser Error: " + ex.getMessage());
            }
            return new ConnectionRequestData(null, null);
        }
    }

    public static final String convertResponseDataToJsonStr(ReadResponseData responseData) {
        return new Gson().toJson(responseData);
    }

    public static final List<ReadRequest> convertJsonToReadRequestDataList(String readRequestData) {
        try {
            // Null or empty input makes fromJson return null, so getRead throws a
            // NullPointerException that the general catch turns into a logged null result.
            return new Gson().fromJson(readRequestData, ReadRequestData.class).getRead();
        } catch (JsonSyntaxException e) {
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Parsing the Json failed. Input Json = " + readRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Json Parser Error: " + e.getMessage());
            }
            // Unlike the other parsers, failure gives null instead of an empty result, so callers
            // must null-check before iterating.
            return null;
        } catch (Exception ex) {
            Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Parsing the Json failed. Input Json = " + readRequestData);
            }
            logger = PartnerRequestHandler.LoggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Json Parser Error: " + ex.getMessage());
            }
            return null;
        }
    }
}
