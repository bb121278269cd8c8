/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class QueryException extends Exception {

    private static final long serialVersionUID = -6506736524264828589L;

    public QueryException(String message) {
        super(message);
    }

}
