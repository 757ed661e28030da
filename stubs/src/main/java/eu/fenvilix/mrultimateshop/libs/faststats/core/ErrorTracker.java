// Stand-in for the metrics library that the plug-in ships relocated (written for this project from the
// plug-in's calls): its service can't be reached here, so nothing is ever sent.
package eu.fenvilix.mrultimateshop.libs.faststats.core;

import java.util.ArrayList;
import java.util.List;

public final class ErrorTracker {
    private final List<Throwable> errors = new ArrayList<>();

    private ErrorTracker() { }

    public static ErrorTracker contextAware() { return new ErrorTracker(); }

    /** Kept in memory only. */
    public synchronized void trackError(Throwable error) { errors.add(error); }
}
