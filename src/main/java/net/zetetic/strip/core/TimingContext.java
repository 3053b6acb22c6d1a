package net.zetetic.strip.core;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Top-level container for timings that prints them all plus a total span running from begin to
 * end.
 */
public class TimingContext {
    private final Clock clock;
    /**
     * This stays null until begin runs, so begin has to come before toString.
     */
    private Instant start;
    private String label = "";
    private Instant end = Instant.EPOCH;
    private boolean includeChildrenInOutput = true;
    private final List<Timing> timings = new ArrayList<>();

    /// <summary>
    /// Initialize new instance of <see cref="TimingContext"/> class
    /// </summary>
    public TimingContext(Clock clock) {
        this.clock = clock;
    }

    /// <summary>
    /// Start the timing context with the specified label
    /// </summary>
    public TimingContext begin(String label) {
        return begin(label, true);
    }

    /// <summary>
    /// End the timing context
    /// </summary>
    public void end() {
        this.end = this.clock.now();
    }

    /// <summary>
    /// Start a labeled time span
    /// </summary>
    public Timing start(String label) {
        // Only top-level timings are kept here; nested ones live inside their parent Timing.
        Timing timing = new Timing(label, this.clock);
        this.timings.add(timing);
        return timing;
    }

    /// <summary>
    /// String representation
    /// </summary>
    @Override
    public String toString() {
        // Printing closes an open context, so calling toString changes its state; later calls keep
        // that first end time.
        if (this.end == Instant.EPOCH) {
            this.end();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%s begin\n", this.label));

        for (Timing timing : this.timings) {
            // The flag passed to begin decides whether nested timings are printed.
            timing.toString(0, builder, this.includeChildrenInOutput);
        }

        String durationFormatted = "";
        org.joda.time.Duration duration = new org.joda.time.Duration(this.start, this.end);
        if (duration.getStandardSeconds() > 0) {
            durationFormatted = String.format(" (%s sec%s)", duration.getStandardSeconds(), duration.getStandardSeconds() > 1 ? "s" : "");
        }

        builder.append(String.format("%s total time: %s ms%s", this.label, duration.getMillis(), durationFormatted));
        return builder.toString();
    }

    /// <summary>
    /// Start the timing context with the specified label
    /// </summary>
    public TimingContext begin(String label, boolean includeChildrenInOutput) {
        // Calling begin again restarts the total but keeps earlier timings.
        this.start = this.clock.now();
        this.label = label;
        this.includeChildrenInOutput = includeChildrenInOutput;
        return this;
    }
}
