/*
 * Checked exception that can be built with a message or with none; the no-argument form leaves
 * getMessage returning null.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class SearchException extends Exception {

    private static final long serialVersionUID = 7610615038574095949L;

    /**
     * Constructor for the SearchException class
     */
    public SearchException() {
    }

    public SearchException(String message) {
        super(message);
    }
}
