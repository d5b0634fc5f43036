/*
 * Four plain state constants with no fields or behavior.
 */
package com.spark.halo.sleepsure.socketstate;

public enum SocketState {
    SocketConnected,
    SocketConnecting,
    SocketConnectError,
    SocketDisconnected
}
