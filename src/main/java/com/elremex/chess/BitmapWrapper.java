/*
 * Pairs a bitmap with a per-instance id taken from a static counter, incremented on each
 * construction.
 */
package com.elremex.chess;

import android.graphics.Bitmap;

public class BitmapWrapper
{
	public Bitmap bmp;
	public int getId()
	{
		return id;
	}
	private static int incrementId = 0;
	private final int id;
	public BitmapWrapper()
	{
		id = incrementId++;
	}
}
