/*
 * Translates between the text tokens of a statement line and the LINESTATE and COMMAND enums, and
 * sorts commands by whether they take a block. It also builds default statement text for new
 * lines. The token mappings are exact inverses, so getCommand(getCommandString(c)) returns c for
 * every command, with DUMMY included through the empty string. makeStmt output has the same
 * space-separated form that Element.fromString parses.
 */
package com.prinotra.mtask.sourcecontrol;

import android.content.Context;

import com.prinotra.mtask.R;

public class TSKCommand {
	/**
	 * The trailing comment on each constant gives the token getLineStateString writes for it.
	 */
	public enum LINESTATE {
		ENABLE, // o
		DISABLE, // x
		BLANK   // -
	}
	
	public enum COMMAND {
		DUMMY,
		MAIN,
		EXIT,
		BEGIN,
		END,
		COMMENT,
		
		COMPUTE,
		LOAD,
		LABEL,
		JUMP,
		IF,
		ELSEIF,
		ELSE,
		WHILE_1_,
		WHILE,
		FOR,
		BREAK,
		WAIT,
		
		CALLBACK,
		FUNCTION,
		CALL,
		RETURN
	}
	
	/**
	 * Anything other than "o" or "x", null included, reads as BLANK.
	 */
	public static LINESTATE getLineState(String strState) {
		return "o".equals(strState)? LINESTATE.ENABLE : 
				"x".equals(strState)? LINESTATE.DISABLE : LINESTATE.BLANK;
	}
	
	public static String getLineStateString(LINESTATE state) {
		return LINESTATE.ENABLE==state? "o" :
			    LINESTATE.DISABLE==state? "x" : "-";
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Main" or any unknown token yields DUMMY.
	 */
	public static COMMAND getCommand(String strCommand) {
		return "main".equals(strCommand)? COMMAND.MAIN : 
			"exit".equals(strCommand)? COMMAND.EXIT : 
			"begin".equals(strCommand)? COMMAND.BEGIN : 
			"end".equals(strCommand)? COMMAND.END : 
			"//".equals(strCommand)? COMMAND.COMMENT : 
			
			"compute".equals(strCommand)? COMMAND.COMPUTE : 
			"load".equals(strCommand)? COMMAND.LOAD : 
			"label".equals(strCommand)? COMMAND.LABEL : 
			"jump".equals(strCommand)? COMMAND.JUMP : 
			"if".equals(strCommand)? COMMAND.IF : 
			"elseif".equals(strCommand)? COMMAND.ELSEIF : 
			"else".equals(strCommand)? COMMAND.ELSE : 
			"while(1)".equals(strCommand)? COMMAND.WHILE_1_ : 
			"while".equals(strCommand)? COMMAND.WHILE : 
			"for".equals(strCommand)? COMMAND.FOR : 
			"break".equals(strCommand)? COMMAND.BREAK : 
			"wait".equals(strCommand)? COMMAND.WAIT : 
			
			"callback".equals(strCommand)? COMMAND.CALLBACK : 
			"function".equals(strCommand)? COMMAND.FUNCTION : 
			"call".equals(strCommand)? COMMAND.CALL : 
			"return".equals(strCommand)? COMMAND.RETURN : 
			
			COMMAND.DUMMY;
	}
	
	public static String getCommandString(COMMAND cmd) {
		return cmd==COMMAND.MAIN? "main" :
			cmd==COMMAND.EXIT? "exit" :
			cmd==COMMAND.BEGIN? "begin" :
			cmd==COMMAND.END? "end" :
			cmd==COMMAND.COMMENT? "//" :
			
			cmd==COMMAND.COMPUTE? "compute" :
			cmd==COMMAND.LOAD? "load" :
			cmd==COMMAND.LABEL? "label" :
			cmd==COMMAND.JUMP? "jump" :
			cmd==COMMAND.IF? "if" :
			cmd==COMMAND.ELSEIF? "elseif" :
			cmd==COMMAND.ELSE? "else" :
			cmd==COMMAND.WHILE_1_? "while(1)" :
			cmd==COMMAND.WHILE? "while" :
			cmd==COMMAND.FOR? "for" :
			cmd==COMMAND.BREAK? "break" :
			cmd==COMMAND.WAIT? "wait" :
			
			cmd==COMMAND.CALLBACK? "callback" :
			cmd==COMMAND.FUNCTION? "function" :
			cmd==COMMAND.CALL? "call" :
			cmd==COMMAND.RETURN? "return" : "";
	}
	
	public static boolean canHaveBlock(String cmd) {
		return canHaveBlock(getCommand(cmd));
	}
	
	/**
	 * Commands that may open a nested block; this set shares no member with mustHaveBlock.
	 */
	public static boolean canHaveBlock(COMMAND cmd) {
		return cmd==COMMAND.IF || cmd==COMMAND.ELSEIF || cmd==COMMAND.ELSE || cmd==COMMAND.WHILE_1_ ||
				cmd==COMMAND.WHILE || cmd==COMMAND.FOR;
	}
	
	public static boolean mustHaveBlock(String cmd) {
		return mustHaveBlock(getCommand(cmd));
	}
	
	/**
	 * Commands that always own a block body.
	 */
	public static boolean mustHaveBlock(COMMAND cmd) {
		return cmd==COMMAND.MAIN || cmd==COMMAND.FUNCTION || cmd==COMMAND.CALLBACK;
	}
	
	public static String makeStmt(Context context, String cmd) {
		return makeStmt(context, getCommand(cmd));
	}
	
	/**
	 * New lines always start enabled with "o". Commands in the exclusion list get only their
	 * keyword, e.g. "o else", while others get "?" or localized default parameters, e.g. IF gives
	 * "o if param_src:? lop:== param_src:? rop:then".
	 */
	public static String makeStmt(Context context, COMMAND cmd) {
			String stmt = "o " + getCommandString(cmd);
			// append default parameters for commands that take any
			if(cmd!=COMMAND.MAIN && cmd!=COMMAND.EXIT && cmd!=COMMAND.BEGIN && 
					cmd!=COMMAND.END && cmd!=COMMAND.ELSE && cmd!=COMMAND.WHILE_1_ &&
					cmd!=COMMAND.BREAK && cmd!=COMMAND.CALLBACK && cmd!=COMMAND.RETURN) {
				// Element.fromString keeps everything after "o // " as one parameter, so the whole
				// param_text entry survives with its spaces.
				if(cmd==COMMAND.COMMENT) {
					stmt += " param_text:" + context.getString(R.string.default_comment);
				}
				else if(cmd==COMMAND.COMPUTE) {
					stmt += " param_dest:? param_src:? aop:+ param_src:?";
				}
				else if(cmd==COMMAND.LOAD) {
					stmt += " param_dest:? param_src:?";
				}
				else if(cmd==COMMAND.LABEL) {
					stmt += " laddr_src:" + context.getString(R.string.default_name);
				}
				else if(cmd==COMMAND.JUMP) {
					stmt += " laddr_dest:" + context.getString(R.string.default_name);
				}
				else if(cmd==COMMAND.IF || cmd==COMMAND.ELSEIF || cmd==COMMAND.WHILE ||
						cmd==COMMAND.WAIT) {
					// WAIT shares the condition template of IF, ELSEIF and WHILE.
					stmt += " param_src:? lop:== param_src:? rop:then";
				}
				else if(cmd==COMMAND.FOR) {
					stmt += " param_var:? param_src:? param_src:?";
				}
				else if(cmd==COMMAND.FUNCTION) {
					stmt += " faddr_src:" + context.getString(R.string.default_name);
				}
				else if(cmd==COMMAND.CALL) {
					stmt += " faddr_dest:" + context.getString(R.string.default_name);
				}
			}


			// DUMMY passes the exclusion test but matches no branch, so it returns "o " with an
			// empty command.
			return stmt;
	}
}
