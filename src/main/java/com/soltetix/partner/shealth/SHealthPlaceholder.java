/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.soltetix.partner.shealth;

public final class SHealthPlaceholder {}
