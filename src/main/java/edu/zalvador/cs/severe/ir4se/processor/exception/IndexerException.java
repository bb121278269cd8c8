/*
 * A checked exception built from a message alone, which getMessage later returns.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class IndexerException extends Exception {

    private static final long serialVersionUID = -2187034126950123744L;

    public IndexerException(String message) {
        super(message);
    }
}
