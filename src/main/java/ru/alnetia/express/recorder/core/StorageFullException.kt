/*
 * SessionWriter.flush throws this when free storage falls below the recording minimum.
 */
package ru.alnetia.express.recorder.core

class StorageFullException(message: String) : RecorderStorageException(message)
