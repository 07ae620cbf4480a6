/*
 * Holds one parsed statement line as a line-state flag, a command and its parameter tokens. It is
 * converted from and back to the space-separated text form through TSKCommand lookups.
 */
package com.prinotra.mtask.sourcecontrol;

import static com.prinotra.mtask.sourcecontrol.TSKCommand.getCommand;
import static com.prinotra.mtask.sourcecontrol.TSKCommand.getCommandString;
import static com.prinotra.mtask.sourcecontrol.TSKCommand.getLineState;
import static com.prinotra.mtask.sourcecontrol.TSKCommand.getLineStateString;

import com.prinotra.mtask.sourcecontrol.TSKCommand.COMMAND;
import com.prinotra.mtask.sourcecontrol.TSKCommand.LINESTATE;

import java.util.ArrayList;
import java.util.List;

public class Element {
	public int level;
	public int lineNumber;
	public LINESTATE lineState;
	public COMMAND command;
	public List<String> paramList;

	public Element() {
		level = 0;
		// -1 marks an element whose line number was never supplied; only the two-argument
		// constructor sets it.
		lineNumber = -1;
		lineState = LINESTATE.BLANK;
		command = COMMAND.DUMMY;
		paramList = new ArrayList<String>();
	}
	
	public Element(int line, String str) {
		this();
		lineNumber = line;
		fromString(str);
	}
	
	public Element(String str) {
		this();
		fromString(str);
	}
	
	/**
	 * Parameters are appended without clearing the list, so a second call adds to the tokens from
	 * the first call.
	 */
	public void fromString(String str) {
		String[] token = str.split(" ");
		if(token[0]!=null) lineState = getLineState(token[0]);
		if(token.length>1) command = getCommand(token[1]);
		if(command==COMMAND.COMMENT) {
			// Keeps the raw text after the five-character prefix, e.g. "o // hi there" yields one
			// parameter "hi there" with its spaces intact.
			paramList.add(str.substring(5));
		}
		else {
			if(token.length > 2) {
				for(int i=2;i<token.length;i++) {
					paramList.add(token[i]);
				}	
			}
		}
	}
	
	@Override
	public String toString() {
		String retStr = getLineStateString(lineState) + " ";
		retStr += getCommandString(command);
		if(paramList.size()>0) {
			for(int i=0;i<paramList.size();i++) {
				retStr += " " + paramList.get(i);
			}
		}
		
		return retStr;
	}
	
	
}
