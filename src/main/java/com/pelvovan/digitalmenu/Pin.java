package com.pelvovan.digitalmenu;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** PBKDF2‑HMAC‑SHA256 سمت Android. */
final class Pin {
    static String hash(String pin, String saltText, int iter) {
        try {
            Charset cs = Charset.forName("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes(cs), "HmacSHA256"));
            byte[] salt = saltText.getBytes(cs);
            byte[] block = new byte[salt.length + 4];
            System.arraycopy(salt, 0, block, 0, salt.length);
            block[salt.length + 3] = 1; // big-endian #1
            byte[] u = mac.doFinal(block);
            byte[] out = u.clone();
            for (int i = 1; i < iter; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < out.length; j++) out[j] ^= u[j];
            }
            StringBuilder sb = new StringBuilder();
            for (byte b: out) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception ignored) { return ""; }
    }
}
