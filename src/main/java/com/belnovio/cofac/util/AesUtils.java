/*
 * Encrypts text with AES in CBC mode and decrypts it again, padding the data by hand in PKCS#7
 * style because the cipher is requested with NoPadding. Ciphertext is laid out as a 16-byte random
 * IV followed by the encrypted blocks. encryptAes builds that layout with concatBytes, and
 * decryptAes Base64-decodes its input, splits it with copyRange and checks the lengths before
 * decrypting.
 */
package com.belnovio.cofac.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    
    /**
     * Fills a new array of the requested length from SecureRandom; both the 16-byte keys and the
     * IVs come from here.
     */
    public static byte[] randomBytes(int length) {
        Random random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
    
    /**
     * Returns two arrays: index 0 is the new 16-byte AES key and index 1 is the IV-prefixed
     * ciphertext from encryptAes.
     */
    public static byte[][] encryptWithRandomKey(String text) {
        byte[] aesKey = AesUtils.randomBytes(16);
        byte[] data = encryptAes(aesKey, text);
        return new byte[][]{aesKey, data};
    }
    
    public static byte[] encryptAes(byte[] key, String data) {
        try {
            byte[] iv = AesUtils.randomBytes(16);
            // A null input becomes empty, and surrounding whitespace is trimmed before UTF-8
            // encoding, so decryption returns the trimmed text.
            byte[] txt = (data != null ? data.trim() : "").getBytes("UTF-8");
            // Insertando pkcs7 padding
            int addEnd = 16 - txt.length % 16;
            if (addEnd == 0) addEnd = 16;
            // The pad length is 16 minus the remainder, which is always 1..16. For example, 20
            // bytes of text get 12 bytes each of value 12, and 32 bytes of text get a whole extra
            // block of sixteen 16s.
            byte[] padding = new byte[addEnd];
            byte endByte = (byte) addEnd;
            for (int index = 0; index < padding.length; index++) {
                padding[index] = endByte;
            }
            txt = concatBytes(txt, padding);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // The IV is prepended unencrypted so the decrypting side can take it from the first 16
            // bytes.
            return concatBytes(iv, cipher.doFinal(txt));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    public static String decryptAes(byte[] key, String data) {
        try {
            // Expects Base64 text whose decoded bytes are the IV followed by the ciphertext, the
            // same layout encryptAes produces.
            byte[] data1 = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
            byte[] iv = copyRange(data1, 0, 16);
            byte[] data2 = copyRange(data1, 16, data1.length);
            // copyRange clamps to the array length, so input shorter than 16 bytes gives a short
            // iv here instead of an exception, and this check is what rejects it.
            if (iv.length != 16) {
                throw new InvalidParameterException("La respuesta del server iv es inválida");
            }
            // CBC with NoPadding can only decrypt whole 16-byte blocks.
            if (data2.length % 16 != 0) {
                throw new InvalidParameterException("La respuesta del server data es inválida");
            }
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] decrypted = cipher.doFinal(data2);
            String clearData = new String(decrypted, "UTF-8");
            // El último byte indica la longitud del padding pkcs7
            byte padding = decrypted[decrypted.length - 1];
            // Pad bytes are values 1..16, and each decodes to a single character, so removing that
            // many characters from the end of the string drops exactly the padding.
            return clearData.substring(0, clearData.length() - padding);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static byte[] copyBytes(byte[] bytes) {
        // Null stays null; any other array is cloned so the caller never shares it.
        return bytes == null ? null : bytes.clone();
    }
    
    /**
     * Either argument may be null, and the result is then a copy of the other one; it is null only
     * when both are null.
     */
    public static byte[] concatBytes(byte[] array1, byte... array2) {
        if (array1 == null) {
            return AesUtils.copyBytes(array2);
        }
        if (array2 == null) {
            return AesUtils.copyBytes(array1);
        }
        byte[] joinedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }
    
    /**
     * Copies the range [from, to), clamping from to 0 and to to the array length; an empty or
     * inverted range gives an empty array. For example, a 10-byte input with (0,16) gives 10
     * bytes, and with (16,10) gives none.
     */
    public static byte[] copyRange(byte[] original, int from, int to) {
        if (original == null) return null;
        if (from < 0) {
            from = 0;
        }
        if (to > original.length) {
            to = original.length;
        }
        final int newLength = to - from;
        if (newLength <= 0) {
            return new byte[0];
        }
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, newLength);
        return copy;
    }
    
}
