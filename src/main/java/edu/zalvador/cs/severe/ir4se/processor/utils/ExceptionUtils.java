/*
 * Copies one exception's stack trace onto another, replacing the trace the target already had.
 */
package edu.zalvador.cs.severe.ir4se.processor.utils;

public class ExceptionUtils {

    public static void addStackTrace(Exception sourceExc, Exception targetExc) {
        targetExc.setStackTrace(sourceExc.getStackTrace());
    }
}
