/*
 * States that SessionInfo.state can hold during an assistance session.
 */
package dev.taltanex

enum class SessionState { DISCONNECTED, CONNECTING, CONNECTED, STREAMING, STREAM_PAUSED, PROJECTION_STOPPED, ERROR }
