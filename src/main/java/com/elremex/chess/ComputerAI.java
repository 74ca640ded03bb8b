/*
 * Creates one shared ComputerPlayer in a static field on the first set call.
 */
package com.elremex.chess;

import com.elremex.chess.engine.ComputerPlayer;

public class ComputerAI {
	public static ComputerPlayer computer;
	private ComputerAI(){}
	
	public static void set(){
		if(computer == null){
			computer = new ComputerPlayer();
		}
	}
}
