package ru.alnetia.express.recorder.core

/** Превышен лимит сессий. */
class SessionLimitException(message: String) : RecorderStorageException(message)
