/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class AuthorshipException extends Exception {

    private static final long serialVersionUID = 5452425174072268063L;

    public AuthorshipException(String message) {
        super(message);
    }

}
