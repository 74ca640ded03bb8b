/*
 * Holds one decoded bitmap per piece for each side, plus a hint bitmap, in static wrappers shared
 * across the app. loadPieces is the entry point: it calls initPieces to recycle any earlier
 * bitmaps and give every field a new wrapper, decodes each drawable into its wrapper, and then
 * sets the initialed flag. getBitmap maps a PiecesType code to the matching bitmap. The fields
 * stay empty until loadPieces has run.
 */
package com.elremex.chess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the piece and hint bitmaps and keeps them, making them easy to
 * use.
 */

public class Textures {

	public static BitmapWrapper blackRook;
	public static BitmapWrapper blackKnight;
	public static BitmapWrapper blackBishop;
	public static BitmapWrapper blackKing;
	public static BitmapWrapper blackQueen;
	public static BitmapWrapper blackPawn;

	public static BitmapWrapper yellowRook;
	public static BitmapWrapper yellowKnight;
	public static BitmapWrapper yellowBishop;
	public static BitmapWrapper yellowKing;
	public static BitmapWrapper yellowQueen;
	public static BitmapWrapper yellowPawn;

	public static BitmapWrapper hints;
	/**
	 * Set true only at the end of loadPieces, after every decode has been attempted; nothing here
	 * sets it back to false, so it stays true during a later reload.
	 */
	private static boolean initialed=false;
	/**
	 * Frees the previous bitmaps before new ones are decoded, so two full sets are not held at
	 * once. All thirteen fields follow one pattern: a bitmap that is not yet recycled is recycled
	 * and dropped, and in every case the field then gets a new wrapper.
	 */
	public static void initPieces(){

		if (blackRook != null && blackRook.bmp != null) {
			if (!blackRook.bmp.isRecycled()) {
				blackRook.bmp.recycle();
				blackRook.bmp=null;
			}
			blackRook=new BitmapWrapper();
		} else {
			blackRook=new BitmapWrapper();
		}
		if (blackKnight != null && blackKnight.bmp != null) {
			if (!blackKnight.bmp.isRecycled()) {
				blackKnight.bmp.recycle();
				blackKnight.bmp=null;
			}
			blackKnight=new BitmapWrapper();
		} else {
			blackKnight=new BitmapWrapper();
		}
		if (blackBishop != null&&blackBishop.bmp != null) {
			if (!blackBishop.bmp.isRecycled()) {
				blackBishop.bmp.recycle();
				blackBishop.bmp=null;
			}
			blackBishop=new BitmapWrapper();
		} else {
			blackBishop=new BitmapWrapper();
		}
		if (blackQueen != null &&blackQueen.bmp != null ) {
			if (!blackQueen.bmp.isRecycled()) {
				blackQueen.bmp.recycle();
				blackQueen.bmp=null;
			}
			blackQueen=new BitmapWrapper();
		} else {
			blackQueen=new BitmapWrapper();
		}
		if (blackKing != null && blackKing.bmp != null) {
			if (!blackKing.bmp.isRecycled()) {
				blackKing.bmp.recycle();
				blackKing.bmp=null;
			}
			blackKing=new BitmapWrapper();
		} else {
			blackKing=new BitmapWrapper();
		}
		if (blackPawn != null && blackPawn.bmp != null ) {
			if (!blackPawn.bmp.isRecycled()) {
				blackPawn.bmp.recycle();
				blackPawn.bmp=null;
			}
			blackPawn=new BitmapWrapper();
		} else {
			blackPawn=new BitmapWrapper();
		}
		if (yellowPawn != null && yellowPawn.bmp != null) {
			if (!yellowPawn.bmp.isRecycled()) {
				yellowPawn.bmp.recycle();
				yellowPawn.bmp=null;
			}
			yellowPawn=new BitmapWrapper();
		} else {
			yellowPawn=new BitmapWrapper();
		}
		if (yellowRook != null && yellowRook.bmp != null) {
			if (!yellowRook.bmp.isRecycled()) {
				yellowRook.bmp.recycle();
				yellowRook.bmp=null;
			}
			yellowRook=new BitmapWrapper();
		} else {
			yellowRook=new BitmapWrapper();
		}
		if (yellowKnight != null&&yellowKnight.bmp != null ) {
			if (!yellowKnight.bmp.isRecycled()) {
				yellowKnight.bmp.recycle();
				yellowKnight.bmp=null;
			}
			yellowKnight=new BitmapWrapper();
		} else {
			yellowKnight=new BitmapWrapper();
		}
		if (yellowBishop != null && yellowBishop.bmp != null ) {
			if (!yellowBishop.bmp.isRecycled()) {
				yellowBishop.bmp.recycle();
				yellowBishop.bmp=null;
			}
			yellowBishop=new BitmapWrapper();
		} else {
			yellowBishop=new BitmapWrapper();
		}
		if (yellowQueen != null && yellowQueen.bmp != null) {
			if (!yellowQueen.bmp.isRecycled()) {
				yellowQueen.bmp.recycle();
				yellowQueen.bmp=null;
			}
			yellowQueen=new BitmapWrapper();
		} else {
			yellowQueen=new BitmapWrapper();
		}
		if (yellowKing != null && yellowKing.bmp != null) {
			if (!yellowKing.bmp.isRecycled()) {
				yellowKing.bmp.recycle();
				yellowKing.bmp=null;
			}
			yellowKing=new BitmapWrapper();
		} else {
			yellowKing=new BitmapWrapper();
		}

		if (hints != null && hints.bmp != null) {
			if (!hints.bmp.isRecycled()) {
				hints.bmp.recycle();
				hints.bmp=null;
			}
			hints=new BitmapWrapper();
		} else {
			hints=new BitmapWrapper();
		}

	}
	/**
	 * initPieces must run first because load writes into bmp.bmp and would fail on a null wrapper.
	 */
	public static void loadPieces(Context context) {
		initPieces();
		Resources r = context.getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Turning off inScaled keeps each bitmap at the resource's own pixel size instead of
		// scaling it for screen density.
		opts.inScaled = false;
		load(r,R.drawable.black1 ,blackRook,opts);

		load(r,R.drawable.black2,blackKnight,opts);
		load(r,R.drawable.black3,blackBishop,opts);
		load(r,R.drawable.black5,blackQueen,opts);

		load(r,R.drawable.black4,blackKing,opts);
		load(r,R.drawable.black6,blackPawn,opts);


		load(r,R.drawable.yellow1 ,yellowPawn, opts);
		load(r,R.drawable.yellow2,yellowRook,opts);

		load(r,R.drawable.yellow4,yellowKnight,opts);
		load(r,R.drawable.yellow3,yellowBishop,opts);
		load(r,R.drawable.yellow5,yellowQueen,opts);

		load(r,R.drawable.yellow6,yellowKing,opts);
		load(r,R.drawable.dot,hints,opts);

		initialed=true;
	}

	/**
	 * Recycles whatever the wrapper still holds and then stores the decoded resource; if decoding
	 * fails the wrapper holds null, which getBitmap reports as null.
	 */
	private final static void load(Resources r,int id,BitmapWrapper bmp,BitmapFactory.Options opts){

		if(bmp!=null&&bmp.bmp!=null&&!bmp.bmp.isRecycled()){
			bmp.bmp.recycle();
		}
		bmp.bmp = BitmapFactory.decodeResource(r,id,opts);

	}

	/**
	 * Decodes into a temporary bitmap and hands it to scaleFrom, which stores either that bitmap
	 * or a resized copy.
	 */
	private final static void load(Resources r,int id,BitmapWrapper bmp,BitmapFactory.Options opts,float scale){
		Bitmap tmp = BitmapFactory.decodeResource(r,id,opts);
		scaleFrom(bmp,tmp,scale);
		if (tmp!=null) {
			tmp.recycle();
		}
	}
	private static void scaleFrom(BitmapWrapper image,Bitmap bmp,float scale){
		if (image!=null && image.bmp!=null && !image.bmp.isRecycled()){
			image.bmp.recycle();
		}
		// A scale within 0.00001 of 1, such as 1.000004, counts as no scaling, so no copy is made
		// for a rounding error.
		if(scale>0.99999&&scale<1.00001){
			//scale is about 1, so use the bitmap as it is.
			image.bmp = bmp;
		}else{
			// Each side is multiplied and truncated toward zero: 100 by 80 at 0.5 becomes 50 by
			// 40, and a width of 101 also becomes 50.
			int dstWidth = (int) (bmp.getWidth() * scale);
			int dstHeight=(int) (bmp.getHeight() * scale);
			image.bmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight,true);
		}

	}
	/**
	 * A code not listed, or a wrapper that was never created or loaded, yields null, so callers
	 * must handle null before drawing.
	 */
	public static Bitmap getBitmap(int type){
		BitmapWrapper bmp=null;
		switch(type){
			case PiecesType.YELLOWKING:bmp=yellowKing;break;
			case PiecesType.YELLOWQUEEN:bmp=yellowQueen;break;
			case PiecesType.YELLOWROOK:bmp=yellowRook;break;
			case PiecesType.YELLOWBISHOP:bmp=yellowBishop;break;
			case PiecesType.YELLOWKNIGHT:bmp=yellowKnight;break;
			case PiecesType.YELLOWPAWN:bmp=yellowPawn;break;
			case PiecesType.BLACKKING:bmp=blackKing;break;
			case PiecesType.BLACKQUEEN:bmp=blackQueen;break;
			case PiecesType.BLACKROOK:bmp=blackRook;break;
			case PiecesType.BLACKBISHOP:bmp=blackBishop;break;
			case PiecesType.BLACKKNIGHT:bmp=blackKnight;break;
			case PiecesType.BLACKPAWN:bmp=blackPawn;break;
			case PiecesType.HINTS:bmp=hints;break;
		}
		if(bmp!=null&&bmp.bmp != null){
			return bmp.bmp;
		}else{
			return null;
		}
	}


	public static boolean isInitialed(){
		return initialed;
	}


}
