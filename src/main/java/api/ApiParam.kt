/*
 * A form field for SuperActivity.post, which URL-encodes only the value.
 */
package api

class ApiParam(val key: String, val value: String)
