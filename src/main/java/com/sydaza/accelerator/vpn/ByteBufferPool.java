/*
 * Hands out packet buffers; each call allocates a new one, and nothing is kept or reused.
 */
package com.sydaza.accelerator.vpn;

import java.nio.ByteBuffer;

public class ByteBufferPool {
    /** Large enough for any packet of the tunnel's MTU. */
    private static final int BUFFER_SIZE = 16384;

    /** A heap buffer, so its array() can be handed on as it is. */
    public static ByteBuffer acquire() {
        return ByteBuffer.allocate(BUFFER_SIZE);
    }
}
