/*
 * Declares an empty final class with no fields or methods.
 */
package com.soltetix.partner.shealth.utils;

public final class ADCSHResultAccumulatorFactoryKt {
}
