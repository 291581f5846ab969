package com.beldetia.markush.composer;

/**
 * A checked exception thrown when the composing cannot be successfully completed.
 */
public final class MarkushComposerException extends Exception {

    /**
     * Constructs a {@link MarkushComposerException} with the specified detail message.
     *
     * @param message  the detail message
     */
    public MarkushComposerException(String message) {
        super(message);
    }

    /**
     * Constructs a {@link MarkushComposerException} with the specified cause.
     *
     * @param cause  the cause
     */
    public MarkushComposerException(Throwable cause) {
        // Exception(Throwable) takes cause.toString() as the message, so wrapped runtime failures
        // keep their text.
        super(cause);
    }

}
