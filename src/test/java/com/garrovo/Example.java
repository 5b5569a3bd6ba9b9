package com.garrovo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Base64;

/** Envelopes a message for a PEM certificate, then opens it with the key in a BKS keystore. */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: Example <certificate.pem> <keystore.bks> <keyPassword> <keystorePassword> <message>");
			System.exit(2);
		}
		String certificatePem = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
		// decrypt wants the keystore as Base64 text.
		String keystoreBase64 = Base64.toBase64String(Files.readAllBytes(Paths.get(args[1])));

		String envelope = PKCS7.encrypt(certificatePem, args[4].getBytes("UTF-8"));
		System.out.println(envelope);
		// decrypt needs the envelope decoded to bytes, with the key password second and the store
		// password fourth.
		System.out.println(PKCS7.decrypt(keystoreBase64, args[2], Base64.decode(envelope), args[3]));
	}
}
