/*
 * Encrypts text with modular exponentiation over fixed key constants, working in blocks, and
 * returns Base64 text; decrypt reverses each step in the opposite order.
 */
package com.elremex.chess;

import com.doodlemobile.gamecenter.utils.Base64;

import java.math.BigInteger;

public class RSA {
	private static final BigInteger E = new BigInteger("139");
	private static final BigInteger N = new BigInteger("4030117739");
	private static final BigInteger D = new BigInteger("550857763");
	
	public static String encrypt(String message) {
		BigInteger m = new BigInteger(message.getBytes());
		BigInteger c = new BigInteger("0");
		//base encryption
		int b = 0; 
		// With k = N.bitLength(), message chunks hold k-1 bits, which keeps each one below N so
		// modPow can be reversed; cipher blocks may need all k bits, so they are packed k bits
		// apart.
		BigInteger bitmask = new BigInteger("2").pow(N.bitLength()-1).subtract(new BigInteger("1"));
		// compareTo == 1 means strictly greater, so the last chunk, no larger than the mask, is
		// encrypted after the loop.
		while(m.compareTo(bitmask) == 1) {
			c = c.or((m.and(bitmask).modPow(E, N)).shiftLeft(N.bitLength()*b));
			m = m.shiftRight(N.bitLength()-1);
			b++;
		}
		c = c.or(m.modPow(E, N).shiftLeft(N.bitLength()*b));
		// base64 encoding
		String s = new String(Base64.encode(c.toByteArray()));
		return s;
	}
	
	public static String decrypt(String ciphertext) {
		// base64 decoding
		BigInteger c = new BigInteger(Base64.decode(ciphertext.getBytes()));
		BigInteger m = new BigInteger("0");
		// base decryption
		int b = 0;
		// Reads k-bit cipher blocks and places each decrypted chunk (k-1) bits apart, the inverse
		// of the packing in encrypt.
		BigInteger bitmask = new BigInteger("2").pow(N.bitLength()).subtract(new BigInteger("1"));
		while(c.compareTo(bitmask) == 1) {
			m = m.or(c.and(bitmask).modPow(D, N).shiftLeft((N.bitLength()-1)*b));
			c = c.shiftRight(N.bitLength());
			b++;
		}
		m = m.or(c.modPow(D, N).shiftLeft((N.bitLength()-1)*b));
		
		String s = new String(m.toByteArray());
		return s;
	}
}
