/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class EvaluationException extends Exception {

    private static final long serialVersionUID = 232223063235970780L;

    public EvaluationException(String message) {
        super(message);
    }

}
