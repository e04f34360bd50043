// Stand-in for the IDE platform's connection states of a debugger connection.
package com.intellij.util.io.socketConnection

/**
 * Lacks the platform's detached and connection-failed states.
 */
enum class ConnectionStatus { NOT_CONNECTED, WAITING_FOR_CONNECTION, CONNECTED, DISCONNECTED }

interface SocketConnectionListener {
  fun statusChanged(status: ConnectionStatus)
}
