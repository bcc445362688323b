/*
 * Converts bytes to and from Base64 text. encode packs each three-byte group into four alphabet
 * characters and pads a short last group with '='. decode gathers six-bit values back into bytes.
 * Neither method keeps state, so calls are independent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64Codec - standard Base64 (RFC 2045 alphabet, '=' padding) on CLDC.
 * Images are kept in the record stores as Base64 text.
 */
public final class Base64Codec {
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // The capacity is the exact output length: 5 bytes give (5+2)/3*4 = 8 characters.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(ALPHABET.charAt((n >> 18) & 63));
            sb.append(ALPHABET.charAt((n >> 12) & 63));
            // A short last group is padded: "Ma" gives n = 0x4D6100 and sextets 19, 22, 4, so the
            // output is "TWE=".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /** Decodes Base64 text; characters outside the alphabet (line breaks) are skipped. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0, count = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            // Padding '=' is not in the alphabet either, so it is skipped here, and the leftover
            // count decides the tail.
            if (v < 0) continue;
            bits = (bits << 6) | v;
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // Three leftover sextets hold 18 bits, which is two bytes. "TWE" gives bits = 79236, and
        // 79236>>10 = 77 and (79236>>2) & 0xff = 97. A single leftover sextet is dropped.
        if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        } else if (count == 2) {
            out.write(bits >> 4);
        }
        return out.toByteArray();
    }
}
