/*
 * Converts between byte arrays and URL-safe Base64 text, where '-' and '_' stand in for '+' and
 * '/'. decode swaps those characters back, restores the '=' padding from the length and passes the
 * result to the licensing library's decoder. encode runs the library's web-safe encoder, then
 * applies the same character swaps.
 */
package net.zetetic.strip.text;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

public class Base64URLSafe
{
	private String trimEnd(String source, char[] trimChars)
	{	
		StringBuilder builder = new StringBuilder(source);

		boolean continueTrimming = true;
		int index = source.length() - 1;
		
		// loop on end characters while we're still trimming and our index is non-negative
		while(index != -1 && continueTrimming)
		{
			char currentCharacter = source.charAt(index);
			boolean shouldReplaceCharacter = false;

			for (char trimChar : trimChars) 
			{
				if(currentCharacter == trimChar)
				{
					builder.replace(index, index, "");
					shouldReplaceCharacter = true;
				}
			}
				
			continueTrimming = shouldReplaceCharacter;
			
			index--;
		}
		
		return builder.toString();
	}
	
	public byte[] decode(String data)
	{
		try
		{
			data = data.replace('_', '/');
			data = data.replace('-', '+');
			
			// Padding is rebuilt from the remainder: "QQ" has length 2, so it becomes "QQ=="; a
			// length of 3 gets one '='; 0 and 1 are passed through unchanged.
			switch(data.length() % 4)
			{
				case 2:
					data += "==";
					break;
					
				case 3:
					data += "=";
					break;
			}

			return Base64.decode(data);
		}
		catch (Base64DecoderException e)
		{
			// Malformed input yields null rather than an exception, so callers must check for it.
			return null;
		}
	}

	public String encode(byte[] data)
	{
		String encoded = Base64.encodeWebSafe(data, false);
		char[] padding = {'='};
		
		encoded = trimEnd(encoded, padding);
		
		encoded = encoded.replace('+', '-');
		encoded = encoded.replace('/', '_');

		return encoded;
	}
}
