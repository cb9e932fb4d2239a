/*
 * Gets one device location or one reverse-geocoded address and reports each as a JSON string to a
 * ResultListener. For a location, requestLocation first checks the device settings; if the check
 * passes, a LocationUpdatesThread starts with the stored interval, fastest interval and priority.
 * For an address, reverseGeocode starts a GeocodeThread. Both workers post messages to a
 * ResultHandler, which passes them to sendLocation, sendAddress or sendError, and these build the
 * reply with buildResponse. setRequestParams changes the stored settings, so it must run before
 * requestLocation to affect that request.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper {
    private long interval;
    private long fastestInterval;
    private int priority;

    /**
     * Runs on the looper of the thread that creates it, because the no-argument Handler
     * constructor binds there. It routes each worker message by its what code: 1 is a location, 2
     * an address, and 3 means location is unavailable, which becomes an error with status 5. Any
     * other code is dropped.
     */
    public final class ResultHandler extends Handler {
        private final ResultListener listener;

        public ResultHandler(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int what = msg.what;

            if (what == 1) {
                if (data != null) {
                    Location location = (Location) data.getParcelable("location");
                    String requestId = data.getString("ReqID");
                    LocationHelper.this.sendLocation(requestId, this.listener, location);
                }
            }
            else if (what == 2) {
                if (data != null) {
                    String requestId = data.getString("ReqID");
                    int status = data.getInt("status");
                    Address address = (Address) data.getParcelable("Address");
                    LocationHelper.this.sendAddress(status, requestId, this.listener, address);
                }
            }
            else if (what == 3) {
                if (data != null) {
                    String requestId = data.getString("ReqID");
                    LocationHelper.this.sendError(requestId, this.listener, 5);
                }
            }
        }
    }

    /**
     * The defaults are a 10 s interval, a 5 s fastest interval and 102, the code setRequestParams
     * uses for BALANCED_POWER_ACCURACY.
     */
    public LocationHelper() {
        this.interval = 10000L;
        this.fastestInterval = 5000L;
        this.priority = 102;
    }

    /**
     * Checks the device location settings and starts updates only if the check passes. The check
     * uses fixed values, while the updates use the stored fields.
     */
    private final void requestSingleLocation(Context context, String requestId, ResultListener listener) {
        LocationRequest request = new LocationRequest();
        request.setInterval(10000L);
        request.setFastestInterval(5000L);
        request.setPriority(102);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        // Task listeners run on the main thread by default, so the ResultHandler made in this
        // callback binds to the main looper.
        task.addOnSuccessListener(value -> {
            onLocationRequestSuccess(listener, this, requestId, context, value);
        });

        task.addOnFailureListener(exception -> {
            onLocationRequestFailure(listener, this, requestId, exception);
        });
    }

    // Успешный запрос настроек местоположения
    private static final void onLocationRequestSuccess(ResultListener listener,
                                                       LocationHelper self,
                                                       String requestId,
                                                       Context context,
                                                       LocationSettingsResponse response) {
        Handler handler;

        if (listener != null) {
            handler = self.new ResultHandler(listener);
            self.startLocationUpdates(requestId, context, handler, self.interval, self.fastestInterval, self.priority);
        }
    }

    // Обработчик ошибки запроса настроек местоположения
    private static final void onLocationRequestFailure(ResultListener listener,
                                                       LocationHelper self,
                                                       String requestId,
                                                       Exception exception) {
        if (listener != null) {
            // Any settings failure, resolvable or not, is reported as status 3, and no resolution
            // flow is offered here, unlike in checkLocationSettings.
            self.sendError(requestId, listener, 3);
        }
    }

    private final String buildAddressResponse(int status, String reqId, int reqType, Address address) {
        return this.buildResponse(status, reqId, reqType, null, address);
    }

    /**
     * Every reply has status and ReqID, and only status 1 adds ReqType and a payload; for example,
     * status 3 with ID "r1" gives {"status":3,"ReqID":"r1"}. A thrown exception is printed, and
     * the fields already put are still returned.
     */
    private final String buildResponse(int status, String reqId, int requestType, Location location, Address address) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("status", status);
            resp.put("ReqID", reqId);
            if (status == 1) {          // if success
                if (requestType == 1) {
                    resp.put("ReqType", 1);
                    // Location is read without a null check, so type 1 with status 1 needs a real
                    // location.
                    resp.put("Provider", location.getProvider());
                    resp.put("Latitude", location.getLatitude());
                    resp.put("Longitude", location.getLongitude());
                    resp.put("Accuracy", location.getAccuracy());
                }
                else if (requestType == 2) {
                    // A lookup that succeeded but found nothing gives status 1 with Address as an
                    // empty string, and with no ReqType or coordinates.
                    if (address != null) {
                        resp.put("ReqType", 2);
                        resp.put("Latitude", address.getLatitude());
                        resp.put("Longitude", address.getLongitude());

                        JSONObject obj = new JSONObject();
                        String addr1;
                        if (address.getAddressLine(0) != null) {
                            addr1 = address.getAddressLine(0);
                        }
                        else {
                            addr1 = "";
                        }
                        obj.put("Address1", addr1);

                        String addr2;
                        if (address.getAddressLine(1) != null) {
                            addr2 = address.getAddressLine(1);
                        }
                        else {
                            addr2 = "";
                        }
                        obj.put("Address2", addr2);

                        String city;
                        if (address.getLocality() != null) {
                            city = address.getLocality();
                        }
                        else {
                            city = "";
                        }
                        obj.put("City", city);

                        String state;
                        if (address.getAdminArea() != null) {
                            state = address.getAdminArea();
                        }
                        else {
                            state = "";
                        }
                        obj.put("State", state);

                        String countryCode;
                        if (address.getCountryCode() != null) {
                            countryCode = address.getCountryCode();
                        }
                        else {
                            countryCode = "";
                        }
                        obj.put("CountryCode", countryCode);

                        String postalCode;
                        if (address.getPostalCode() != null) {
                            postalCode = address.getPostalCode();
                        }
                        else {
                            postalCode = "";
                        }
                        obj.put("Zipcode", postalCode);

                        // The nested object is stored as a string, so the receiver must parse
                        // Address a second time.
                        resp.put("Address", obj.toString());
                    }
                    else {
                        resp.put("Address", "");
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String response = resp.toString();
        return response;
    }

    private final void startGeocode(String requestId, double latitude, double longitude, Context context, Handler handler) {
        new GeocodeThread(context, latitude, longitude, handler, requestId).start();
    }

    private final void startLocationUpdates(String requestId, Context context, Handler handler, long interval, long fastestInterval, int priority) {
        // The thread only registers the request, and the callbacks arrive on the handler's looper.
        new LocationUpdatesThread(context, interval, fastestInterval, priority, handler, requestId).start();
    }

    /*
     * Sending results to the application
     */
    private final void sendAddress(int status, String reqId, ResultListener listener, Address address) {
        if (listener != null) {
            // Status is passed through, so a failed lookup reaches onResult rather than onError,
            // with only status and ReqID.
            String message = this.buildAddressResponse(status, reqId, 2, address);
            listener.onResult(message);
        }
    }

    private final void sendError(String reqId, ResultListener listener, int status) {
        if (listener != null) {
            // Callers pass 3 or 5, never 1, so the type argument has no effect and the reply holds
            // only status and ReqID.
            String message = this.buildResponse(status, reqId, 1, null, null);
            listener.onError(message);
        }
    }

    private final void sendLocation(String reqId, ResultListener listener, Location location) {
        if (listener != null) {
            // Status is fixed at 1, since a type 1 message carries a location from the fused
            // provider.
            String message = this.buildResponse(1, reqId, 1, location, null);
            listener.onResult(message);
        }
    }

    public final void reverseGeocode(Context context, String reqId, double latitude, double longitude, ResultListener listener) {
        // Binds to the calling thread's looper, so the caller must be on a thread that has one,
        // such as the main thread.
        Handler handler = new ResultHandler(listener);
        this.startGeocode(reqId, latitude, longitude, context, handler);
    }

    /*
     * Request single location
     */
    public final void requestLocation(Context context, String reqId, ResultListener listener) {
        // A null argument makes the call a no-op, and nothing is sent to the listener.
        if (context != null && reqId != null && listener != null) {
            this.requestSingleLocation(context, reqId, listener);
        }
    }

    /*
     * Set location request parameters
     */
    public final void setRequestParams(long interval, long fastestInterval, Priority priority) {
        int mappedPriority;

        // The intervals are stored before the priority is mapped, so they take effect even if the
        // switch returns early.
        this.interval = interval;
        this.fastestInterval = fastestInterval;

        // Maps the enum to fused-provider codes; for example, LOW_POWER stores 104.
        switch (priority) {
            case HIGH_ACCURACY:
                mappedPriority = 100;
                break;
            case BALANCED_POWER_ACCURACY:
                mappedPriority = 102;
                break;
            case LOW_POWER:
                mappedPriority = 104;
                break;
            default:
                return;
        }
        this.priority = mappedPriority;
    }

    /**
     * A resolvable failure starts the system resolution flow on the activity, and its outcome
     * returns to that activity under requestCode. A successful check and an unresolvable failure
     * do nothing.
     */
    public final void checkLocationSettings(Activity activity, int requestCode) {
        LocationRequest request = new LocationRequest();
        request.setInterval(10000L);
        request.setFastestInterval(5000L);
        request.setPriority(102);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(value -> {
            onSettingsChecked(value);
        });

        task.addOnFailureListener(exception -> {
            handleSettingsFailure(activity, requestCode, exception);
        });
    }

    // Успешное получение информации об актуальном состоянии настроек
    private static final void onSettingsChecked(LocationSettingsResponse response) {
    }

    // Ошибка получения информации об актуальном состоянии настроек
    private static final void handleSettingsFailure(Activity activity, int requestCode, Exception exception) {
        if (exception instanceof ResolvableApiException) {
            try {
                ((ResolvableApiException) exception).startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignored.
            }
        }
    }
}
