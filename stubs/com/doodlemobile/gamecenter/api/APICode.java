/* Stand-in for the game-centre service's result codes, which can't be had here. */
package com.doodlemobile.gamecenter.api;

public class APICode {
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	public static final int NETWORK_UNREACHABLE = 2;
}
