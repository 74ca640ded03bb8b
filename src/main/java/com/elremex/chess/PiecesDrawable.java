/*
 * Pairs one piece type with its bitmap from Textures and its drawn height. The height is the base
 * height from PiecesType times BoardInfo.SCALE, truncated to int, so a rook at scale 1.5 gets 74 ×
 * 1.5 = 111.
 */
package com.elremex.chess;

import android.graphics.Bitmap;

public class PiecesDrawable {

	private int type;
	public int piece_height;
	public Bitmap drawable;
	
	private double scale;
	
	public PiecesDrawable(int type){
		
		this.type = type;
		// Must be read before setPieceHeight, which multiplies by it.
		scale = BoardInfo.SCALE;
		setPieceHeight();
		setBitmap();
	}

	public void setBitmap(){
		this.drawable = Textures.getBitmap(type);
	}
	
	public void  setPieceHeight(){
		
		// Both colours of a piece share one base height. A type outside 1 to 13 matches no case,
		// so piece_height stays 0.
		switch(type){
		
		case PiecesType.YELLOWROOK:
			piece_height = (int)(PiecesType.ROOKHEIGHT * this.scale);
			break;
		case PiecesType.YELLOWKNIGHT:
			piece_height = (int)(PiecesType.KNIGHTHEIGHT * this.scale);
			break;
		case PiecesType.YELLOWQUEEN:
			piece_height = (int)(PiecesType.QUEENHEIGHT * this.scale);
			break;
		case PiecesType.YELLOWKING:
			piece_height = (int)(PiecesType.KINGHEIGHT * this.scale);
			break;
		case PiecesType.YELLOWPAWN:
			piece_height = (int)(PiecesType.PAWNHEIGHT * this.scale);
			break;
		case PiecesType.YELLOWBISHOP:
			piece_height = (int)(PiecesType.BISHOPHEIGHT * this.scale);
			break;				
		case PiecesType.BLACKROOK:
			piece_height = (int)(PiecesType.ROOKHEIGHT * this.scale);
			break;
		case PiecesType.BLACKKNIGHT:
			piece_height = (int)(PiecesType.KNIGHTHEIGHT * this.scale);
			break;
		case PiecesType.BLACKQUEEN:
			piece_height = (int)(PiecesType.QUEENHEIGHT * this.scale);
			break;
		case PiecesType.BLACKKING:
			piece_height = (int)(PiecesType.KINGHEIGHT * this.scale);
			break;
		case PiecesType.BLACKPAWN:
			piece_height = (int)(PiecesType.PAWNHEIGHT * this.scale);
			break;
		case PiecesType.BLACKBISHOP:
			piece_height = (int)(PiecesType.BISHOPHEIGHT * this.scale);
			break;
		case PiecesType.HINTS:
			piece_height = (int)(PiecesType.HINTSHEIGHT * this.scale);
			break;	
		}
	}

}
