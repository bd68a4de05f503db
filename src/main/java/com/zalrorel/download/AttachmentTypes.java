/*
 * Holds two parallel arrays of eleven attachment type names and one bit flag per type. The arrays
 * differ only at index 5, where the legacy list marks the gateway signature as not used. Flags
 * combine with bitwise OR into a single int mask, and a flag's bit position is the index of its
 * name in either array.
 */
package com.zalrorel.download;

public interface AttachmentTypes
{
    static final String[] ATTACHMENT_TYPES_LEGACY = { "Result (edi, etc)", "Original tiff", "Original tiff signature",
                    "Viper CMS", "Generated tiff(s)", "Gateway Signature (NOT USED)", "Extra attachment", "Viper XML",
                    "Viper IDX", "Generated pdf", "Secondary result" };

    static final String[] ATTACHMENT_TYPES        = { "Result (edi, etc)", "Original tiff", "Original tiff signature",
                    "Viper CMS", "Generated tiff(s)", "Gateway signature", "Extra attachment", "Viper XML", "Viper IDX",
                    "Generated pdf", "Secondary result" };
    
    /**
     * Eleven single-bit flags, one per type name in the same order: the flag of the type at index i
     * is 1 << i, e.g. FLAG_GATEWAY_SIGNATURE = 1 << 5 = 32.
     */
    public static final int FLAG_RESULT                  = 1;
    public static final int FLAG_ORIGINAL_TIFF           = 1 << 1;
    public static final int FLAG_ORIGINAL_TIFF_SIGNATURE = 1 << 2;
    public static final int FLAG_CMS                     = 1 << 3;
    public static final int FLAG_GENERATED_TIFFS         = 1 << 4;
    public static final int FLAG_GATEWAY_SIGNATURE       = 1 << 5;
    public static final int FLAG_EXTRA_ATTACHMENT        = 1 << 6;
    public static final int FLAG_XML                     = 1 << 7;
    public static final int FLAG_IDX                     = 1 << 8;
    public static final int FLAG_GENERATED_PDF           = 1 << 9;
    /**
     * The highest flag is bit 10, so a mask holding all eleven types is 2047 (0x7FF).
     */
    public static final int FLAG_SECONDARY_RESULT        = 1 << 10;
}
