/*
 * Stand-in for the licensing library's parsed server response (the library is not served here):
 * only its type is used.
 */
package com.google.android.vending.licensing;

public class ResponseData {
}
