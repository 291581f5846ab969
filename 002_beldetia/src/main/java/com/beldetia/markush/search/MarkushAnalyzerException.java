/*
 * Unchecked exception that the analyzer uses to wrap search exceptions and to report a failed full
 * structure search.
 */
package com.beldetia.markush.search;

public class MarkushAnalyzerException extends RuntimeException {

    public MarkushAnalyzerException(Throwable throwable) {
        super(throwable);
    }


    public MarkushAnalyzerException(String message, Throwable throwable) {
        super(message, throwable);
    }


    public MarkushAnalyzerException(String message) {
        super(message);
    }
}
