/*
 * Provides static helpers for X.509 certificates, password-protected PKCS#8 private keys, RSA
 * signatures, Base64 text and certificate downloads, with no shared state between calls.
 * Certificates are parsed through the JCA "X.509" factory, while an encrypted key is decrypted and
 * converted through the Bouncy Castle provider registered under the name "BC". The String signing
 * and verifying overloads turn text into UTF-8 bytes and pass it through to sign or verify with
 * SHA1withRSA or SHA256withRSA, exchanging signatures as Base64 text. downloadCertificate turns a
 * 20-character serial into a directory path with buildCertificatePath and caches the fetched .cer
 * file in the JVM temp directory. Most failures are rethrown as unchecked RuntimeException,
 * wrapping the original cause.
 */
package com.belnovio.cofac.util;

import com.belnovio.cofac.main.logging.LogAppender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.springframework.util.StringUtils;

public class CertificateUtils {

    // Certificate

    public static X509Certificate loadCertificate(File file) {
        CofacUtils.requireReadableFile(file);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The X.509 factory accepts either raw DER or Base64 text framed by BEGIN/END
            // CERTIFICATE lines, and the cast holds because this factory type yields
            // X509Certificate objects.
            return (X509Certificate) certificateFactory.generateCertificate(is);
        } catch (Exception e) {
            // Any failure, whether reading the file or parsing the certificate, surfaces as an
            // unchecked exception with the original as its cause.
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Same parsing as the File overload, but from bytes already in memory, for example a decoded
     * Base64 certificate from fromBase64.
     */
    public static X509Certificate loadCertificate(byte[] encoded) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(encoded);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(is);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e1) {
            }
        }
    }

    public static DistinguishedName getSubject(X509Certificate x509Certificate) {
        return new DistinguishedName(x509Certificate.getSubjectX500Principal());
    }

    public static DistinguishedName getIssuer(X509Certificate x509Certificate) {
        return new DistinguishedName(x509Certificate.getIssuerX500Principal());
    }

    /**
     * Returns the first value listed for the attribute, converted with toString, or null when the
     * list is empty, so later values of a repeated attribute are ignored.
     */
    public static String getAttribute(DistinguishedName dn, String name) {
        List list = dn.getAttributeValues(name);
        return list.size() > 0 ? list.get(0).toString() : null;
    }

    /**
     * Encodes the DER form of the certificate as one unbroken Base64 line.
     */
    public static String encodeCertificateBase64(X509Certificate x509Certificate) {
        try {
            return toBase64(x509Certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same DER content as encodeCertificateBase64, but wrapped by toMimeBase64; a 1000-byte
     * certificate gives 1336 characters, split into 18 lines.
     */
    public static String encodeCertificateMime(X509Certificate x509Certificate) {
        try {
            return toMimeBase64(x509Certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    //Key

    public static PrivateKey loadPrivateKey(File keyFile, String password) {
        try {
            // The whole file is read into memory and must hold the DER bytes of a PKCS#8
            // EncryptedPrivateKeyInfo, since no PEM header is stripped here.
            byte[] encoded = FileUtils.readFileToByteArray(keyFile);
            return decryptPrivateKey(encoded, password);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static PrivateKey decryptPrivateKey(byte[] encoded, String password) {
        try {
            PKCS8EncryptedPrivateKeyInfo encryptPrivateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(encoded);
            JcePKCSPBEInputDecryptorProviderBuilder ipb = new JcePKCSPBEInputDecryptorProviderBuilder();
            // Both the decryptor builder and the key converter look up the provider by the name
            // "BC", so that provider must already be registered with the JCA or these steps fail.
            ipb.setProvider("BC");
            InputDecryptorProvider pkcs8Prov = ipb.build(password.toCharArray());
            PrivateKeyInfo privateKeyInfo = encryptPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            JcaPEMKeyConverter pkConverter = new JcaPEMKeyConverter();
            pkConverter.setProvider("BC");
            return pkConverter.getPrivateKey(privateKeyInfo);
        } catch (Exception e) {
            e.printStackTrace();
            // A wrong password usually shows up as a padding failure whose message contains this
            // text, so it is turned into a user-facing Spanish message saying the key file's
            // password is incorrect; other failures keep the original exception as cause.
            if (e.getMessage().contains("pad block corrupted")) {
                throw new RuntimeException("La contrase\u00f1a del archivo key es incorrecta");
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the number's hex digits as pairs and turns each pair into one char, so 0x4142 gives
     * "4142" and then "AB". Because toString(16) drops leading zeros, 0x0A41 gives the odd-length
     * "a41" and the method returns an empty string instead.
     */
    public static String hexToString(BigInteger value) {
        String hex = value.toString(16);
        // lengthy procedure to make hex to string
        if (hex.length() % 2 != 0) {
            // not a even numbered hex found
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String temp;
        int decimal;
        int i = 0;
        int len = hex.length() / 2;

        while (i < len) {
            temp = hex.substring(2 * i, 2 * i + 2);
            decimal = Integer.parseInt(temp, 16);
            sb.append((char) decimal);
            i++;
        }

        return sb.toString();
    }

    //Signature

    public static String toBase64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    public static String toMimeBase64(byte[] value) {
        // Lines are capped at 76 characters and split with the platform's line separator, so the
        // result differs between systems; the MIME encoder adds no separator after the last line.
        return Base64.getMimeEncoder(76, System.getProperty("line.separator").getBytes()).encodeToString(value);
    }

    public static byte[] fromBase64(String value) {
        // All whitespace is removed first because the basic decoder rejects any character outside
        // the Base64 alphabet, which lets MIME-wrapped or indented text decode as well.
        return Base64.getDecoder().decode(StringUtils.trimAllWhitespace(value).getBytes(StandardCharsets.UTF_8));
    }

    public static String trimWhitespace(String value) {
        return StringUtils.trimAllWhitespace(value);
    }

    public static boolean bytesEqual(byte[] data1, byte[] data2) {
        return Arrays.equals(data1, data2);
    }

    public static String signSha1(String original, PrivateKey privateKey) {
        try {
            // "UTF8" is an accepted alias of UTF-8, which every Java runtime supports, so the
            // catch below is not reached in practice.
            return signSha1(original.getBytes("UTF8"), privateKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String signSha1(byte[] original, PrivateKey privateKey) {
        return sign("SHA1withRSA", original, privateKey);
    }

    public static String signSha256(String original, PrivateKey privateKey) {
        try {
            return signSha256(original.getBytes("UTF8"), privateKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String signSha256(byte[] data, PrivateKey privateKey) {
        return sign("SHA256withRSA", data, privateKey);
    }

    /**
     * The provider argument is passed as the algorithm name, for example "SHA256withRSA", and the
     * raw signature is returned as Base64 without line breaks.
     */
    public static String sign(String provider, byte[] data, PrivateKey privateKey) {
        try {
            Signature sig = Signature.getInstance(provider);
            sig.initSign(privateKey);
            sig.update(data);
            byte[] digitalSignature = sig.sign();
            return trimWhitespace(toBase64(digitalSignature));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha1(String original, String signature, Certificate certificate) {
        try {
            return verifySha1(original.getBytes("UTF8"), signature, certificate);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha1(byte[] original, String signature, Certificate certificate) {
        return verify("SHA1withRSA", original, signature, certificate);
    }

    public static boolean verifySha256(String original, String signature, Certificate certificate) {
        try {
            return verifySha256(original.getBytes("UTF8"), signature, certificate);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySha256(byte[] original, String signature, Certificate certificate) {
        return verify("SHA256withRSA", original, signature, certificate);
    }

    /**
     * The Base64 signature is decoded with fromBase64, so whitespace or line breaks in it are
     * tolerated, and the result goes to the byte[] overload.
     */
    public static boolean verify(String provider, byte[] original, String signature, Certificate certificate) {
        return verify(provider, original, fromBase64(signature), certificate);
    }

    public static boolean verify(String provider, byte[] original, byte[] signatureBytes, Certificate certificate) {
        try {
            Signature sig = Signature.getInstance(provider);
            // Verification uses the certificate's public key; if the certificate has a critical
            // key-usage extension that excludes digital signatures, initVerify throws and this
            // method raises a RuntimeException.
            sig.initVerify(certificate);
            sig.update(original);

            // A signature that simply does not match returns false, but malformed signature bytes
            // can throw a SignatureException, which the catch turns into a RuntimeException.
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives the same result as verify("SHA256withRSA", ...) with raw signature bytes, for callers
     * that already hold decoded bytes.
     */
    public static boolean verifySha256(byte[] original, byte[] signatureBytes, Certificate certificate) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(certificate);
            sig.update(original);

            return sig.verify(signatureBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptWithPublicKey(String publicKey, byte[] data) {
        // The BEGIN header must end in a line break to be removed, while the END footer's line
        // break is optional; any other line breaks left in the Base64 body are stripped by
        // fromBase64.
        publicKey = publicKey.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
        byte[] encoded = fromBase64(publicKey);
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, which is the usual
        // body of a PEM "PUBLIC KEY" block.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);

        KeyFactory kf = null;
        try {
            kf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        PublicKey keyPublic = null;
        try {
            keyPublic = kf.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // encrypt the plain text using the public key
        Cipher cipher = null;
        try {
            // With PKCS#1 v1.5 padding, the data may be at most the key size in bytes minus 11:
            // with a 2048-bit key the limit is 245 bytes, the output is always 256 bytes, and
            // longer input raises IllegalBlockSizeException wrapped as RuntimeException.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPublic);
            byte[] encrypted = cipher.doFinal(data);
            return encrypted;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException |
                 IllegalBlockSizeException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }


    }

    public static File downloadCertificate(String urlBase, String serie, int reintentos, LogAppender logger) {
        // Checks only the length of the serial, not whether it holds digits, because
        // buildCertificatePath needs at least 18 characters to slice.
        if (serie == null || serie.length() != 20) {
            throw new RuntimeException("El numero de serie debe constar de 20 digitos");
        }
        File certificateFile = new File(System.getProperty("java.io.tmpdir"), serie + ".cer");
        // An existing file is returned as is, without downloading or parsing it, so a previously
        // fetched certificate is reused for the same serial.
        if (certificateFile.exists()) {
            return certificateFile;
        }
        StringBuilder urlString = new StringBuilder(urlBase);
        if (!urlString.toString().endsWith("/")) {
            urlString.append("/");
        }
        urlString.append(buildCertificatePath(serie));
        // For serial "12345678901234567890" the URL ends in
        // "123456/789012/34/56/78/12345678901234567890.cer".
        urlString.append(serie);
        urlString.append(".cer");
        URL cerUrl = null;
        try {
            cerUrl = new URL(urlString.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.append("ERROR: " + trimWhitespace(e.getMessage()));
            // A malformed base URL is reported through the logger and gives null rather than an
            // exception, so callers must handle a null result.
            return null;
        }
        URL cerUrl2 = null;
        try {
            // The second URL uses a fixed base with the same path; if building it fails, cerUrl2
            // stays null and only the first URL is tried.
            StringBuilder urlString2 = new StringBuilder("https://rdc.sat.gob.mx/rccf/");
            urlString2.append(buildCertificatePath(serie));
            urlString2.append(serie);
            urlString2.append(".cer");
            cerUrl2 = new URL(urlString2.toString());
        } catch (Exception e2) {}
        boolean done = false;
        // Each attempt tries the first URL, then the second one if the first fails, and the loop
        // stops at the first success; with reintentos at zero or below no attempt is made and the
        // method returns null.
        for (int i = 0; i < reintentos && !done; i++) {
            logger.append("Intento " + (i + 1) + "...");
            try {
                FileUtils.copyURLToFile(cerUrl, certificateFile);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (cerUrl2 != null) {
                    try {
                        FileUtils.copyURLToFile(cerUrl2, certificateFile);
                        done = true;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // When both URLs fail, the first URL's error message is logged, with all
                        // its whitespace removed.
                        logger.append("ERROR: " + trimWhitespace(e.getMessage()));
                    }
                } else {
                    logger.append("ERROR: " + trimWhitespace(e.getMessage()));
                }
            }
        }
        if (!done) {
            // Removes any partly written file, so a failed download does not leave a file that the
            // cache check above would return later.
            FileUtils.deleteQuietly(certificateFile);
            certificateFile = null;
        }
        return certificateFile;
    }

    public static String buildCertificatePath(String serie) {
        StringBuilder path = new StringBuilder();
        // Splits the first 18 characters into groups of 6, 6, 2, 2 and 2, each followed by a
        // slash; the last two characters of a 20-character serial do not appear in the path.
        path.append(serie.substring(0, 6));
        path.append("/");
        path.append(serie.substring(6, 12));
        path.append("/");
        path.append(serie.substring(12, 14));
        path.append("/");
        path.append(serie.substring(14, 16));
        path.append("/");
        path.append(serie.substring(16, 18));
        path.append("/");
        return path.toString();
    }
    public static final String UNSTRUCTURED_NAME_OID = "1.2.840.113549.1.9.2";
    public static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[]{
            (byte) 0x30, (byte) 0x21, (byte) 0x30,
            (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a,
            (byte) 0x05, (byte) 0x00, (byte) 0x04,
            (byte) 0x14
    };

    public static final String TEST_MESSAGE = "test_message";
}
