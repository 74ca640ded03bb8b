/*
 * Holds board width, height, square width and scale in static fields that set overwrites together.
 */
package com.elremex.chess;

/**
 * Provides constant board-specific information required by many classes,
 */
public class BoardInfo
{
	public static int BOARD_WIDTH;
	public static int BOARD_HEIGHT;
	public static double SQR_WIDTH;
	public static double SCALE;
	public static void set( int boardWidth, int boardHeight, double sqrwidth, double scale )
	{
		BOARD_WIDTH = boardWidth;
		BOARD_HEIGHT = boardHeight;
		SQR_WIDTH = sqrwidth;
		SCALE = scale;
	}
}
