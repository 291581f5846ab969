package com.beldetia.markush.monitoring;

/**
 * Base of processes that report their progress to a {@link ProgressMonitor}.
 */
public abstract class ProgressMonitorSupport {

    protected ProgressMonitor progressMonitor = new LoggerProgressMonitor();

    protected abstract void process();

    public void run() {
        progressMonitor.start();
        try {
            process();
        } catch (RuntimeException e) {
            progressMonitor.abort(e);
            throw e;
        }
        progressMonitor.finish();
    }
}
