/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class StackTraceException extends Exception {

    private static final long serialVersionUID = -1779905913813179357L;

    public StackTraceException(String message) {
        super(message);
    }

}
