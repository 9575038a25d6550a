package dev.privivex.app

/** An error carrying an HTTP-style status the page understands. */
class ApiError(val status: Int, message: String) : Exception(message)
