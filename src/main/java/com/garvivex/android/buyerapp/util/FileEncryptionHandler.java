package com.garvivex.android.buyerapp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the image files the app keeps on disk (selfies and their temp files) with AES-GCM.
 * An encoded file is a random 12-byte IV followed by the ciphertext and its 16-byte tag, so a
 * file that was not written by encodeFile with the same key fails to decode.
 */
public class FileEncryptionHandler {
    private static final String KEY_SEED = "com.garvivex.android.checkinapp.image-file-key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * The one AES-256 key, the SHA-256 digest of a fixed app constant, so every call returns the
     * same bytes.
     */
    public static byte[] generateKey() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] encodeFile(byte[] key, byte[] fileData) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(fileData);

        byte[] encoded = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, encoded, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, encoded, IV_LENGTH, sealed.length);
        return encoded;
    }

    /**
     * Throws for data too short to hold an IV and a tag (an empty or missing file) and for data
     * whose tag does not match (a damaged file or another key).
     */
    public static byte[] decodeFile(byte[] key, byte[] fileData) throws GeneralSecurityException {
        if (fileData == null || fileData.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Not an encoded file");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(fileData, 0, IV_LENGTH)));
        return cipher.doFinal(fileData, IV_LENGTH, fileData.length - IV_LENGTH);
    }
}
