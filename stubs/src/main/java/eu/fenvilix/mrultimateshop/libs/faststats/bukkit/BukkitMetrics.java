// Stand-in for the relocated metrics library (written for this project from the plug-in's calls): the
// metrics service can't be reached here, so create and ready succeed and nothing is sent.
package eu.fenvilix.mrultimateshop.libs.faststats.bukkit;

import eu.fenvilix.mrultimateshop.libs.faststats.core.ErrorTracker;
import eu.fenvilix.mrultimateshop.libs.faststats.core.data.Metric;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitMetrics {
    private final List<Metric> metrics;

    private BukkitMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }

    public static Factory factory() { return new Factory(); }

    public void ready() { }

    public void shutdown() { metrics.clear(); }

    public static final class Factory {
        private final List<Metric> metrics = new ArrayList<>();

        public Factory token(String token) { return this; }
        public Factory errorTracker(ErrorTracker tracker) { return this; }

        public Factory addMetric(Metric metric) {
            metrics.add(metric);
            return this;
        }

        public BukkitMetrics create(Plugin plugin) { return new BukkitMetrics(metrics); }
    }
}
