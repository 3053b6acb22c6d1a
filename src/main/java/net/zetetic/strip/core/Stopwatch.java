/*
 * Logs timing checkpoints to Timber under a label. start logs "begin", addSplit logs the
 * milliseconds since the previous split, and stop logs the total milliseconds since start. Times
 * come from System.nanoTime and are truncated to whole milliseconds.
 */
package net.zetetic.strip.core;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Stopwatch {

	private enum SplitElement {
		Start,
		Split,
		End
	}

	private String label;
	private boolean started;
	private long initialSplit;
	private long lastSplit;
	private final int spaces = 4;
	/**
	 * "%4s" pads a single space to four characters, which indents split lines by four spaces.
	 */
	private final String indent = String.format("%" + spaces +"s", " ");

	private long writeSplit(long originSplit, String splitDescription, SplitElement splitElement){
		if(!started){
			// A call before start, or after stop, starts the watch implicitly with the current
			// label, which is null at first, so the logged duration is close to zero.
			start(label);
			originSplit = initialSplit;
		}
		long currentSplit = System.nanoTime();
		long duration = currentSplit - originSplit;
		long milliseconds = TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS);

		if(splitElement == SplitElement.Start){
			Timber.tag(label).i(splitDescription);
		}
		else if(splitElement == SplitElement.Split){
			Timber.tag(label).i("%s %d ms, %s",indent, milliseconds, splitDescription);
		}
		else if(splitElement == SplitElement.End){
			Timber.tag(label).i("%s, %d ms", splitDescription, milliseconds);
		}

		return currentSplit;
	}

	public void addSplit(String splitDescription) {
		lastSplit = writeSplit(lastSplit, splitDescription, SplitElement.Split);
	}

	public void restart(String label) {
		start(label);
	}

	public void start(String label) {
		this.label = label;
		initialSplit = lastSplit = System.nanoTime();
		started = true;
		writeSplit(initialSplit, "begin", SplitElement.Start);
	}

	public void stop() {
		// After stop, the next addSplit starts the watch again and logs "begin" before its split.
		writeSplit(initialSplit,"end", SplitElement.End);
		started = false;
	}
}
