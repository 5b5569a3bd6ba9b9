/*
 * Tests that PKCS7.encrypt and PKCS7.decrypt round-trip a message using a fresh RSA key pair and a
 * self-signed certificate. The one-time setup fills two shared static fields: the certificate as
 * PEM text, and a BKS keystore as Base64 whose entry uses "keyPass" and whose store uses
 * "storePass". Each test makes an envelope from the PEM, then checks the cipher, the recovered
 * text, or that bad input throws.
 */
package com.garrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7Test {

	private static String certificatePem;
	private static String keystoreBase64;

	@BeforeClass
	public static void makeKeystore() throws Exception {
		// Registers the "BC" provider, which KeyStore.getInstance("BKS", "BC") below needs in
		// order to be found.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		Date now = new Date();
		// Issuer and subject share one name, so the certificate is self-signed; 86400000 ms (24 ×
		// 60 × 60 × 1000) makes it valid for one day.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		StringWriter pem = new StringWriter();
		JcaPEMWriter writer = new JcaPEMWriter(pem);
		writer.writeObject(cert);
		// Closing flushes the writer, so the StringWriter holds the complete PEM before it is
		// read.
		writer.close();
		certificatePem = pem.toString();

		KeyStore keystore = KeyStore.getInstance("BKS", "BC");
		// Loading with nulls creates an empty keystore, which must happen before setKeyEntry.
		keystore.load(null, null);
		keystore.setKeyEntry("key", pair.getPrivate(), "keyPass".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keystore.store(out, "storePass".toCharArray());
		keystoreBase64 = Base64.toBase64String(out.toByteArray());
	}

	@Test
	public void decryptOpensWhatEncryptEnvelopedWithAes128Cbc() throws Exception {
		byte[] envelope = Base64.decode(PKCS7.encrypt(certificatePem, "hello world".getBytes("UTF-8")));

		assertEquals(CMSAlgorithm.AES128_CBC.getId(), new CMSEnvelopedData(envelope).getEncryptionAlgOID());
		assertEquals("hello world", PKCS7.decrypt(keystoreBase64, "keyPass", envelope, "storePass"));
	}

	@Test
	public void encryptRefusesTextThatIsNoCertificate() {
		assertThrows(Exception.class, () -> PKCS7.encrypt("not a certificate", "hello".getBytes()));
	}

	@Test
	public void decryptRefusesWrongKeystorePassword() throws Exception {
		byte[] envelope = Base64.decode(PKCS7.encrypt(certificatePem, "hello".getBytes()));

		// The key password stays correct, so the failure comes only from the wrong store password.
		assertThrows(Exception.class, () -> PKCS7.decrypt(keystoreBase64, "keyPass", envelope, "wrongPass"));
	}
}
