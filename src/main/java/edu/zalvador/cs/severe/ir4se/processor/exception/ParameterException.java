/*
 * A checked exception holding just a message, which its toString shows after the class name.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class ParameterException extends Exception {

    private static final long serialVersionUID = 6645236980131578025L;

    public ParameterException(String message) {
        super(message);
    }
}
