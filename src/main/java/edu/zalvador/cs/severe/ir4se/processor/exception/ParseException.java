/*
 * Checked exception that can be built with a message or with none; the no-argument form leaves
 * getMessage returning null.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class ParseException extends Exception {

    private static final long serialVersionUID = 5529975141671104919L;

    /**
     * Constructor for the ParseException class
     */
    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }
}
