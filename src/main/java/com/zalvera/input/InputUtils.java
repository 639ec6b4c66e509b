/*
 * Holds the version string of this package as one public constant.
 */
package com.zalvera.input;

public final class InputUtils {

    public final static String Version = "0.8.2";
}
