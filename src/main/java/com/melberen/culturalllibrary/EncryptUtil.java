/*
 * Hashes strings with SHA-1 into lowercase hex and encrypts byte arrays with AES in CBC mode, with
 * padString extending input to whole 16-byte blocks before encryption. getSha1 returns null when
 * SHA-1 is unavailable, and encryptAES returns null on any exception.
 */
package com.melberen.culturalllibrary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

    /**
     * Hex-encodes the 20-byte digest as 40 characters. Adding 0x100 before toString and dropping
     * the first character keeps leading zeros: byte 0x0A gives "10a", then "0a". The string is
     * turned into bytes with the platform default charset.
     */
    public static String getSha1(String s){
        try
        {
            byte[] bytes = s.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(bytes);
            byte[] resultByte = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < resultByte.length; i++)
            {
                sb.append(Integer.toString((resultByte[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }

        catch (NoSuchAlgorithmException e)
        {
            return null;
        }

    }

    /**
     * Input is zero-padded by padString and then padded again by PKCS5 inside the cipher. So 20
     * bytes become 32 and encrypt to 48, and 16 bytes also go to 32 and then 48. Any exception
     * returns null, including a failed key creation that leaves skeySpec null and makes init
     * throw.
     */
    public static byte[] encryptAES(byte[] text) {
        byte[] encoded = null;
        try {
            byte[] iv = {0x02, 0x05, 0x08, 0x15, 0x22, 0x2F, 0x2E, 0x21, 0x14, 0x07, 0x04, 0x03, 0x74, 0x63, 0x6C, 0x4e };
            IvParameterSpec ivps = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = null;

            try {

                skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            } catch (Exception e) {

            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivps);

            encoded = cipher.doFinal(padString(text));

        } catch (Exception e) {

        }
        return encoded;
    }

    // zero-pads the data up to the next multiple of 16 bytes
    private static byte[] padString(byte[] source)
    {
        // x is how far the data runs past its last full block. padLength is never 0, so 20 bytes
        // get 12 zeros and 16 bytes get a whole extra block of 16.
        int size = 16;
        int x = (source.length) % size;
        int padLength = size - x;
        byte[] newBytes = new byte[source.length+padLength];
        System.arraycopy (source, 0, newBytes, 0, source.length);
        return newBytes;
    }
}
