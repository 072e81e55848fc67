/*
 * Declares an empty final class with no members or behaviour.
 */
package com.welnorex.wificop;

public final class ConstantsHolder {
}
