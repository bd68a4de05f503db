package com.zalrorel.xml;

import com.app.logging.LogWriter;

/**
 * Encoder/decoder common interface for xml text.
 *
 */
public abstract class XmlEscaper {

	/**
	 * The escapers hold no mutable state, so one shared instance of each is enough.
	 */
	private static final XmlEscaper TEXT_ESCAPER = new TextEscaper();
	private static final XmlEscaper DECIMAL_ESCAPER = new DecimalEscaper();
	private static final XmlEscaper HEX_ESCAPER = new HexEscaper();
	
	/**
	 * Unescape the body of a reference to its characters.
	 * @param reference the reference body, without '&' and ';'.
	 * @return the characters it stands for.
	 */
	public abstract char[] unescape(String reference);
	
	/**
	 * Returns a XmlEscaper, that escape or unescape the given Xml reference based on an
	 * internal table of char values.
	 * @return XmlEscaper an escaper text implementation.
	 */
	public static XmlEscaper textEscaper(){
		return TEXT_ESCAPER;
	}

	/**
	 * Returns a XmlEscaper, that escape or unescape the decimal value of a given
	 * Xml reference (i.e. &#128;).
	 * 
	 * @return XmlEscaper the decimal escaper implementation.
	 */
	public static XmlEscaper decimalEscaper() {
		return DECIMAL_ESCAPER;
	}

	/**
	 * Returns a XmlEscaper, that escape or unescape the hexadecimal value of a given
	 * Xml reference (i.e. &#x80;).
	 * 
	 * @return XmlEscaper the hex escaper implementation.
	 */
	public static XmlEscaper hexEscaper() {
		return HEX_ESCAPER;
	}

	private static final class TextEscaper extends XmlEscaper{

		@Override
        public char[] unescape(String reference) {
		    return XmlEntity.charsFor(reference);
        }
	}

	/**
	 * Decodes a numeric reference body: the first prefixLength characters are dropped and the rest
	 * is parsed in radix. For the hex escaper, "#x41" gives 0x41 = 65, returned as 'A'. The input
	 * must not end with ';'.
	 */
	private static class NumericEscaper extends XmlEscaper{

		private final int radix;
		private final int prefixLength;

		private NumericEscaper(int radix, int prefixLength){
			this.radix = radix;
			this.prefixLength = prefixLength;
		}
		
		@Override
        public char[] unescape(String reference) {
		    try{
		        return Character.toChars(Integer.parseInt(reference.substring(prefixLength), radix));
		    }catch(IllegalArgumentException iae){
		        LogWriter.log(new Object[]{"Illegal xml escaping string found:" + reference});
		    }
		    // Bad digits or an invalid code point are logged and yield null, which callers must
		    // handle.
		    return null;
        }
	}
	
	private static final class HexEscaper extends NumericEscaper{
		HexEscaper(){
			super(16,2);
		}
	}

	private static final class DecimalEscaper extends NumericEscaper{
		DecimalEscaper(){
			super(10,1);
		}
	}
	
}
