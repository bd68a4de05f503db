package com.zalrorel.download;

public interface AttachmentTypes
{
    /**
     * Both lists have 11 entries in the same order. They differ only at index 5.
     */
    static final String[] ATTACHMENT_TYPES_LEGACY = { "Result (edi, etc)", "Original tiff", "Original tiff signature",
                    "Viper CMS", "Generated tiff(s)", "Gateway Signature (NOT USED)", "Extra attachment", "Viper XML",
                    "Viper IDX", "Generated pdf", "Secondary result" };

    static final String[] ATTACHMENT_TYPES        = { "Result (edi, etc)", "Original tiff", "Original tiff signature",
                    "Viper CMS", "Generated tiff(s)", "Gateway signature", "Extra attachment", "Viper XML", "Viper IDX",
                    "Generated pdf", "Secondary result" };
    
    /**
     * Eleven single-bit flags, as many as there are type names. FLAG_n has value n, e.g. FLAG_32 =
     * 1 << 5 = 32.
     */
    public static final int FLAG_1    = 1;
    public static final int FLAG_2    = 1 << 1;
    public static final int FLAG_4    = 1 << 2;
    public static final int FLAG_8    = 1 << 3;
    public static final int FLAG_16   = 1 << 4;
    public static final int FLAG_32   = 1 << 5;
    public static final int FLAG_64   = 1 << 6;
    public static final int FLAG_128  = 1 << 7;
    public static final int FLAG_256  = 1 << 8;
    public static final int FLAG_512  = 1 << 9;
    public static final int FLAG_1024 = 1 << 10;
}
