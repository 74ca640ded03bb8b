package com.elremex.chess;

/** ARGB colors by index; 6 highlights the current move in the move list. */
public class ColorTheme {
	private static final ColorTheme inst = new ColorTheme();
	private final int[] colors = new int[7];

	private ColorTheme() {
		colors[6] = 0xFF6E8FC9;
	}

	public static ColorTheme instance() {
		return inst;
	}

	public int getColor(int colorType) {
		return colors[colorType];
	}
}
