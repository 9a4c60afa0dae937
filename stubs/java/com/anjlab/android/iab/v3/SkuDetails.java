// Stand-in for the anjlab in-app billing library (com.anjlab.android.iab.v3): billing is a Play service that can't
// be had here and is not rebuilt. A product listing; the stand-in has none to give.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    /**
     * Nothing sets it here; the library fills it from the product listing.
     */
    public String priceText;
}
