/*
 * Keeps the HTTP status next to the message so callers can branch on it.
 */
package hu.dorbenia.presence

class ApiException(val status: Int, message: String) : Exception(message)
