/*
 * Writes a generated test certificate and its encrypted key to a temporary folder and loads them
 * back through CertificateUtils. It then proves the pair by signing and verifying. A second test
 * checks the Spanish error messages for a wrong password, a missing file and key bytes read as a
 * certificate.
 */
package com.belnovio.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading a CSD / e.firma from its .cer and .key files as the certificate settings do: decrypt the
 * key, read the certificate, its 20-digit serial and RFC, prove the pair by signing, and seal.
 */
class CertificateUtilsTest {

	/**
	 * This is shared with CfdiXmlTest, which seals an invoice with the same key and certificate.
	 */
	static final TestCsd CSD = new TestCsd();

	/**
	 * JUnit creates and deletes this folder for each test, so files from one test never reach
	 * another.
	 */
	@TempDir
	File dir;

	@Test
	void loadsACsdAndSealsWithIt() throws Exception {
		File cer = new File(dir, "csd.cer");
		File key = new File(dir, "csd.key");
		Files.write(cer.toPath(), CSD.certificate.getEncoded());
		Files.write(key.toPath(), CSD.keyFile);

		X509Certificate certificate = CertificateUtils.loadCertificate(cer);
		PrivateKey privateKey = CertificateUtils.loadPrivateKey(key, TestCsd.PASSWORD);
		assertEquals(TestCsd.SERIE, CertificateUtils.toByteString(certificate.getSerialNumber()));
		assertTrue(CertificateUtils.isValid(certificate));
		// The subject is read in RFC 1779 form, and its OID.2.5.4.45 value is the test RFC
		// followed by " / " and a second identifier.
		assertEquals(TestCsd.RFC + " / XIQB891116QE4", CertificateUtils.getFirstValue(
				new DistinguishedName(certificate.getSubjectX500Principal(), X500Principal.RFC1779), "OID.2.5.4.45"));
		assertNotNull(CertificateUtils.getFirstValue(CertificateUtils.getIssuerName(certificate), CertificateUtils.ATTRIBUTE_OID));

		// the pair check of the settings screens, and a seal over a cadena original
		String signature = CertificateUtils.signSha1(CertificateUtils.TEST_MESSAGE, privateKey);
		assertTrue(CertificateUtils.verifySha1(CertificateUtils.TEST_MESSAGE, signature, certificate));
		// Adding one character makes the same signature fail, so verification covers the exact
		// text.
		assertFalse(CertificateUtils.verifySha1(CertificateUtils.TEST_MESSAGE + "x", signature, certificate));
		String cadena = "||4.0|A|17|2024-05-02T10:15:00|1160.00||";
		String sello = CertificateUtils.signSha256(cadena, privateKey);
		assertTrue(CertificateUtils.verifySha256(cadena, sello, certificate));

		// the certificate is kept in the settings as Base64 and read back from there
		X509Certificate stored = CertificateUtils.parseCertificate(CertificateUtils.encodeCertificate(certificate));
		assertEquals(certificate, stored);
		// Both Base64 routes, the plain one used for the settings and the MIME-wrapped one, must
		// give back an equal certificate.
		assertEquals(certificate, CertificateUtils.readCertificate(
				CertificateUtils.decodeBase64(CertificateUtils.encodeBase64Mime(certificate.getEncoded()))));
	}

	@Test
	void refusesAWrongPasswordAndMissingFiles() {
		RuntimeException wrong = assertThrows(RuntimeException.class,
				() -> CertificateUtils.decryptPrivateKey(CSD.keyFile, "otra"));
		assertEquals("La contraseña del archivo key es incorrecta", wrong.getMessage());
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> CertificateUtils.loadCertificate(new File(dir, "no.cer")));
		assertEquals("El archivo no existe", missing.getMessage());
		// Key file bytes are not a certificate, so reading them as one throws rather than
		// returning null.
		assertThrows(RuntimeException.class, () -> CertificateUtils.readCertificate(CSD.keyFile));
	}
}
