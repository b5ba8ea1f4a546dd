/*
 * Stand-in for the ads SDK's ad request (an ad service): carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
