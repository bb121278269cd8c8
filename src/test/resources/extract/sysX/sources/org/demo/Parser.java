/*
 * Fixture source whose single method returns the input's length.
 */
package org.demo;

public class Parser {
    public int parseToken(String input) {
        return input.length();
    }
}
