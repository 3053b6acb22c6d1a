/*
 * The two kinds of change a ServiceData value can describe.
 */
package net.zetetic.strip.tasks;

public enum ServiceOperation {
    ServiceAdded,
    ServiceRemoved
}
