package com.beldetia.markush.monitoring;

/**
 * Receives the progress of a long-running process: its start, its phases and their steps, and its end.
 */
public interface ProgressMonitor {

    void start();

    void startPhase(String name, int steps);

    void nextStep();

    void finish();

    void abort(Exception exception);
}
