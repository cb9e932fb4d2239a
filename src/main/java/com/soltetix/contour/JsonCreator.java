/*
 * Builds one JSON document step by step from a stream of calls, each giving status, key-type and
 * value-type codes plus a key and a string value. The fields hold the open container at each
 * nesting level. Status 0 starts a fresh container, 1 adds to the open one, and other statuses
 * usually attach a finished inner container to its parent. Calls therefore arrive inner-first:
 * entries and items into the group, groups into arrays or the nested object, and those into the
 * root. createJSONData serialises rootObject, and clearJSONData resets only part of the state.
 */
package com.soltetix.contour;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;

public class JsonCreator {
    /**
     * Shared by all three builder methods. put stores these references, so anything added to an
     * open container after it is attached still appears in its parent, until status 0 swaps in a
     * new object.
     */
    JSONObject rootObject = new JSONObject();
    JSONObject nestedObject = new JSONObject();
    JSONObject groupObject = new JSONObject();
    JSONObject entryObject = new JSONObject();
    JSONObject itemObject = new JSONObject();

    JSONArray rootArray = new JSONArray();
    JSONArray currentArray = new JSONArray();
    JSONArray listArray = new JSONArray();
    JSONArray itemsArray = new JSONArray();

    /**
     * Branches on valueType: 4 fills entryObject, 3 fills groupObject, 2 fills nestedObject or,
     * with keyType 4, attaches groupObject to it, and 1 attaches nestedObject to rootObject.
     * Example: (0,1,4,"a","x") then (2,1,4,"e",null) leaves groupObject as {"e":{"a":"x"}}.
     */
    public void addData(int status, int keyType, int valueType, String key, String value) {
        try {
            JSONObject currentObject;

            // A plain pair at the root. Status 2 is kept out here, falls through to the valueType
            // 1 branch, and is ignored there.
            if (keyType == 1 && valueType == 1 && status != 2) {
                if (status == 0)
                    rootObject =  new JSONObject();

                currentObject = rootObject;

            } else if (valueType == 4) {

                if (status == 0) {
                    currentObject = new JSONObject();
                    entryObject = currentObject;
                }else if (status == 1) {
                    currentObject = entryObject;
                }else {
                    // Closing attaches entryObject under key and returns before the common put, so
                    // value is unused.
                    groupObject.put(key, entryObject);
                    return;
                }
            }
            else if (valueType == 3) {
                if (status == 0) {
                    currentObject = new JSONObject();
                    groupObject = currentObject;
                }else {
                    currentObject = groupObject;
                }
            } else if (valueType == 2) {

                if (keyType == 4) {
                    if (status == 0)
                        nestedObject = new JSONObject();
                    // Status 0 first starts an empty nestedObject; any status then stores
                    // groupObject under key in it.
                    nestedObject.put(key, groupObject);
                    return;
                }
                // With valueType 2, any keyType other than 2 or 4 writes nothing.
                if (keyType != 2) {
                    return;
                }
                if (status == 0) {
                    currentObject = new JSONObject();
                    nestedObject = currentObject;

                } else {
                    currentObject = nestedObject;
                }
            } else if (valueType == 1) {
                // Status 0 creates a new rootObject holding only key → nestedObject, dropping
                // pairs written at the root before. Status 1 adds the pair to the existing root,
                // and status -1 writes key/value into nestedObject.
                if (status == 0) {
                    rootObject = new JSONObject();
                    rootObject.put(key, nestedObject);
                    return;
                } else if(status == 1){
                    rootObject.put(key, nestedObject);
                    return;
                }
                else if(status == -1){
                    if (nestedObject == null)
                        nestedObject = new JSONObject();
                    currentObject = nestedObject;
                }
                else
                    return;

            } else {
                AppLogger.info(getClass().getSimpleName(), "Not Supported for this JSON data creation: " + valueType);
                return;
            }
            // The shared write for every branch that picked currentObject; the value is stored as
            // a string.
            currentObject.put(key, value);
        } catch (JSONException e) {
            // Failures are logged and not rethrown, and containers keep whatever was written
            // before the failing put.
            AppLogger.info(getClass().getSimpleName(), "unnable to create JSON data");
            if (AppLogger.logsEnabled)
                e.printStackTrace();
        }
    }

    /**
     * Builds an array of arrays. Example: (0,_,2,_,"a"), (1,_,2,_,"b"), (2,_,2,_,_) make rootArray
     * [["a","b"]]. Then (0,_,1,"k",_) makes rootObject {"k":[["a","b"]]}.
     */
    public void addDataToArrayOnly(int status, int keyType, int valueType, String key, String value) {
        try {
            if (valueType == 2) {
                if (status == 0) {
                    currentArray = new JSONArray();
                    currentArray.put(value);
                } else if (status == 1) {
                    currentArray.put(value);
                } else {
                    if (rootArray.length() == 0)
                        rootArray = new JSONArray();

                    rootArray.put(currentArray);
                }
            } else if (valueType == 1) {
                if (status == 0) {
                    // rootArray is reset after being wrapped, so the next batch starts empty while
                    // the old array stays inside rootObject. Other statuses with valueType 1 do
                    // nothing.
                    rootObject =  new JSONObject();
                    rootObject.put(key, rootArray);
                    rootArray = new JSONArray();
                }
            } else
                AppLogger.debug("JsonCreator.addDataToArrayOnly()", " Not supported for this JSON data creation : " + valueType);
        } catch (JSONException e) {
            if (AppLogger.logsEnabled)
                e.printStackTrace();
            }
        }

    /**
     * Both public entry points just forward to the methods that hold the logic.
     */
    public void addDataToDictionary(int status, int keyType, int valueType, String key, String value) {
        addData(status, keyType, valueType, key, value);
    }

    public void addDataToDictionaryArray(int status, int keyType, int valueType, int fromJSONValueType, String key, String value) {
        addDataToDicArray(status, keyType, valueType, fromJSONValueType, key, value);
    }

    /**
     * Branches on fromJSONValueType: 5 builds items into itemsArray, 4 builds entries and value
     * lists, and 3 builds groups into currentArray. 2 builds nested objects into rootArray, and 1
     * wraps rootArray in rootObject. In each case keyType 1 carries pairs and keyType 2 opens or
     * attaches arrays.
     */
    public void addDataToDicArray(int status,int keyType, int valueType,int fromJSONValueType, String key, String value) {
        JSONObject currentObject;
        JSONArray targetArray;
        try {
            if (fromJSONValueType == 2){
                if (keyType == 1) {
                    if (status == 0) {
                        this.nestedObject = new JSONObject();
                        nestedObject.put(key,value);
                        return;
                    } else if (status == 1) {
                        nestedObject.put(key, value);
                        return;
                    }else {
                        // Closing a type-2 object stores the current currentArray under key, then
                        // falls through to append nestedObject to rootArray.
                        nestedObject.put(key, this.currentArray);
                        targetArray = this.rootArray;
                        currentObject = nestedObject;
                    }
                } else {
                    // Only keyType 2 with status 0 does anything here: it starts a new rootArray.
                    if (keyType == 2 && status == 0) {
                        this.rootArray = new JSONArray();
                    }
                    return;
                }
            } else if (fromJSONValueType == 3) {
                if (keyType == 1) {
                    if (status == 0) {
                        this.groupObject = new JSONObject();
                        groupObject.put(key, value);
                        return;
                    } else if (status == 1) {
                        groupObject.put(key, value);
                        return;
                    }else {
                        // Closing a group appends groupObject to currentArray at the shared put
                        // below.
                        targetArray = this.currentArray;
                        currentObject = groupObject;
                    }
                } else {
                    if (keyType == 2 && status == 0) {
                        this.currentArray = new JSONArray();
                    }
                    return;
                }
            } else if (fromJSONValueType == 4) {
                if (keyType == 1) {
                    // Status 0 and 1 both reach the put after this block; other statuses attach
                    // entryObject to groupObject instead.
                    if (status == 0) {
                        entryObject = new JSONObject();
                    } else if (status != 1) {
                        groupObject.put(key, entryObject);
                        return;
                    }
                    entryObject.put(key, value);
                    return;
                } else if (keyType == 2) {
                    if (status == 0) {
                        listArray = new JSONArray();
                        listArray.put(value);
                        return;
                    } else if (status == 1) {
                        listArray.put(value);
                        return;
                    }
                    else {
                        // Closing stores the collected list of plain values under key in the open
                        // entryObject.
                        entryObject.put(key, listArray);
                        return;
                    }
                } else
                    return;
            } else if (fromJSONValueType == 5){
                if (keyType == 1) {
                    if (status == 0) {
                        itemObject = new JSONObject();
                        itemObject.put(key, value);
                        return;
                    } else if (status == 1) {
                        itemObject.put(key, value);
                        return;
                    }
                    else {
                        targetArray = itemsArray;
                        currentObject = itemObject;
                    }
                } else if (keyType == 2) {
                    // Status 0 starts itemsArray; any other status attaches it under key to
                    // groupObject.
                    if (status == 0) {
                        itemsArray = new JSONArray();
                    }
                    else {
                        groupObject.put(key, itemsArray);
                    }
                    return;
                } else
                    return;
            } else if (fromJSONValueType == 1) {
                // Unlike addDataToArrayOnly, rootArray is not reset here, so rootObject and the
                // field share one array afterwards.
                if (status == 0) {
                    rootObject = new JSONObject();
                    rootObject.put(key, rootArray);
                }
                return;
            } else {
                AppLogger.debug("JsonCreator.addDataToDicArray()", " Not supported for this JSON data creation : " + fromJSONValueType);
                return;
            }
            // Reached only by the three closing branches that set both targetArray and
            // currentObject.
            targetArray.put(currentObject);
        } catch (JSONException e) {
            if (AppLogger.logsEnabled)
                e.printStackTrace();
            }
        }

    /**
     * Only the root, nested object and root array are reset; group, entry, item and the other
     * arrays keep their content. Always returns the empty string.
     */
    public String clearJSONData() {
        rootObject = new JSONObject();
        nestedObject = new JSONObject();
        rootArray = new JSONArray();
        return "";
    }

    public String createJSONData() {
        // Wraps the serialised root in single quotes, e.g. {"k":"v"} becomes '{"k":"v"}'; quotes
        // inside the JSON are not escaped.
        return  "'" + rootObject.toString() + "'";
    }
}
