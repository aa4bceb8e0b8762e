package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;
import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

class PkcsUtil {
	/**
	 * This routine performs the Base64 decode operation on the content of the
	 * specified file and writes the decoded bytes back to the same file.
	 * 
	 */
	void base64Decode(String filename) throws IOException, NamingException {
		JSAFE_Recode jsafeRecode = null;

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(filename);
			// available() is taken as the whole file size, and a single read is assumed to fill
			// the array.
			byte[] input = new byte[fis.available()];
			fis.read(input, 0, input.length);
			jsafeRecode = JSAFE_Recode.getInstance("Base64-64", "Java");
			jsafeRecode.decodeInit();

			int length = jsafeRecode
					.getOutputBufferSize(input.length);

			byte[] result = new byte[length];
			int n = jsafeRecode.decodeUpdate(input, 0, input.length,
					result, 0);
			// decodeFinal writes after the n bytes already produced, so n ends up as the exact
			// decoded length, which may be less than the buffer.
			n += jsafeRecode.decodeFinal(result, n);

			// The same file is opened for output only after the whole input is in memory, since
			// opening truncates it.
			fos = new FileOutputStream(filename);
			fos.write(result, 0, n);

			jsafeRecode.clearSensitiveData();
		} catch (JSAFE_InvalidParameterException e) {
			throw new DAMLNamingException(e.getMessage(), e);
		} catch (JSAFE_UnimplementedException e) {
			throw new DAMLNamingException(e.getMessage(), e);
		} catch (JSAFE_InvalidUseException e) {
			throw new DAMLNamingException(e.getMessage(), e);
		} catch (JSAFE_InputException e) {
			throw new DAMLNamingException(e.getMessage(), e);
		} finally {
			try {
				// If fis is null, the NullPointerException is caught and logged, and fos is then
				// left unclosed.
				fis.close();
				fos.close();
			} catch (Throwable t) {
				Logger.getInstance().logException(Level.DEBUG_MIN,
						this,
						"base64Decode",
						t,
						t.getMessage());
			}
		}

	}

	/**
	 * Strip out PEM notation headers and trailers to produce a pure DER format
	 * key file.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	void stripHeaderTrailer(String filename) throws IOException {
		// Only lines exactly equal to the certificate markers are dropped.
		final String StartCertificateString = "-----BEGIN CERTIFICATE-----";
		final String EndCertificateString = "-----END CERTIFICATE-----";
		String line;

		BufferedReader bf = null;
		BufferedWriter bw = null;
		Vector vector = new Vector();

		try {
			InputStreamReader is = new InputStreamReader(new FileInputStream(
					filename));
			bf = new BufferedReader(is);

			while ((line = bf.readLine()) != null) {
				if (line.compareTo(StartCertificateString) != 0
						&& line.compareTo(EndCertificateString) != 0) {
					vector.addElement(line);
				}
			}

			// Every line is buffered first because this reopens and truncates the file that was
			// just read.
			OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(
					filename));
			bw = new BufferedWriter(os);

			Enumeration e = vector.elements();

			while (e.hasMoreElements()) {
				bw.write((String) e.nextElement());
				bw.newLine();
			}

			bw.flush();
		} finally {
			try {
				// A failure closing bf skips closing bw; both errors are only logged.
				bf.close();
				bw.close();
			} catch (Throwable t) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this,
						"stripHeaderTrailer", t, t.getMessage());
			}
		}
	}

	/**
	 * Modify the private key format to conform to PKCS#8. The function reads
	 * the private key from the specified file, which must already be base64
	 * decoded, wraps it with the PKCS#8 encapsulation fields and writes the
	 * DER encoded result back to the same file.
	 * 
	 * @param filename
	 * @throws IOException
	 * @throws NamingException
	 */
	void pkcs1ToPkcs8(String filename) throws IOException, NamingException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(filename);
			byte[] inputBA = new byte[fis.available()];
			fis.read(inputBA, 0, inputBA.length);
			SequenceContainer seq = new SequenceContainer(0, true, 0);
			EndContainer endSeq = new EndContainer();
			SequenceContainer seq2 = new SequenceContainer(0, true, 0);
			EndContainer endSeq2 = new EndContainer();
			// Builds SEQUENCE { INTEGER 0, SEQUENCE { rsa OID, NULL }, OCTET STRING key }, the
			// PKCS#8 wrapper round the raw key bytes.
			OIDContainer oid = new OIDContainer(0, true, 0, "RSA", -1, -1);

			// NULL algorithm parameters
			EncodedContainer nullEnc = new EncodedContainer(
					65536, false, 5, null, 0, 0);

			IntegerContainer intCont = new IntegerContainer(
					0, true, 0, 0);
			OctetStringContainer octet = new OctetStringContainer(
					0, true, 0, inputBA, 0,
					inputBA.length);
			// Order matters: each EndContainer closes the most recent open sequence, so the inner
			// algorithm sequence must end before the octet string.
			byte[] asnArray = ASN1.derEncode(new ASN1Container[] {
					seq, intCont, seq2, oid, nullEnc, endSeq2, octet,
					endSeq });

			fos = new FileOutputStream(filename);
			fos.write(asnArray, 0, asnArray.length);
		} catch (ASN_Exception e) {
			throw new DAMLNamingException(e.getMessage(), e);
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

	}

}
