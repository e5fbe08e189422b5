// Stand-in for the device's VPN tunnel, which no machine here has: a plain TCP connection to the
// chosen line's host and port, built into the app.
package tunnel

import java.net.InetSocketAddress
import java.net.Socket

object Tunnel {

	private var socket: Socket? = null

	/** Opens the connection; throws when the line cannot be reached. */
	fun connect(host: String, port: Int) {
		disconnect()
		socket = Socket().apply { connect(InetSocketAddress(host, port), 5_000) }
	}

	fun disconnect() {
		socket?.close()
		socket = null
	}

	fun isConnected() = socket?.let { it.isConnected && !it.isClosed } ?: false
}
