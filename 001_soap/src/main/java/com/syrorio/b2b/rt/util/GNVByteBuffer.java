package com.syrorio.b2b.rt.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer.
 */
public class GNVByteBuffer extends ByteArrayOutputStream {
    public GNVByteBuffer(byte[] aBytes) {
        super(aBytes.length);
        write(aBytes, 0, aBytes.length);
    }
}
