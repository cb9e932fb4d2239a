/*
 * Declares an empty final holder class with no members or behavior.
 */
package com.soltetix.partner.shealth;

public final class ADCSamsungHealthDataProviderKt {
}
