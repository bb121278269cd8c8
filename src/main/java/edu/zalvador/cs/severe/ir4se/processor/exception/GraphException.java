/*
 * Checked exception built either with the caller's message or with a default message saying the
 * graph file is empty.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class GraphException extends Exception {

    private static final long serialVersionUID = -9179683645910526700L;

    public GraphException(String message) {
        super(message);
    }

    public GraphException() {
        super("The graph file is empty");
    }

}
