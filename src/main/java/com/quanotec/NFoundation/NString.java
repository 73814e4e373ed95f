/*
 * Exposes a native string object to Java. Every instance method is native, and most return further
 * NString, NArray, NData or NRange values, so calls can be chained (trim, then split) before
 * jString turns the result into a Java String. Static factories build instances from nothing, from
 * a Java String, from NData with an encoding, or from a file with an encoding. The class declares
 * no instance fields; the int constants below are passed as search options or encoding arguments.
 */
package com.quanotec.NFoundation;

public class NString extends NObject {

    /**
     * Each search flag is a distinct single bit (1, 2, 4, 8, 64), so flags can be combined with |:
     * NCaseInsensitiveSearch | NBackwardsSearch gives 5. The int result widens unchanged to the
     * long searchopt parameter of rangeOfString and compare.
     */
    public static final int NCaseInsensitiveSearch        = 1;
    public static final int NLiteralSearch                = 2;
    public static final int NBackwardsSearch              = 4;
    public static final int NAnchoredSearch               = 8;
    public static final int NNumericSearch                = 64;

    /**
     * These identifiers go into the int encoding parameter of dataUsingEncoding, stringWithData,
     * stringWithContentsOfFile and the percent-escape methods.
     */
    public static final int NASCIIStringEncoding = 1;
    public static final int NNEXTSTEPStringEncoding = 2;
    public static final int NJapaneseEUCStringEncoding = 3;
    public static final int NUTF8StringEncoding = 4;
    public static final int NISOLatin1StringEncoding = 5;
    public static final int NSymbolStringEncoding = 6;
    public static final int NNonLossyASCIIStringEncoding = 7;
    public static final int NShiftJISStringEncoding = 8;
    public static final int NISOLatin2StringEncoding = 9;
    public static final int NUTF16StringEncoding = 10;
    /**
     * These hex literals have the top bit set, so as Java ints they are negative numbers; they
     * still pass unchanged through the int encoding parameters.
     */
    public static final int NUTF16BigEndianStringEncoding = 0x90000100;
    public static final int NUTF16LittleEndianStringEncoding = 0x94000100;
    public static final int NUTF32StringEncoding = 0x8c000100;
    public static final int NUTF32BigEndianStringEncoding = 0x98000100;
    public static final int NUTF32LittleEndianStringEncoding = 0x9c000100;
    public static final int NProprietaryStringEncoding = 65536;
    public static final int NWindowsCP1251StringEncoding = 11;
    public static final int NWindowsCP1252StringEncoding = 12;
    public static final int NWindowsCP1253StringEncoding = 13;
    public static final int NWindowsCP1254StringEncoding = 14;
    public static final int NWindowsCP1250StringEncoding = 15;
    public static final int NISO2022JPStringEncoding = 21;
    public static final int NMacOSRomanStringEncoding = 30;

    public NString(NObjectNonExistent nonExistent) {
        super(nonExistent);
    }

    public native NString substringToIndex (long index);
    public native NString substringFromIndex (long index);
    public native NString substringWithRange (NRange range);
    public native long length ();
    public native String jString();
    @Override
    public native Object jObject();
    public native NString stringByTrimmingWhitespaces();
    public native boolean hasPrefix (NString prefix);
    public native boolean hasSuffix (NString suffix);
    public native NString stringByReplacingCharactersInRangeWithString(NRange range, NString str);
    public native NArray componentsSeparatedByString (NString separator);
    public native NData dataUsingEncoding (int encoding);
    public native NString decomposedStringWithCanonicalMapping();
    public native NString decomposedStringWithCompatibilityMapping();
    public native NString precomposedStringWithCanonicalMapping();
    public native NString precomposedStringWithCompatibilityMapping();
    /**
     * Returns one Java char, a single 16-bit UTF-16 unit, for a long index.
     */
    public native char charAtIndex(long index);
    public native NString lowercaseString();
    public native NString uppercaseString();
    public native NString pathExtension();
    public native NArray pathComponents();
    public native NString genericPathname();
    public native NString pathnameWithSeparator (NString separator);
    public native NRange rangeOfString(NString str);
    public native NRange rangeOfString(NString str, long searchopt);
    public native NRange rangeOfString(NString str, long searchopt, NRange searchrange);
    public native long compare(NString str);
    public native long compare(NString str, long searchopt);
    public native long compare(NString str, long searchopt, NRange searchrange);
    public native long integerValue();
    public native double doubleValue();
    public native NString stringByAddingPercentEscapesUsingEncoding(int encoding);
    public native NString stringByReplacingPercentEscapesUsingEncoding(int encoding);
    public native NString stringByAppendingPathComponent(NString str);
    public native NString stringByAppendingString(NString str);
    public native NString stringByDeletingLastPathComponent();
    public native NString stringByDeletingPathExtension();
    public native NString lastPathComponent();
    public native NString stringByReplacingOccurrencesOfString(NString str, NString to);
    public native NString stringByReplacingOccurrencesOfString(NString str, NString to, long opt, NRange range);

    public native int intValue();
    public native long int64Value();
    /**
     * A Java long is signed, so a uint64Value result of 2^63 or more arrives as a negative long;
     * use Long.toUnsignedString or Long.compareUnsigned to read it correctly.
     */
    public native long uint64Value();

    public static native NString string ();
    public static native NString stringWithJString (String jString);
    public static native NString stringWithData(NData data, int encoding);
    public static native NString stringWithContentsOfFile(NString filename, int encoding);

    /**
     * hash, description and jObject are all marked as overrides of NObject methods.
     */
    @Override
    public native long hash();
    @Override
    public native NString description();
}
