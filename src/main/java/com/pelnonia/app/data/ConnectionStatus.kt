/*
 * Four connection states; the code here defines no transitions between them.
 */
package com.pelnonia.app.data

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
