// Stand-in for the host's reversible encoding of stored passwords: Base64 of the UTF-8 text.
package com.elranex.common.encode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypt {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /** The text that encode gave this for. */
    public static String decode(String encoded) throws EncodingException {
        try {
            return new String(Base64.getDecoder().decode(encoded == null ? "" : encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new EncodingException("Not an encoded text", e);
        }
    }
}
