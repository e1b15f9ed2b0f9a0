// Stand-in for Google Play services vision (not available from any registry here);
// barcodes are decoded with zxing.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    /**
     * Play services' Barcode has more fields.
     */
    public String displayValue;
}
