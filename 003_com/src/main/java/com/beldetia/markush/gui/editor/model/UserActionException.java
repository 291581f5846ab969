/*
 * A checked exception that carries only a message.
 */
package com.beldetia.markush.gui.editor.model;

public class UserActionException extends Exception {

    public UserActionException(String message) {
        super(message);
    }
}
