/*
 * Each call takes a partner ID and request JSON and reports its string result through a Kotlin
 * Function1. Java callers must therefore return Unit.INSTANCE from the completion.
 */
package app.partner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A health partner: connects, reads and writes with the JSON the app sends, and answers through
 * the completion.
 */
public interface PartnerProvider {

    void connectWithPartner(String partnerID, String connRequestData, Function1<? super String, Unit> completion);

    void readWithPartner(String partnerID, String readRequestData, Function1<? super String, Unit> completion);

    void writeWithPartner(String partnerID, String writeRequestData, Function1<? super String, Unit> completion);
}
