/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class WritingException extends Exception {

    private static final long serialVersionUID = -4091939309336234445L;

    public WritingException(String message) {
        super(message);
    }

}
