/*
 * Creates one throwaway RSA key and everything a SAT-style test needs from it: a certificate
 * signed with that same key, and the key again as an encrypted .key file. The constructor
 * registers BC, generates the pair from a seeded generator, builds the certificate, then encrypts
 * the private key, so all three public fields describe one key.
 */
package com.belnovio.certs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;

/**
 * A throwaway RSA key and self-signed certificate shaped like a SAT CSD/e.firma (serial of 20 ASCII
 * digits, RFC in x500UniqueIdentifier, issuer with unstructuredName), for tests only.
 */
public class TestCsd {

	public static final String RFC = "EKU9003173C9";
	public static final String SERIE = "30001000000500003416";
	public static final String PASSWORD = "12345678a";

	public final X509Certificate certificate;
	public final PrivateKey privateKey;
	/** The private key as a SAT .key file: PKCS#8 encrypted with PASSWORD. */
	public final byte[] keyFile;

	public TestCsd() {
		try {
			// As the program's launcher does, before any .key is read.
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			// Seeded before its first use, so the standard SHA1PRNG repeats its output; the same
			// instance later also feeds the .key encryption.
			random.setSeed(20240502L);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, random);
			KeyPair pair = generator.generateKeyPair();
			X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE)
					.addRDN(BCStyle.CN, "AC DE PRUEBAS")
					.addRDN(BCStyle.UnstructuredName, "responsable: PRUEBAS")
					.build();
			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
					.addRDN(BCStyle.CN, "ESCUELA KEMPER URGATE")
					.addRDN(new ASN1ObjectIdentifier("2.5.4.45"), RFC + " / XIQB891116QE4")
					.build();
			// Valid from one day (86_400_000 ms) before now to 365 days after, so the certificate
			// is current whenever the tests run.
			Date from = new Date(System.currentTimeMillis() - 86_400_000L);
			Date to = new Date(System.currentTimeMillis() + 365L * 86_400_000L);
			// The serial is the unsigned number whose bytes are SERIE's ASCII codes: its hex
			// starts 3330303031 and reads back as the 20 digits.
			BigInteger serial = new BigInteger(1, SERIE.getBytes(StandardCharsets.US_ASCII));
			certificate = new JcaX509CertificateConverter().getCertificate(
					new JcaX509v3CertificateBuilder(issuer, serial, from, to, subject, pair.getPublic())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
			privateKey = pair.getPrivate();
			keyFile = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(privateKey.getEncoded()))
					.build(new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.DES3_CBC).setProvider("BC")
							.setRandom(random).setPassword(PASSWORD.toCharArray()).build())
					.getEncoded();
		} catch (Exception e) {
			// Checked failures surface unchecked, so the fields can stay final and callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}
}
