/*
 * Envelopes data with BouncyCastle CMS and opens it again. encrypt parses one PEM certificate,
 * encrypts the message for that recipient and returns the DER encoding as Base64 text. decrypt
 * opens a Base64-encoded BKS keystore, takes the private key under its first alias and unwraps the
 * content for the first recipient. The methods share no state, and each call registers the BC
 * provider itself. Any failure is printed and rethrown as a plain Exception that keeps only the
 * message.
 */
package com.garrovo;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.encoders.Base64;

public class PKCS7 {
	
	/**
	 * Parses certificatePem into an in-memory BKS keystore under an empty alias, then reads it
	 * back as an X509Certificate so that it can be used as the sole recipient.
	 */
	public static String encrypt(String certificatePem, byte[] message) throws Exception {
		CMSEnvelopedData enveloped = null;
		try {
		    KeyStore keystore = null;
		    String alias = "";

		    InputStream inStream = new ByteArrayInputStream(certificatePem.getBytes());
		    if (inStream != null) {
		        Security.addProvider(new BouncyCastleProvider());
		        // The BC provider has to be registered by the line above before it can be named
		        // here, or getInstance throws NoSuchProviderException.
		        keystore = KeyStore.getInstance("BKS", "BC");

		        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		        Certificate certificate = cf.generateCertificate(inStream);
		        // Loading with a null stream initialises an empty keystore, and
		        // setCertificateEntry on a keystore that was never loaded throws
		        // KeyStoreException.
		        keystore.load(null, "".toCharArray());
		        keystore.setCertificateEntry(alias, certificate);

		        inStream.close();
		    }
		    // Adding a provider whose name is already installed leaves the provider list
		    // unchanged, so repeated calls do not stack copies.
		    Security.addProvider(new BouncyCastleProvider());
		    X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

		    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		    // Key transport wraps the random content key with the certificate's public key.
		    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));

		    CMSTypedData data = new CMSProcessableByteArray(message);
		    // Each call gets a fresh AES-128 content key in CBC mode from this builder.
		    OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build();
		    enveloped = gen.generate(data, encryptor);
		    
		    return new String(Base64.encode(enveloped.getEncoded()), "UTF-8");

		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * message must be the raw DER bytes of a CMS enveloped structure, so the Base64 text returned
	 * by encrypt has to be decoded first. bksPassword opens the keystore and privateKeyPwd
	 * recovers the key entry.
	 */
	public static String decrypt(String keystoreBase64, String privateKeyPwd, byte[] message, String bksPassword) throws Exception {
		byte[] contents = null;
	    try {
	        Security.addProvider(new BouncyCastleProvider());
	        byte [] decoded = Base64.decode(keystoreBase64);
	        InputStream is = new ByteArrayInputStream(decoded);

	        KeyStore keystore = KeyStore.getInstance("BKS");
	        keystore.load(is, bksPassword.toCharArray()); 
	        // Only the first alias is used; on an empty keystore nextElement throws
	        // NoSuchElementException, which the last catch rewraps.
	        String alias = keystore.aliases().nextElement();
	        PrivateKey key = (PrivateKey) keystore.getKey(alias, privateKeyPwd.toCharArray());
	        
	        CMSEnvelopedData enveloped = new CMSEnvelopedData(message);
	        Collection recip = enveloped.getRecipientInfos().getRecipients();
	        // Only the first recipient is tried, and it must use key transport; any other
	        // recipient type causes a ClassCastException, which the last catch rewraps.
	        KeyTransRecipientInformation rinfo = (KeyTransRecipientInformation)recip.iterator().next();
	        contents = rinfo.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
	        // The recovered bytes are turned into a String with the platform default charset.
	        return new String(contents);
	    }
	    catch (FileNotFoundException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (CertificateException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (IOException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (NoSuchAlgorithmException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (CMSException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (KeyStoreException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (UnrecoverableKeyException ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    	throw new Exception(ex.getMessage());
	    }
	}
}
