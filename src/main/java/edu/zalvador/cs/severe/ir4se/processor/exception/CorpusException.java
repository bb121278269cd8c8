/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class CorpusException extends Exception {

    private static final long serialVersionUID = 3318816414925620411L;

    public CorpusException(String message) {
        super(message);
    }
}
