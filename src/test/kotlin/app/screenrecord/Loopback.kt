package app.screenrecord

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Connects a loopback client and makes the server side ScreenState.socket. */
fun connectLoopbackClient(): Socket {
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        val client = Socket(InetAddress.getLoopbackAddress(), server.localPort)
        ScreenState.socket = server.accept()
        return client
    }
}
