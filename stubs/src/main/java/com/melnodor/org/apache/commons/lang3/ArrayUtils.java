/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.org.apache.commons.lang3;

/** Hands on to commons-lang3's ArrayUtils. */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
