package com.velmetix.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM with a key derived from the password by PBKDF2. The Base64 text carries a random
 * salt, a random IV and the ciphertext with its tag, so the same input never encrypts to the same
 * text twice. A null input gives null.
 */
public class AesGcmCryptor {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * The tag is 16 bytes at the end of the ciphertext. Example: 5 bytes of UTF-8 give 16 + 12 +
     * 21 = 49 bytes, 68 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    /**
     * A 32-byte key, hence AES-256.
     */
    private static final int KEY_BITS = 256;
    /**
     * The callers' password is a constant of the app, so more rounds would buy no secrecy, only
     * time: every read of a user's token decrypts.
     */
    private static final int ITERATIONS = 1000;

    public static class CryptoException extends Exception {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }

    public String encryptString(char[] password, String plaintext) throws CryptoException {
        if (plaintext == null) {
            return null;
        }
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            // Fresh salt and IV per call give each text its own key and IV; GCM must never reuse
            // an IV under one key.
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            byte[] output = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + ciphertext.length)
                    .put(salt).put(iv).put(ciphertext).array();
            // NO_WRAP writes no line breaks; decryptString must decode with the same flag.
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Fails with CryptoException on text that is not Base64, too short, or whose tag does not
     * match (wrong password or text not made by encryptString).
     */
    public String decryptString(char[] password, String encrypted) throws CryptoException {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] input = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] salt = Arrays.copyOfRange(input, 0, SALT_LENGTH);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, input, SALT_LENGTH, IV_LENGTH));
            byte[] plaintext = cipher.doFinal(input, SALT_LENGTH + IV_LENGTH, input.length - SALT_LENGTH - IV_LENGTH);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * PBKDF2WithHmacSHA256 only exists from API 26 and the app runs from API 21, so SHA-1 is the
     * HMAC here.
     */
    private SecretKey deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // Runs all 1000 rounds on every encrypt and decrypt, as nothing is cached.
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
