/*
 * Declares an empty final class with no members.
 */
package ru.alnetia.express.exporter;

public final class AlnetiaExportPlugin$$ExternalSyntheticBackportWithForwarding0 {
}
