package com.bravano.vvportal.viewer.crypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

/**
 * Gives one AESEncrypter per key string. The AES-128 key is the MD5 digest of the string, so the
 * same string always opens what it wrote.
 */
public class CryptoUtil {

    private static final int BUFFER_SIZE = 8 * 1024;

    private static final HashMap<String, AESEncrypter> encrypters = new HashMap<>();

    public static synchronized AESEncrypter getEncrypterInstance(String key) {
        AESEncrypter encrypter = encrypters.get(key);
        if (encrypter == null) {
            try {
                byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
                encrypter = new AESEncrypter(new SecretKeySpec(keyBytes, "AES"), BUFFER_SIZE);
                encrypters.put(key, encrypter);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return encrypter;
    }
}
