/*
 * Loads X.509 certificates, reads their names and expiry, and decrypts a password-protected PKCS#8
 * private key through Bouncy Castle. It signs and verifies data with RSA over SHA-1 or SHA-256,
 * and encrypts small payloads with an RSA public key. Every certificate source (file, Base64 text
 * or bytes) ends in readCertificate(InputStream), which closes the stream it is given. Signatures
 * are produced as single-line Base64, and verification accepts Base64 with line breaks because
 * decodeBase64 strips whitespace first. Failures reach callers as unchecked RuntimeException, so
 * no method declares checked exceptions.
 */
package com.belnovio.certs;

import com.belnovio.common.util.LocalDateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Holds no state: every member is static, so the methods can be called from any thread in any
 * order.
 */
public class CertificateUtils {

    public static final String ATTRIBUTE_OID = "1.2.840.113549.1.9.2";

    public static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[] {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 // SHA-1: 1.3.14.3.2.26
    };
    public static final String TEST_MESSAGE = "test_message";

    /**
     * The null, existence and readability checks run in that order, so each case gets its own
     * Spanish message before any stream is opened.
     */
    public static X509Certificate loadCertificate(File file) {

        if (file == null) {
            throw new RuntimeException("El archivo es inválido");
        }

        if (!file.exists()) {
            throw new RuntimeException("El archivo no existe");
        }

        if (!file.canRead()) {
            throw new RuntimeException("El archivo no se puede leer");
        }

        // The stream is closed twice, by try-with-resources and by readCertificate's finally
        // block; closing an already closed FileInputStream has no effect.
        try (InputStream is = new FileInputStream(file)) {
            return readCertificate(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Uses the strict basic decoder rather than decodeBase64, so line breaks, spaces or PEM header
     * lines in the input make decoding throw IllegalArgumentException before parsing starts.
     */
    public static X509Certificate parseCertificate(String encodedCertificate) {
        byte[] cert = Base64.getDecoder().decode(encodedCertificate);
        return readCertificate(cert);
    }

    public static X509Certificate readCertificate(byte[] cert) {
        try (InputStream bais = new ByteArrayInputStream(cert)) {
            return readCertificate(bais);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses one certificate from the stream, which is always closed afterwards, even on success,
     * so callers must not reuse it; errors from close are ignored.
     */
    public static X509Certificate readCertificate(InputStream stream) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(stream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each call wraps the certificate's principal in a new DistinguishedName; nothing is cached.
     */
    public static DistinguishedName getSubjectName(X509Certificate certificate) {
        return new DistinguishedName(certificate.getSubjectX500Principal());
    }

    public static DistinguishedName getIssuerName(X509Certificate certificate) {
        return new DistinguishedName(certificate.getIssuerX500Principal());
    }

    public static LocalDateTime getExpiryDate(X509Certificate certificate) {
        return LocalDateUtils.toLocalDateTime(certificate.getNotAfter());
    }

    /**
     * Only compares the current time against notAfter, converted by LocalDateUtils; notBefore and
     * the issuer chain are not checked, and a time exactly equal to expiry counts as invalid.
     */
    public static boolean isValid(X509Certificate cert) {
        return LocalDateTime.now().isBefore(getExpiryDate(cert));
    }

    /**
     * Returns the first value's toString for the given OID, or null when the name has no entry for
     * it.
     */
    public static String getFirstValue(DistinguishedName name, String oid) {
        final List rdn = name.getValues(oid);
        if (rdn.size() > 0) {
            return rdn.get(0).toString();
        }
        return null;
    }

    public static String encodeCertificate(X509Certificate cert) {
        try {
            return encodeBase64(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole file is read into memory and must contain the DER bytes of an encrypted PKCS#8
     * structure, which the PKCS8EncryptedPrivateKeyInfo constructor parses.
     */
    public static PrivateKey loadPrivateKey(File file, String aPassword) {
        try {
            byte[] encodedPrivateKey = FileUtils.readFileToByteArray(file);
            return decryptPrivateKey(encodedPrivateKey, aPassword);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both the decryptor and the key converter look up the provider by the name "BC", so Bouncy
     * Castle must be registered with the JCA first. A null password fails at toCharArray and is
     * wrapped like any other error.
     */
    public static PrivateKey decryptPrivateKey(byte[] encryptedPrivateKey, String password) {
        try {
            final PKCS8EncryptedPrivateKeyInfo encInfo;
            encInfo = new PKCS8EncryptedPrivateKeyInfo(encryptedPrivateKey);
            JcePKCSPBEInputDecryptorProviderBuilder builder = new JcePKCSPBEInputDecryptorProviderBuilder();
            builder.setProvider("BC");
            final InputDecryptorProvider decProv = builder.build(password.toCharArray());
            PrivateKeyInfo decPrivateKeyInfo = encInfo.decryptPrivateKeyInfo(decProv);

            PrivateKey privateKey;
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            converter.setProvider("BC");
            privateKey = converter.getPrivateKey(decPrivateKeyInfo);

            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
            // A wrong password fails while unpadding (the root cause's message), so it is mapped to
            // a readable error; any other failure is rethrown wrapped.
            if (ExceptionUtils.getRootCauseMessage(e).contains("pad block corrupted")) {
                throw new RuntimeException("La contraseña del archivo key es incorrecta");
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders the number as hex and turns each two-digit pair into a char from 0 to 255. For
     * 0x4142, "4142" gives 'A' then 'B', so the result is "AB". toString drops leading zeros, so
     * 0x0A41 yields "a41", whose odd length returns an empty string.
     */
    public static String toByteString(BigInteger bigInt) {
        //Obtener HexString
        final String nHex = bigInt.toString(16);

        if (nHex.length() % 2 != 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        final int count = nHex.length() / 2;
        for (int i = 0; i < count; i++) {
            String pair = nHex.substring((2 * i), (2 * i) + 2);
            long value = Long.parseLong(pair, 16);
            sb.append((char) value);
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encodeBase64Mime(byte[] data) {
        // Splits output into 76-character lines joined by the platform line separator, so the text
        // differs between Windows and Unix hosts.
        return Base64.getMimeEncoder(76, System.getProperty("line.separator").getBytes()).encodeToString(data);
    }

    /**
     * Wraps Base64 text in MIME lines, as the byte[] form does for raw data.
     */
    public static String encodeBase64Mime(String base64) {
        // Decoding first tolerates whitespace or existing line breaks in the input before it is
        // rewrapped.
        return encodeBase64Mime(decodeBase64(base64));
    }

    public static byte[] decodeBase64(String data) {
        // Strips every whitespace character first, so MIME-wrapped or PEM-body Base64 decodes with
        // the strict basic decoder.
        return Base64.getDecoder().decode(StringUtils.deleteWhitespace(data));
    }

    public static String removeWhitespace(String data) {
        return StringUtils.deleteWhitespace(data);
    }

    /**
     * Two null arrays compare equal; a null and a non-null array do not.
     */
    public static boolean bytesEqual(byte[] aB1, byte[] aB2) {
        return Arrays.equals(aB1, aB2);
    }

    public static String signSha1(String data, PrivateKey key) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            return signSha1(data.getBytes("UTF8"), key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String signSha1(byte[] data, PrivateKey key) {
        return signWithAlgorithm("SHA1withRSA", data, key);
    }

    public static String signSha256(String data, PrivateKey key) {
        try {
            return signSha256(data.getBytes("UTF8"), key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String signSha256(byte[] data, PrivateKey key) {
        return signWithAlgorithm("SHA256withRSA", data, key);
    }

    /**
     * Signs the whole buffer in one update and returns the raw signature as Base64. An RSA
     * signature is as long as the modulus: a 2048-bit key gives 256 bytes, which is 344 Base64
     * characters.
     */
    public static String signWithAlgorithm(String algorithm, byte[] data, PrivateKey key) {
        try {
            Signature rsa = Signature.getInstance(algorithm);
            rsa.initSign(key);
            rsa.update(data);
            return removeWhitespace(encodeBase64(rsa.sign()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha1(String data, String signature, Certificate certificate) {
        try {
            return verifySha1(data.getBytes("UTF8"), signature, certificate);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha1(byte[] data, String signature, Certificate certificate) {
        return verifyBase64Signature("SHA1withRSA", data, signature, certificate);
    }

    public static boolean verifySha256(String data, String signature, Certificate certificate) {
        try {
            return verifySha256(data.getBytes("UTF8"), signature, certificate);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha256(byte[] data, String signature, Certificate certificate) {
        return verifyBase64Signature("SHA256withRSA", data, signature, certificate);
    }

    /**
     * Decoding happens outside any try block, so malformed Base64 surfaces as an unwrapped
     * IllegalArgumentException.
     */
    public static boolean verifyBase64Signature(String algorithm, byte[] data, String base64Signature, Certificate certificate) {
        return verifyWithAlgorithm(algorithm, data, decodeBase64(base64Signature), certificate);
    }

    /**
     * A signature that does not match returns false; exceptions arise only from setup failures or
     * signature bytes the algorithm cannot parse. initVerify takes the public key from the
     * certificate.
     */
    public static boolean verifyWithAlgorithm(String algorithm, byte[] data, byte[] signature, Certificate certificate) {
        try {
            Signature sig = Signature.getInstance(algorithm);
            sig.initVerify(certificate);
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes raw signature bytes rather than Base64 and follows the same steps as
     * verifyWithAlgorithm with SHA256withRSA.
     */
    public static boolean verifySha256(byte[] data, byte[] signature, Certificate certificate) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(certificate);
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts either PEM text or bare Base64 of a DER SubjectPublicKeyInfo. Decoding and key
     * parsing run before encryption, so a bad key fails before any data is touched.
     */
    public static byte[] encryptWithPublicKey(String base64PublicKey, byte[] data) {
        String publicKeyPEM = base64PublicKey;
        // Strip the PEM header and footer lines before decoding
        publicKeyPEM = publicKeyPEM.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");

        // Lines inside the PEM body are removed by decodeBase64. A header with a label other than
        // PUBLIC KEY is not stripped, and its hyphens then make decoding fail.
        byte[] derPublicKey = decodeBase64(publicKeyPEM);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(derPublicKey);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        PublicKey pubKey;
        try {
            pubKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        try {
            // PKCS#1 v1.5 padding takes 11 bytes of the block, so a 2048-bit key encrypts at most
            // 245 bytes into a 256-byte result. Longer data throws IllegalBlockSizeException,
            // which is wrapped. The padding is random, so equal inputs give different ciphertexts.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
