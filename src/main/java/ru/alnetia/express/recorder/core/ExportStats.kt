/*
 * Plain value holding three export counts: points, events and damaged.
 */
package ru.alnetia.express.recorder.core

data class ExportStats(val points: Int, val events: Int, val damaged: Int)
