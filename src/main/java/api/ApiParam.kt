package api

/** One form field of an API request. */
class ApiParam(val key: String, val value: String)
