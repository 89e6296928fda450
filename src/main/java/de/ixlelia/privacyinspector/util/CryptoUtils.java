/*
 * Provides SHA-1 hex digests of strings and AES decryption of byte arrays, with hex encoding as a
 * private helper. sha1Hex encodes the text as UTF-8, hashes it and formats the digest through
 * toHex. aesDecrypt wraps each checked failure in the nested CryptoException, so callers handle
 * only one type.
 */
package de.ixlelia.privacyinspector.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns 40 upper-case hex characters, since SHA-1 yields 20 bytes, or null if SHA-1 or UTF-8
     * is unavailable.
     */
    public static String sha1Hex(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] data = string.getBytes("UTF-8");
            md.update(data, 0, data.length);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String toHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking turns the signed byte into 0..255, with the high nibble written first; byte
            // -1 becomes 255 and maps to "FF", and 0x0A maps to "0A".
            int v = data[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] aesDecrypt(byte[] key, byte[] data) throws CryptoException {
        try {
            Key realKey = new SecretKeySpec(key, "AES");
            // A bare "AES" transformation leaves mode and padding to the provider's defaults, so
            // the data must have been encrypted with the same defaults and key, or doFinal fails
            // and the failure is wrapped.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, realKey);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        }
    }

    public static class CryptoException extends Exception {
        public CryptoException(Throwable throwable) {
            super(throwable);
        }
    }

}
