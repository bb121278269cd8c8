/*
 * Checked exception whose only state is the message passed to its constructor.
 */
package edu.elnotor.seers.ir4se.exception;

public class ArgumentValidationException extends Exception{
    public ArgumentValidationException(String message){
        super(message);
    }
}
