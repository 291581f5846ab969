/*
 * Checked exception that carries only a message, with no cause.
 */
package com.beldetia.markush.editor.model;

public class UserActionException extends Exception {
    
    public UserActionException(String message) {
        super(message);
    }
}
