/*
 * AES/CBC/PKCS5 encryption of strings into Base64 text, and decryption of Base64 text given as a
 * string, a byte array or a whole file. Every operation derives its key from a secret string
 * through setKey, which also leaves the derived bytes in the shared static key field, and builds
 * its IV through getParameterSpec. Text encrypted here can therefore be read back with the same
 * secret by these same helpers. Failures come back as null instead of being thrown, except in
 * getBytesFromFile.
 */
package it.calrenex.rep.utils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static byte[] key;

    /**
     * Turns the secret into exactly 16 UTF-8 bytes: a 20-byte secret keeps its first 16, while a
     * 10-byte secret gets six zero bytes appended, so both give a 128-bit AES key. A null secret
     * throws here, and the callers' catch blocks turn that into a null result.
     */
    public static SecretKeySpec setKey(final String myKey) {
        SecretKeySpec secretKey = null;
        try {
            key = myKey.getBytes("UTF-8");
            key = Arrays.copyOf(key, 16); // use only first 128 bit
            secretKey = new SecretKeySpec(key, "AES");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }

        return secretKey;
    }

    /**
     * Encrypts the UTF-8 bytes of the text and returns them as Base64; on any failure, including a
     * null text or secret, it logs the exception and returns null.
     */
    public static String encrypt(final String strToEncrypt, final String secret) {
        try {
            SecretKeySpec secretKey = setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec parameterSpec = getParameterSpec();
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
            return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            Log.d("key", "Error while encrypting: " + e.toString());
        }
        return null;
    }

    /**
     * Overwrites the file in place with its decrypted bytes and returns the same File object; the
     * stored content must be Base64 text, as the byte-array overload expects.
     */
    public static File decrypt(File encryptedFile, final String secret) {
        try {
            byte fileContent[] = decrypt(getBytesFromFile(encryptedFile), secret);
            // Leave the file untouched when decryption fails
            if (fileContent == null) {
                return null;
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(encryptedFile));
            bos.write(fileContent);
            bos.flush();
            bos.close();

        } catch (Exception e) {
            return null;
        }
        return encryptedFile;
    }

    /**
     * Reverses encrypt by Base64-decoding without line wrapping, decrypting and building a String;
     * any failure is logged and gives null.
     */
    public static String decrypt(final String strToDecrypt, final String secret) {
        try {
            SecretKeySpec secretKey = setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec parameterSpec = getParameterSpec();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
            return new String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP)));
        } catch (Exception e) {
            Log.d("key", "Error while decrypting: " + e.toString());
        }
        return null;
    }

    /**
     * Takes the Base64 text as bytes, not raw ciphertext; failures return null without logging,
     * which lets the file overload leave the file unchanged.
     */
    public static byte[] decrypt(final byte[] strToDecrypt, final String secret) {
        try {
            SecretKeySpec secretKey = setKey(secret);
            IvParameterSpec parameterSpec = getParameterSpec();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
            return cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both directions build the IV here, so decryption reproduces the IV used for encryption
     * without it being stored with the ciphertext.
     */
    private static IvParameterSpec getParameterSpec() {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        return new IvParameterSpec(iv);
    }

    /**
     * Sizes the buffer from file.length() and wraps any failure in an IOException, so callers
     * handle one checked exception type.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        byte[] ret = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(ret);
            in.close();
        } catch (Exception e) {
            throw new IOException(e);
        }

        return ret;
    }
}
