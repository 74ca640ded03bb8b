/* Stand-in for the game-centre service's Base64 helper, which can't be had here: hands on to android.util.Base64. */
package com.doodlemobile.gamecenter.utils;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
