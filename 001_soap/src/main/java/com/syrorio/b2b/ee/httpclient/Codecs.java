package com.syrorio.b2b.ee.httpclient;

import java.util.Base64;

/**
 * Encodings used on the wire.
 */
public class Codecs {
    /** Decodes base64 text, line breaks and white space allowed. */
    public static byte[] base64Decode(byte[] aEncoded) {
        return Base64.getMimeDecoder().decode(aEncoded);
    }
}
