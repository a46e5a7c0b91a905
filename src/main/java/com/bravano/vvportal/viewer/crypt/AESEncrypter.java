/*
 * Encrypts and decrypts byte streams with AES in ECB mode and PKCS5 padding, using one encrypting
 * and one decrypting cipher built from the same key in the constructor. Whole streams can be
 * encrypted or decrypted, or only a leading block. encryptPartFile encrypts the first 128 bytes
 * into 144 and copies the rest as is, and decryptPartFile reverses exactly that layout. Every
 * method is synchronized because all calls share the two cipher objects, which keep state while a
 * stream is being processed.
 */
package com.bravano.vvportal.viewer.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AESEncrypter {
    private static final int ENCRYPT_BYTE = 128;
    /**
     * 128 plaintext bytes are a whole number of 16-byte AES blocks, so PKCS5 adds one full padding
     * block: 128 + 16 = 144 ciphertext bytes for the prefix.
     */
    private static final int DECRYPT_BYTE = 144;

    /**
     * Chunk size for the whole-file methods. It must be above zero, since a zero-length buffer
     * makes read return 0 and the loop never reaches -1.
     */
    private int mBufferSize;

    private Cipher ecipher;
    private Cipher dcipher;

    public AESEncrypter(SecretKey key, int mBufferSize) {
        this.mBufferSize = mBufferSize;
        try {
            ecipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            dcipher.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对整个文件加密
     */
    public synchronized void encryptEntireFile(InputStream is, OutputStream os) {
        CipherOutputStream cos = null;
        try {
            cos = new CipherOutputStream(os,
                    ecipher);
            byte[] buffer = new byte[mBufferSize];
            int byteRead;

            while ((byteRead = is.read(buffer)) != -1) {
                cos.write(buffer, 0, byteRead);
                // Flush passes on only completed blocks; a trailing partial block stays in the
                // cipher until close.
                cos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 对文件前128字节进行加密，之后字节不加密
     */
    public synchronized void encryptPartFile(InputStream is, OutputStream os) {
        CipherInputStream jis = null;
        try {
            byte[] encryptPart = new byte[ENCRYPT_BYTE];
            is.read(encryptPart);

            ByteArrayInputStream bais = new ByteArrayInputStream(encryptPart);
            jis = new CipherInputStream(bais, ecipher);

            int len;
            byte[] buf = new byte[3072];
            // Reading the cipher stream to its end runs the final step, so the padding block is
            // included in the 144 bytes written.
            while ((len = jis.read(buf)) != -1) {
                os.write(buf, 0, len);
                os.flush();
            }

            // Copies everything after the prefix verbatim, from where the single read above
            // stopped.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                os.flush();
            }

            jis.close();
            bais.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解密文件（顺带解密附加的16字节）
     */
    public synchronized byte[] decryptPartFile(InputStream inputStream) {
        CipherInputStream cis = null;
        ByteArrayOutputStream boas = null;
        byte[] decrypt = null;
        try {
            boas = new ByteArrayOutputStream();
            byte[] decryptPart = new byte[DECRYPT_BYTE];
            inputStream.read(decryptPart);

            ByteArrayInputStream bais = new ByteArrayInputStream(decryptPart);
            cis = new CipherInputStream(bais, dcipher);

            int len;
            byte[] buf = new byte[5120];
            while ((len = cis.read(buf)) != -1) {
                boas.write(buf, 0, len);
                boas.flush();
            }

            while ((len = inputStream.read(buf)) > 0) {
                boas.write(buf, 0, len);
                boas.flush();
            }
            decrypt = boas.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (boas != null) {
                try {
                    boas.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return decrypt;
    }

    /**
     * 解密整个文件（顺带解密附加的16字节）
     */
    public synchronized byte[] decryptEntireFile(InputStream is) {
        CipherInputStream cis = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            cis = new CipherInputStream(is, dcipher);
            byte[] buffer = new byte[mBufferSize];
            int byteRead;
            while ((byteRead = cis.read(buffer)) != -1) {
                bos.write(buffer, 0, byteRead);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bos.toByteArray();
    }
}
