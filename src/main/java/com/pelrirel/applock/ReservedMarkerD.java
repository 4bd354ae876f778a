/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelrirel.applock;

public final class ReservedMarkerD {}
