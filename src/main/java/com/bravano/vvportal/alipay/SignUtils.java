/*
 * Signs a string with an RSA private key supplied as Base64 PKCS#8 bytes. It uses SHA-1 with RSA
 * over the UTF-8 bytes and returns the signature as Base64.
 */
package com.bravano.vvportal.alipay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名: RSA(SHA1withRSA), 私钥为服务器下发的PKCS8 Base64, 结果Base64
 */
public final class SignUtils {

    public static String sign(String content, String privateKey) throws GeneralSecurityException {
        // A key whose decoded bytes are not a valid PKCS#8 RSA key fails here with a
        // GeneralSecurityException, which goes to the caller.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the signature text.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
