// Stand-in for the native core's side of the health-partner link and the cloud transfers: it takes the
// answers that MainActivity hands on (partner request results, partner API responses, the upload
// monitoring status) and keeps the latest one per request, as the core matches them to its requests.
package middleware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PartnerLink {

    private static final Map<Integer, String> partnerResults = new ConcurrentHashMap<>();
    private static final Map<String, String> partnerResponses = new ConcurrentHashMap<>();
    private static volatile int appMonitoringStatus;

    /** Request id of the connect that the side menu's "Connected apps" asks for. */
    public static final int CONNECT_REQUEST_ID = 0;

    private PartnerLink() {
    }

    /** The core's connected-apps page: connects Samsung Health for the types its provider both reads and writes. */
    public static void connectHealthPartner(com.soltetix.contour.MainActivity activity) {
        activity.sendPartnerRequest(CONNECT_REQUEST_ID, 2, "SamsungHealth",
                "{\"READ\":[\"Glucose\",\"Carbohydrates\"],\"WRITE\":[\"Glucose\",\"Carbohydrates\"]}");
    }

    public static void onPartnerResult(int requestId, int requestType, String json) {
        partnerResults.put(requestId, json);
    }

    /** The latest result of a partner request, or null while none came. */
    public static String partnerResult(int requestId) {
        return partnerResults.get(requestId);
    }

    public static void onPartnerResponse(int operationId, int subOperationId, String json) {
        partnerResponses.put(operationId + "/" + subOperationId, json);
    }

    /** The latest partner API response of an operation, or null while none came. */
    public static String partnerResponse(int operationId, int subOperationId) {
        return partnerResponses.get(operationId + "/" + subOperationId);
    }

    /** Takes the status (2 uploaded, 3 failed); 1 tells the app it was taken. */
    public static int updateAppMonitoringStatus(int status) {
        appMonitoringStatus = status;
        return 1;
    }

    public static int appMonitoringStatus() {
        return appMonitoringStatus;
    }
}
