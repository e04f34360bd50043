// Stand-in for the IDE's connection to a VM, with its status and listeners.
package org.jetbrains.debugger.connection

import com.intellij.openapi.Disposable
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.util.io.socketConnection.SocketConnectionListener
import org.jetbrains.debugger.Vm
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionState(val status: ConnectionStatus)

abstract class VmConnection<T : Vm> : Disposable {
  private val listeners = CopyOnWriteArrayList<SocketConnectionListener>()
  @Volatile var state = ConnectionState(ConnectionStatus.NOT_CONNECTED)
    private set
  @Volatile open var vm: T? = null
    protected set

  fun addListener(listener: SocketConnectionListener) { listeners.add(listener) }

  protected fun setStatus(status: ConnectionStatus) {
    state = ConnectionState(status)
    listeners.forEach { it.statusChanged(status) }
  }

  override fun dispose() = setStatus(ConnectionStatus.DISCONNECTED)
}
