/*
 * Stand-in for the host server's encryption of stored secrets (host program code, not rebuilt here):
 * AES-GCM with a key made from the setting ear.key; encrypt and decrypt round-trip.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EARUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(12 + enc.length).put(iv).put(enc).array());
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] all = Base64.getUrlDecoder().decode(encrypted);
        byte[] iv = Arrays.copyOf(all, 12);
        return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(ZDBGlobalSettings.get("ear.key", "").getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
