/*
 * Carries a frame rejection code plus the channel and sequence numbers involved.
 */
package dev.taltanex

import java.security.GeneralSecurityException

class SecureFrameException(
    val reasonCode: String,
    val channel: Int = -1,
    val sequence: Long = 0,
    val lastAccepted: Long = 0,
) : GeneralSecurityException(reasonCode)
