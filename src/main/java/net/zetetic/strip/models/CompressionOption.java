/*
 * Three compression choices: Cancel, Exclude and Compress.
 */
package net.zetetic.strip.models;

public enum CompressionOption {
    Cancel,
    Exclude,
    Compress
}
