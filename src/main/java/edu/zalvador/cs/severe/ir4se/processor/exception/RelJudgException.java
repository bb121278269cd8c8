/*
 * Checked exception whose only constructor takes the caller's message and passes it on.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class RelJudgException extends Exception {

    private static final long serialVersionUID = 2084955027151401106L;

    public RelJudgException(String message) {
        super(message);
    }

}
