/*
 * Checked exception whose only constructor sets a fixed message about wrong program arguments.
 */
package edu.zalvador.cs.severe.ir4se.processor.exception;

public class ArgsException extends Exception {

    private static final long serialVersionUID = 7802428776866333833L;

    public ArgsException() {
        super("The arguments of the program are wrong");
    }

}
