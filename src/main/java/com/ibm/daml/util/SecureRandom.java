package com.ibm.daml.util;

import com.rsa.jsafe.JSAFE_SecureRandom;

/**
 * Shared random source built lazily once per class loader.
 */
public class SecureRandom
{

	private JSAFE_SecureRandom random;
	private static SecureRandom instance = null;
	private static final String MD5_RANDOM = "MD5Random";
	private static final String JAVA = "Java";

	/**
	 * Creates the underlying random generator and seeds it;
	 * on any failure the generator is left null.
	 */
	private SecureRandom()
	{
		try
		{
			// Any failure here, including a missing provider, leaves random null, so
			// generateRandomBytes will then throw NullPointerException.
			random = JSAFE_SecureRandom.getInstance( MD5_RANDOM, JAVA );
			random.autoseed();
		}
		catch ( Exception e )
		{
			random = null;
		}
	}

	/**
	 * @return the shared instance
	 */
	public static SecureRandom getInstance()
	{
		if ( instance == null )
		{
			// The class object serves as the lock for creating the single instance.
			synchronized ( SecureRandom.class )
			{
				// Checked again under the lock so two threads racing past the first test create
				// only one instance.
				if ( instance == null )
					instance = new SecureRandom();
			}
		}

		return instance;
	}

	/**
	 * @param count number of bytes to generate
	 * @return the random bytes
	 */
	public byte[] generateRandomBytes( int count )
	{
		// Returns count random bytes from the seeded generator.
		return random.generateRandomBytes( count );
	}
}
