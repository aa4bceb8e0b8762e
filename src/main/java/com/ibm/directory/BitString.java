/*
 * Holds a bit string read from and written back to a quoted form, with one quote before the bits
 * and a quote plus B after them.
 */
package com.ibm.directory;

public class BitString
{
	private boolean[] bitValues = null;

	public BitString(String stringForm)
	{
		// The three marker characters are dropped, so "'101'B" gives three bits; any character
		// other than '1' becomes false.
		bitValues = new boolean[stringForm.length()-3];
		for (int i=0; i < stringForm.length()-3; i++)
		{
			if (stringForm.charAt(i+1) == '1')
			{
				bitValues[i] = true;
			}
			else
			{
				bitValues[i] = false;
			}
		}
	}

	public boolean[] getValues() { return bitValues; }

	public String toString()
	{
		String result = "'";

		for (int i=0; i < bitValues.length; i++)
		{
			if (bitValues[i])
			{
				result = result + "1";
			}
			else
			{
				result = result + "0";
			}

		}

		return result + "'B";
	}
}
