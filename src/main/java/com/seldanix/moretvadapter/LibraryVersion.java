/*
 * Holds the adapter's library version name and version code as string constants.
 */
package com.seldanix.moretvadapter;

public class LibraryVersion {
	final public static String SERVICE_VERNAME = "1.0.1.9999";
	final public static String SERVICE_VERCODE = "5057";
}
