package ru.alnetia.express.recorder.core

/**
 * Id сессии — строка UUID.randomUUID().toString() (нижний регистр). Id становится именем каталога,
 * поэтому другая форма, в том числе с разделителями пути или точками, не принимается.
 */
private val SESSION_ID_RE = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun isValidSessionId(id: String): Boolean = SESSION_ID_RE.matches(id)
