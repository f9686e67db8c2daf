/*
 * Computes MD5 or SHA-256 digests of strings or bytes and renders them as lowercase hex, returning
 * null if the JDK lacks the algorithm.
 */
package com.belnovio.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionUtils {
  public static String getMd5(String message) {
    // Uses the platform default charset, so the hash of non-ASCII text can differ between
    // machines.
    return getMd5(message.getBytes());
  }

  public static String getMd5(String message, Charset charset) {
    return getMd5(message.getBytes(charset));
  }

  public static String getMd5(byte[] instr) {
    MessageDigest msgDigest = null;
    try {
      msgDigest = MessageDigest.getInstance("MD5");
      msgDigest.reset();
      msgDigest.update(instr);
      byte[] raw = msgDigest.digest();
      String hash = bytesToHex(raw);
      return hash;
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  public static String getSha256(String message, Charset charset) {
    return getSha256(message.getBytes(charset));
  }

  public static String getSha256(byte[] instr) {
    try {
      MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
      byte[] raw = msgDigest.digest(instr);
      String hash = bytesToHex(raw);
      return hash;
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  public static String bytesToHex(byte[] hash) {
    StringBuilder hexString = new StringBuilder(2 * hash.length);
    for (int i = 0; i < hash.length; i++) {
      // Masking with 0xff turns a negative byte into 0–255, e.g. -1 gives "ff"; a single digit
      // such as "a" for 10 is left-padded to "0a", so each byte is exactly two characters.
      String hex = Integer.toHexString(0xff & hash[i]);
      if (hex.length() == 1) {
        hexString.append('0');
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }
}
