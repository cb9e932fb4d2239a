/*
 * Holds one request's id and type so that, when the partner module calls complete, both go with
 * the returned JSON string to MainActivity's static completion handler.
 */
package app.pairing;

import app.partner.PartnerResultCallback;

import com.soltetix.contour.MainActivity;

public class PartnerCompletionCallback implements PartnerResultCallback {
    private int requestId;
    private int requestType;

    public PartnerCompletionCallback(int requestId, int requestType){
        this.requestId = requestId;
        this.requestType = requestType;
    }

    @Override
    public void complete(String jsonDataToBeReturned) {
        MainActivity.callCompletionHandlerForPartnerConnectionRequest(requestId,requestType,jsonDataToBeReturned);
    }
}
