package ru.alnetia.express.recorder.core

import java.io.IOException

/** Ошибка файлового хранилища. */
open class RecorderStorageException(message: String) : IOException(message)
