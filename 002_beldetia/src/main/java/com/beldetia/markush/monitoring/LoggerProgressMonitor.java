/*
 * Sends progress events to a java.util.logging logger: start, phase starts and finish at a chosen
 * level (FINE by default), step advances not at all, and aborts at WARNING before rethrowing.
 */
package com.beldetia.markush.monitoring;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerProgressMonitor implements ProgressMonitor {

    private static final Logger logger = Logger.getLogger(LoggerProgressMonitor.class.getName());

    private final Level level;

    public LoggerProgressMonitor() {
        this(Level.FINE);
    }

    public LoggerProgressMonitor(final Level level) {
        this.level = level;
    }

    @Override
    public void start() {
        logger.log(level, "Process started.");
    }

    @Override
    public void startPhase(final String name, final int steps) {
        // Checking first avoids building the parameter array when the level is off; {0} and {1}
        // take the name and step count.
        if (logger.isLoggable(level)) {
            String format = "Phase started: {0} ({1} steps)";
            logger.log(level, format, new Object[]{name, steps});
        }
    }

    @Override
    public void nextStep() {
        /* Progress of sub-steps are not reported by this implementation. */
    }

    @Override
    public void finish() {
        logger.log(level, "Process finished.");
    }

    @Override
    public void abort(final Exception exception) {
        String failureMessage = "Process failed. " + exception.getMessage();
        logger.log(Level.WARNING, failureMessage, exception);
        // abort never returns normally: callers get a RuntimeException wrapping the given
        // exception.
        throw new RuntimeException(exception);
    }
}
