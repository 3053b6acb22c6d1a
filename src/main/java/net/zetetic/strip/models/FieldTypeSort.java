/*
 * Two sort orders, Frequency and Alpha; the enum carries no data or behavior.
 */
package net.zetetic.strip.models;

public enum FieldTypeSort {
	Frequency,
	Alpha
}
