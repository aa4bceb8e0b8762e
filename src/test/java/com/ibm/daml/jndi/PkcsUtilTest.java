package com.ibm.daml.jndi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.naming.NamingException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PkcsUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is drained before waitFor, so a full pipe cannot stall keytool.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	/**
	 * A PEM certificate from keytool -rfc, as RSASocketConnection converts a CA file: the
	 * markers stripped, then Base64 decoded in place to the certificate's DER bytes.
	 */
	@Test
	public void pemCertificateBecomesDer() throws Exception {
		File dir = tmp.getRoot();
		String store = new File(dir, "ca.p12").getPath();
		String pem = new File(dir, "ca.pem").getPath();
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA",
				"-keystore", store, "-storepass", "changeit");
		// -rfc writes the certificate as PEM text between BEGIN and END markers.
		keytool("-exportcert", "-rfc", "-alias", "ca", "-file", pem, "-keystore", store, "-storepass", "changeit");
		PkcsUtil util = new PkcsUtil();
		// Order matters: the markers must be gone before the remaining text is Base64 decoded.
		// Both steps rewrite the file in place.
		util.stripHeaderTrailer(pem);
		util.base64Decode(pem);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "changeit".toCharArray());
		// The file must now hold exactly the DER encoding of the certificate in the store.
		assertArrayEquals(ks.getCertificate("ca").getEncoded(), Files.readAllBytes(new File(pem).toPath()));

		// a file that is not Base64 gives a NamingException (loadCACertificates then skips it)
		File bad = new File(dir, "bad.pem");
		// The space and "!" are not Base64 characters.
		Files.write(bad.toPath(), "-----BEGIN CERTIFICATE-----\nnot base64!\n-----END CERTIFICATE-----\n".getBytes());
		util.stripHeaderTrailer(bad.getPath());
		try {
			util.base64Decode(bad.getPath());
			fail("decoded a file that is not Base64");
		} catch (NamingException e) {
		}
	}

	/**
	 * A DER PKCS#1 RSA key, wrapped in place as PKCS#8, reads back with KeyFactory.
	 */
	@Test
	public void pkcs1KeyBecomesPkcs8() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The 26-byte offset below depends on this key size, since the header's length fields grow
		// with the key.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		byte[] pkcs8 = pair.getPrivate().getEncoded();
		// The JDK's PKCS#8 encoding of a key this size is a 26-byte header (SEQUENCE, version,
		// rsaEncryption with NULL, OCTET STRING tag and length) then the PKCS#1 key.
		byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
		File key = tmp.newFile("client.pkcs1");
		Files.write(key.toPath(), pkcs1);
		new PkcsUtil().pkcs1ToPkcs8(key.getPath());
		byte[] converted = Files.readAllBytes(key.toPath());
		// The wrapper pkcs1ToPkcs8 adds must match the JDK's header byte for byte.
		assertArrayEquals(pkcs8, converted);
		assertEquals(pair.getPrivate(), KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(converted)));
	}
}
