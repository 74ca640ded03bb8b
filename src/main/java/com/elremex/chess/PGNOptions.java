/*
 * Groups boolean flags for viewing, importing and exporting PGN games. The constructor creates all
 * three groups with every flag false except exp.moveNrAfterNag, which is set to true.
 */
package com.elremex.chess;

public class PGNOptions {

	public Viewer view;
	public Import imp;
	public Export exp;

	public PGNOptions(){
		view = new Viewer();
		imp = new Import();
		exp = new Export();
		
		exp.moveNrAfterNag = true;
	}

	public static class Import {

		public boolean comments;
		public boolean variations;
		public boolean nag;

	}

	public static class Export {

		public boolean comments;
		public boolean variations;
		public boolean nag;
		public boolean clockInfo;
		public boolean moveNrAfterNag;
		public boolean pgnPromotions;
		public boolean playerAction;

	}

	public static class Viewer {

		public boolean comments;
		public boolean variations;
		public boolean nag;
		public boolean headers;

	}
}
