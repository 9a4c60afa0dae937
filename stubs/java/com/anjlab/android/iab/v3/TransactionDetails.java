// Stand-in for the anjlab in-app billing library (com.anjlab.android.iab.v3): billing is a Play service that can't
// be had here and is not rebuilt. The details of a completed purchase (the stand-in completes none).
package com.anjlab.android.iab.v3;

/**
 * Empty here; the library's class carries the purchase's product and order details.
 */
public class TransactionDetails {
}
