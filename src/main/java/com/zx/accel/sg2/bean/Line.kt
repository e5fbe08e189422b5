/*
 * An API line as a value type; the JSON constructor and toJson share the four keys, so saved lines
 * round-trip.
 */
package com.zx.accel.sg2.bean

import org.json.JSONObject

data class Line(val id: Int, val name: String, val host: String, val port: Int) {

	constructor(json: JSONObject) : this(json.getInt("id"), json.getString("name"), json.getString("host"), json.getInt("port"))

	fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("host", host).put("port", port)
}
