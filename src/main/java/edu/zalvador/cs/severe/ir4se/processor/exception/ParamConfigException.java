/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class ParamConfigException extends Exception {
    private static final long serialVersionUID = -3123677656322251301L;

    public ParamConfigException(String message) {
        super(message);
    }
}
