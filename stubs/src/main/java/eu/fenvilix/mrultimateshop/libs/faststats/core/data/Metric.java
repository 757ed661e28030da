// Stand-in for the relocated metrics library (written for this project from the plug-in's calls): a named
// value, read only when metrics are collected, which never happens here.
package eu.fenvilix.mrultimateshop.libs.faststats.core.data;

import java.util.function.Supplier;

public final class Metric {
    private final String name;
    private final Supplier<?> value;

    private Metric(String name, Supplier<?> value) {
        this.name = name;
        this.value = value;
    }

    public static Metric stringArray(String name, Supplier<String[]> value) { return new Metric(name, value); }

    public String getName() { return name; }
}
