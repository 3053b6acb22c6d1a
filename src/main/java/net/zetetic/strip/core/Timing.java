package net.zetetic.strip.core;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.helpers.StringHelper;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Measures one labelled span from construction until close or stop, and can hold nested child
 * spans that share the same clock.
 */
public class Timing implements AutoCloseable {
    private final String label;
    private final Instant start;
    /**
     * end stays Instant.EPOCH until close or stop runs, and toString treats that value as "did not
     * terminate".
     */
    private Instant end = Instant.EPOCH;
    private final List<Timing> childTimings;
    private final Clock clock;

    public Timing(String label, Clock clock) {
        this.label = label;
        this.clock = clock;
        this.childTimings = new ArrayList<>();
        this.start = this.clock.now();
    }

    /// <summary>
    /// Records the end time unless the timing was already stopped
    /// </summary>
    @Override
    public void close() {
        // close keeps an end time that is already set, so a try-with-resources block ending after
        // stop leaves the stop time in place.
        if (this.end == Instant.EPOCH) {
            this.end = this.clock.now();
        }
    }

    /// <summary>
    /// Gets the end
    /// </summary>
    public Instant getEnd() {
        return this.end;
    }

    /// <summary>
    /// Gets the label
    /// </summary>
    public String getLabel() {
        return label;
    }

    /// <summary>
    /// Add a nested section with the specified label
    /// </summary>
    public Timing start(String nestedLabel) {
        // The child starts timing now and is listed under this span in creation order.
        Timing nested = new Timing(nestedLabel, this.clock);
        this.childTimings.add(nested);
        return nested;
    }

    /// <summary>
    /// Stop the <see cref="Timing"/>
    /// </summary>
    public void stop() {
        // Unlike close, this overwrites any earlier end time.
        this.end = this.clock.now();
    }

    /// <summary>
    /// String representation
    /// </summary>
    public void toString(int indentCount, StringBuilder builder, boolean includeChildren) {
        String indent = "";
        if (indentCount > 0) {
            // For example, an indentCount of 2 gives two tab characters, and each child level adds
            // one.
            indent = StringHelper.repeatCharacter("\t", indentCount);
        }

        builder.append(String.format("%s%s: begin\n", indent, this.getLabel()));

        // Recurse into any nested timings
        if (includeChildren) {
            for (Timing childTiming : this.childTimings) {
                // Children print between this span's begin and end lines, one tab deeper.
                childTiming.toString(indentCount + 1, builder, true);
            }
        }

        if (this.end == Instant.EPOCH) {
            builder.append(String.format("%s%s did not terminate\n", indent, this.getLabel()));
        } else {
            String durationFormatted = "";
            org.joda.time.Duration duration = new org.joda.time.Duration(this.start, this.end);
            if (duration.getStandardSeconds() > 0) {
                durationFormatted = String.format(" (%s sec%s)", duration.getStandardSeconds(), duration.getStandardSeconds() > 1 ? "s" : "");
            }
            // For example, a 1500 ms span prints "label: end, 1500 ms" followed by the optional
            // suffix.
            builder.append(String.format("%s%s: end, %s ms%s\n", indent, this.getLabel(), duration.getMillis(), durationFormatted));
        }
    }
}
