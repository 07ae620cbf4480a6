/*
 * Compiles the enabled, non-comment task-source lines in TSKCommon.srcList into a text assembly
 * listing and then into byte values, with an encoding that depends on TSKCommon.cm_version and
 * TSKCommon.platform. compile drives three stages over one source tree: checkBasicRule validates
 * structure and collects routine and label names, makeASMList walks the tree again and writes
 * mnemonic lines into asmList, and makeBinary assembles those lines into binList in two passes.
 * Each stage reports problems through addError into errorList, and compile only runs a later stage
 * while that list is empty. All state lives in static fields, so one compile should finish before
 * another starts, and callers read asmList, binList and errorList afterwards.
 */
package com.prinotra.mtask.sourcecontrol;

import com.prinotra.mtask.R;
import com.prinotra.mtask.SetAuxCtrl;
import com.prinotra.mtask.SetCMCtrl;
import com.prinotra.mtask.SetDXLCtrl;
import com.prinotra.mtask.SetMotionCtrl;
import com.prinotra.mtask.SetSmartCtrl;
import com.prinotra.mtask.sourcecontrol.TSKCommand.COMMAND;
import com.prinotra.mtask.sourcecontrol.TSKCommand.LINESTATE;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TSKCompiler
{
	public static enum ERROR {
		NOT_AVAILABLE
	}
	
	/**
	 * Assembly text from makeASMList, one instruction or label per entry; makeBinary splits each
	 * entry on single spaces and consumes operand tokens by position, so every operand string
	 * built by toASMParam must keep the token layout makeBinary expects.
	 */
	public static List<String> asmList = new ArrayList<String>();
	/**
	 * Assembled output, one byte value per entry; multi-byte numbers are written low byte first.
	 */
	public static List<Integer> binList = new ArrayList<Integer>();
	/**
	 * Errors of the last compile as "line::resourceId" strings; compile clears it first and checks
	 * it between stages.
	 */
	public static List<String> errorList = new ArrayList<String>();
	
	/**
	 * Routine names found by checkBasicRule: the command string for main and callback, the
	 * declared name for a function; used to detect duplicates and to resolve call targets.
	 */
	private static ArrayList<String> funcList = new ArrayList<String>();
	/**
	 * Labels declared inside each routine, keyed like funcList, so a label name only has to be
	 * unique within its own routine.
	 */
	private static Hashtable<String, ArrayList<String>> labelTable = new Hashtable<String, ArrayList<String>>();
	/**
	 * Callback node found in the second walk of checkBasicRule, or null when the program has none.
	 */
	private static TreeNode callbackTree;
	/**
	 * Estimated byte size of the callback body, -1 when there is no callback.
	 */
	private static int callbackSize;
	/**
	 * Number of device reads (param_src on the devices listed in checkCallbackParam) inside the
	 * callback.
	 */
	private static int callbackReadCount;
	
	/**
	 * Runs the stages in order; asmList and binList are only rebuilt when the earlier stages leave
	 * errorList empty, so after a failed compile they still hold an earlier run's output and
	 * callers must check errorList first.
	 */
	public static void compile()
	{
		ArrayList<Element> tempList = new ArrayList<Element>();
		TreeNode srcTree;
		
		errorList.clear();
		
		// Disabled and comment lines are dropped before the tree is built; the kept elements keep
		// their own lineNumber values, which later become label names and error positions.
		for (int i = 0; i < TSKCommon.srcList.size(); i++)
		{
			if (TSKCommon.srcList.get(i).lineState == LINESTATE.ENABLE &&
					TSKCommon.srcList.get(i).command != COMMAND.COMMENT)
			{
				tempList.add(TSKCommon.srcList.get(i));
			}
		}
		
		srcTree = TSKCommon.makeSrcTree(tempList);
		checkBasicRule(srcTree);
		
		// toASMParam can add errors (unsupported device, address out of range) while makeASMList
		// runs, hence the second check before makeBinary.
		if (errorList.size() <= 0)
		{
			makeASMList(srcTree);
			
			if (errorList.size() <= 0)
			{
				makeBinary();
			}
		}
	}
	
	private static void addError(int lineNum, int rid)
	{
		lineNum = lineNum < 0 ? 0 : lineNum;
		
		errorList.add(String.valueOf(lineNum) + "::" + String.valueOf(rid));
	}
	
	/**
	 * Returns how many bytes an operand takes in the non-1.0 encoding, matching the sizes
	 * makeBinary counts; it is only used to estimate callbackSize. Parameters are colon-separated:
	 * kind, then device or type, then further fields.
	 */
	private static int getParamLength(String param)
	{
		String paramSplit[] = param.split(":");
		
		if (paramSplit[0].equals("param_dest") || paramSplit[0].equals("param_src"))
		{
			// The devices listed here count 4 bytes; var counts 2 (tag plus index) and any other
			// kind, which toASMParam renders as const, counts 5 (tag plus four value bytes).
			if (paramSplit[1].equals("cm") ||
				paramSplit[1].equals("motion") ||
				paramSplit[1].equals("motor") ||
				paramSplit[1].equals("motor2") ||
				paramSplit[1].equals("motor3") ||
				paramSplit[1].equals("motor4") ||
				paramSplit[1].equals("s1") ||
				paramSplit[1].equals("ir_array") ||
				paramSplit[1].equals("matrix") ||
				paramSplit[1].equals("aux") ||
				paramSplit[1].equals("smart"))
			{
				return 4;
			}
			else if (paramSplit[1].equals("cm_custom"))
			{
				if (TSKCommon.isNumber(paramSplit[3]))
					return 4;
				return 3;
			}
			else if (paramSplit[1].equals("custom") || paramSplit[1].equals("rcustom"))
			{
				if (TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4]))
					return 4;
				else if (!TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4]))
					return 4;
				else if (TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4]))
					return 3;
				else if (!TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4]))
					return 3;
			}
			else if (paramSplit[1].equals("var"))
				return 2;
			else
				return 5;
		}
		else if (paramSplit[0].equals("param_var"))
		{
			return 2;
		}
		else if (paramSplit[0].equals("aop") || paramSplit[0].equals("lop") || paramSplit[0].equals("rop"))
		{
			// Operators and connectors are one byte each.
			return 1;
		}
		
		// Any other parameter kind counts as one byte.
		return 1;
	}

	/**
	 * Validates the tree before any code is generated. The first walk checks block structure and
	 * registers routines and labels; the second walk resolves jump and call targets, which needs
	 * the first walk finished because a label or function may be declared after its use; the last
	 * part checks the callback body and estimates its size.
	 */
	private static void checkBasicRule(TreeNode srcTree)
	{
		// An empty tree gets only this error and none of the walks run.
		if (!srcTree.getRoot().hasChild())
		{
			addError(0, R.string.err_main_not_found);
		}
		else
		{
			/*
			 *  basic search
			 */
			funcList.clear();
			// Both registries are reset on every compile so names from an earlier program are not
			// reported as duplicates.
			labelTable.clear();
			
			srcTree.getRoot().walkTree(new TreeNodeCallback()
			{
				@Override
				public int handleTreeNode(TreeNode node)
				{
					Element e = node.getElement();
					Element child = new Element();
					
					// A "?" anywhere in the element's text marks a parameter that has not been
					// filled in.
					if (e.toString().indexOf("?") >= 0)
					{
						addError(e.lineNumber, R.string.err_not_def_param);
					}

					// Commands that require a block must have BEGIN as first child; with no child
					// at all the exception is reported as a missing subline one line below the
					// command, and the BEGIN test then runs against the freshly constructed
					// Element.
					if (TSKCommand.mustHaveBlock(e.command))
					{
						try
						{
							child = node.getFirstChild().getElement();
						}
						catch (Exception ex)
						{
							addError(e.lineNumber + 1, R.string.err_no_subline);
							ex.printStackTrace();
						}
						
						if (child.command != COMMAND.BEGIN)
							addError(child.lineNumber, R.string.err_no_begin);
					}

					// Commands that may take a block either start with BEGIN or take a single
					// following statement, and that statement may not itself open a block or be a
					// label.
					if (TSKCommand.canHaveBlock(e.command))
					{
						try
						{
							child = node.getFirstChild().getElement();
						}
						catch (Exception ex)
						{
							addError(e.lineNumber + 1, R.string.err_no_subline);
							ex.printStackTrace();
						}
						
						if (child.command != COMMAND.BEGIN)
						{
							if (TSKCommand.canHaveBlock(child.command) || TSKCommand.mustHaveBlock(child.command) || child.command == COMMAND.LABEL)
							{
								addError(child.lineNumber, R.string.err_must_within_block);
							}
						}
					}
					
					// main and callback are registered under their command strings, may each
					// appear once and may not be nested, i.e. sit above level 1.
					if (e.command == COMMAND.MAIN)
					{
						if (funcList.contains(TSKCommand.getCommandString(e.command)))
						{
							addError(e.lineNumber, R.string.err_main_duplicate);
						}
						else
						{
							funcList.add(TSKCommand.getCommandString(e.command));
							labelTable.put(TSKCommand.getCommandString(e.command), new ArrayList<String>());
						}
						
						if (node.getLevel() > 1)
						{
							addError(e.lineNumber, R.string.err_main_within_block);
						}
					}
					else if (e.command == COMMAND.CALLBACK)
					{
						if (funcList.contains(TSKCommand.getCommandString(e.command)))
						{
							addError(e.lineNumber, R.string.err_callback_duplicate);
						}
						else
						{
							funcList.add(TSKCommand.getCommandString(e.command));
							labelTable.put(TSKCommand.getCommandString(e.command), new ArrayList<String>());
						}
						
						if (node.getLevel() > 1)
						{
							addError(e.lineNumber, R.string.err_callback_within_block);
						}
					}
					else if (e.command == COMMAND.FUNCTION)
					{
						// Functions are registered under the second colon-separated field of their
						// first parameter.
						if (funcList.contains(e.paramList.get(0).split(":")[1]))
						{
							addError(e.lineNumber, R.string.err_function_duplicate);
						}
						else
						{
							String funcName = e.paramList.get(0).split(":")[1];
							
							funcList.add(funcName);
							labelTable.put(funcName, new ArrayList<String>());
						}
						
						if (node.getLevel() > 1)
						{
							addError(e.lineNumber, R.string.err_function_within_block);
						}
					}
					else if (e.command == COMMAND.BEGIN)
					{
						// BEGIN must sit under a command that can or must own a block, and that
						// parent's last child must be END.
						Element parent = node.getParent().getElement();
						if (!(TSKCommand.canHaveBlock(parent.command) || TSKCommand.mustHaveBlock(parent.command)))
						{
							addError(node.getElement().lineNumber, R.string.err_no_block_command);
						}
						
						try
						{
							if (node.getParent().getLastChild().getElement().command != COMMAND.END)
							{
								addError(e.lineNumber, R.string.err_start_end_pair);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					else if (e.command == COMMAND.END && e.lineNumber != -1)
					{
						try
						{
							// An END whose lineNumber is not -1 needs BEGIN as its parent's first
							// child; ENDs with lineNumber -1 skip this check.
							if (node.getParent().getFirstChild().getElement().command != COMMAND.BEGIN)
							{
								addError(e.lineNumber, R.string.err_start_end_pair);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					else
					{
						// Every other command at level 1 lies outside any routine.
						if (node.getLevel() == 1)
						{
							addError(e.lineNumber, R.string.err_must_be_in_block);
						}

						if (e.command == COMMAND.RETURN)
						{
							try
							{
								// getTop yields the routine node the statement belongs to, as
								// getFunctionName also relies on; main may not return.
								if (node.getTop().getElement().command == COMMAND.MAIN)
								{
									addError(e.lineNumber, R.string.err_main_return);
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else if (e.command == COMMAND.LABEL)
						{
							Element top;
							
							try
							{
								top = node.getTop().getElement();
								
								// Labels go into the table of their own routine; a repeated name
								// in the same routine is an error, while the same name in another
								// routine is allowed.
								if (top.command == COMMAND.FUNCTION)
								{
									if (labelTable.get(top.paramList.get(0).split(":")[1])
											.contains(e.paramList.get(0).split(":")[1]))
									{
										addError(e.lineNumber, R.string.err_label_duplicate);
									}
									else
									{
										labelTable.get(top.paramList.get(0).split(":")[1])
												.add(e.paramList.get(0).split(":")[1]);
									}
								}
								else if (top.command == COMMAND.MAIN || top.command == COMMAND.CALLBACK)
								{
									if (labelTable.get(TSKCommand.getCommandString(top.command))
											.contains(e.paramList.get(0).split(":")[1]))
									{
										addError(e.lineNumber, R.string.err_label_duplicate);
									}
									else
									{
										labelTable.get(TSKCommand.getCommandString(top.command))
												.add(e.paramList.get(0).split(":")[1]);
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else if (e.command == COMMAND.CALL)
						{
							try {
								// Compares the whole first parameter string with that of the
								// enclosing routine, so only a call naming its own routine is
								// flagged; recursion through other functions is not detected here.
								if (e.paramList.get(0).equals(node.getTop().getElement().paramList.get(0)))
								{
									addError(e.lineNumber, R.string.err_recursion);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						else if (e.command == COMMAND.BREAK)
						{
							// Climbs from the parent looking for an enclosing WHILE_1_, WHILE or
							// FOR while the level is above 1, so the routine node itself is never
							// examined.
							boolean found = false;
							TreeNode temp = node.getParent();
							while (temp.getLevel() > 1)
							{
								if ((temp.getElement().command == COMMAND.WHILE_1_) ||
										(temp.getElement().command == COMMAND.WHILE) ||
										(temp.getElement().command == COMMAND.FOR))
								{
									found = true;
									break;
								}
								temp = temp.getParent();
							}
							if (!found)
							{
								addError(e.lineNumber, R.string.err_no_loop);
							}
						}
						else if (e.command == COMMAND.IF || e.command == COMMAND.ELSEIF ||
								e.command == COMMAND.ELSE || e.command == COMMAND.WHILE_1_ ||
								e.command == COMMAND.WHILE || e.command == COMMAND.FOR)
						{
							// Counts children, leaving out a last child whose lineNumber is -1, to
							// decide whether the statement has a real body.
							int count = node.sizeOfChildren();
							if (count > 0)
							{
								try
								{
									if (node.getLastChild().getElement().lineNumber == -1)
									{
										count = count - 1;
									}
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
							
							// No body, or a body that is only END, is rejected; e.g. a single END
							// child after the adjustment gives count 1 and err_need_subline.
							if (count == 0 || (count == 1 && node.getChildAt(0).getElement().command == COMMAND.END))
							{
								addError(e.lineNumber, R.string.err_need_subline);
							}
							
							// A body made of a single label is rejected too.
							if (count == 1 && node.getChildAt(0).getElement().command == COMMAND.LABEL)
							{
								addError(e.lineNumber, R.string.err_subline_only_label);
							}
							
							// ELSEIF and ELSE must follow an IF, possibly through a run of
							// ELSEIFs: the loop steps back over previous ELSEIF siblings and
							// succeeds on reaching IF; any other sibling, including an earlier
							// ELSE, or running out of siblings fails.
							if (e.command == COMMAND.ELSEIF || e.command == COMMAND.ELSE)
							{
								TreeNode temp;
								
								try
								{
									temp = node.getPrev();
								}
								catch (Exception ex)
								{
									temp = new TreeNode(new Element());
									ex.printStackTrace();
								}
								boolean found = false;
								while (temp != null)
								{
									if (temp.getElement().command == COMMAND.IF)
									{
										found = true;
										break;
									}
									else if (temp.getElement().command == COMMAND.ELSEIF)
									{
										try
										{
											temp = temp.getPrev();
										}
										catch (Exception ex)
										{
											temp = null;
											ex.printStackTrace();
										}
									}
									else
									{
										break;
									}
								}
								
								if (!found)
								{
									addError(e.lineNumber, R.string.err_wrong_usage_else);
								}
							}
						}
					}
					
					return TreeNodeCallback.CONTINUE;
				}
			});
			
			// Even a non-empty tree needs a main routine.
			if (!funcList.contains(TSKCommand.getCommandString(COMMAND.MAIN)))
			{
				addError(0, R.string.err_main_not_found);
			}
			
			/*
			 *  advanced search
			 */
			callbackTree = null;
			
			// Second walk: checks jumps and calls against the registries filled by the first walk
			// and finds the callback.
			srcTree.getRoot().walkTree(new TreeNodeCallback()
			{
				@Override
				public int handleTreeNode(TreeNode node)
				{
					Element e = node.getElement();
					
					// A jump may only target a label of the routine it sits in.
					if (e.command == COMMAND.JUMP)
					{
						Element top;
						
						try {
							top = node.getTop().getElement();
						} catch (Exception ex) {
							top = new Element();
							ex.printStackTrace();
						}
						if (top.command == COMMAND.FUNCTION)
						{
							if (!labelTable.get(top.paramList.get(0).split(":")[1])
									.contains(e.paramList.get(0).split(":")[1]))
							{
								addError(e.lineNumber, R.string.err_label_not_found);
							}
						}
						else if (top.command == COMMAND.MAIN || top.command == COMMAND.CALLBACK)
						{
							if (!labelTable.get(TSKCommand.getCommandString(top.command))
									.contains(e.paramList.get(0).split(":")[1]))
							{
								addError(e.lineNumber, R.string.err_label_not_found);
							}
						}
					}
					else if (e.command == COMMAND.CALL)
					{
						// Call targets may be declared anywhere at top level, before or after the
						// call.
						if (!funcList.contains(e.paramList.get(0).split(":")[1]))
						{
							addError(e.lineNumber, R.string.err_func_not_found);
						}
					}
					
					// With several callbacks, already reported as duplicates, the last one reached
					// is kept.
					if (e.command == COMMAND.CALLBACK)
					{
						callbackTree = node;
					}
					
					return TreeNodeCallback.CONTINUE;
				}
			});
			
			// Reset on every compile; they stay -1 and 0 when there is no callback.
			callbackSize = -1;
			callbackReadCount = 0;
			
			if (callbackTree != null)
			{
				// Any callback on the CM-100 platform is reported as unsupported.
				if (TSKCommon.platform.equals("CM-100"))
				{
					addError(callbackTree.getElement().lineNumber, R.string.err_not_support_command);
				}
				
				// The size starts at 1 and grows with each statement in the callback body.
				callbackSize = 1;
				
				callbackTree.walkChildren(new TreeNodeCallback()
				{
					@Override
					public int handleTreeNode(TreeNode node)
					{
						Element e = node.getElement();
						
						// Loops, waits, labels, jumps, calls, break, return and exit are all
						// refused inside the callback body.
						if (e.command == COMMAND.WHILE_1_ || e.command == COMMAND.WHILE ||
								e.command == COMMAND.WAIT || e.command == COMMAND.FOR ||
								e.command == COMMAND.LABEL || e.command == COMMAND.JUMP ||
								e.command == COMMAND.CALL || e.command == COMMAND.BREAK ||
								e.command == COMMAND.RETURN || e.command == COMMAND.EXIT)
						{
							addError(e.lineNumber, R.string.err_callback_unable_command);
						}
						else if (e.command == COMMAND.IF || e.command == COMMAND.ELSEIF)
						{
							// One byte for the IF or ELSEIF, then per condition of four parameters
							// (left, operator, right, connector) 8 bytes under 1.0, or 1 + left +
							// right + 1 otherwise; e.g. a param_var left operand (2) against an
							// operand sized 5 adds 1 + 2 + 5 + 1 = 9.
							callbackSize++;
							
							for (int i = 0; i < e.paramList.size(); i+=4)
							{
								if (TSKCommon.cm_version.equals("1.0"))
									callbackSize += 8;
								else
								{
									int offset = 1;
									offset += getParamLength(e.paramList.get(i));
									offset += getParamLength(e.paramList.get(i + 2));
									offset += 1;
									callbackSize += offset;
								}

								// Only the two operands of each condition are checked, not the
								// operator or connector.
								if (!checkCallbackParam(e.paramList.get(i)))
								{
									addError(e.lineNumber, R.string.err_callback_unable_device);
								}
								if (!checkCallbackParam(e.paramList.get(i + 2)))
								{
									addError(e.lineNumber, R.string.err_callback_unable_device);
								}
							}
						}
						else if (e.command == COMMAND.LOAD)
						{
							// LOAD takes 7 bytes under 1.0, otherwise 1 + destination length +
							// source length.
							if (TSKCommon.cm_version.equals("1.0"))
								callbackSize += 7;
							else
							{
								int offset = 1;
								offset += getParamLength(e.paramList.get(0));
								offset += getParamLength(e.paramList.get(1));
								callbackSize += offset;
							}
							
							if (!checkCallbackParam(e.paramList.get(0)))
							{
								addError(e.lineNumber, R.string.err_callback_unable_device);
							}
							if (!checkCallbackParam(e.paramList.get(1)))
							{
								addError(e.lineNumber, R.string.err_callback_unable_device);
							}
						}
						else if (e.command == COMMAND.COMPUTE)
						{
							// COMPUTE takes 11 bytes under 1.0, otherwise 1 + p0 + p1 + 1 + p3,
							// the extra 1 being the operator in parameter 2.
							if (TSKCommon.cm_version.equals("1.0"))
								callbackSize += 11;
							else
							{
								int offset = 1;
								offset += getParamLength(e.paramList.get(0));
								offset += getParamLength(e.paramList.get(1));
								offset += 1;
								offset += getParamLength(e.paramList.get(3));
								callbackSize += offset;
							}
							
							if (!checkCallbackParam(e.paramList.get(0)))
							{
								addError(e.lineNumber, R.string.err_callback_unable_device);
							}
							if (!checkCallbackParam(e.paramList.get(1)))
							{
								addError(e.lineNumber, R.string.err_callback_unable_device);
							}
							if (!checkCallbackParam(e.paramList.get(3)))
							{
								addError(e.lineNumber, R.string.err_callback_unable_device);
							}
						}
						else
						{
							// Any other statement, such as BEGIN or END, adds one byte.
							callbackSize++;
						}
						return TreeNodeCallback.CONTINUE;
					}
					
					// Returns false only for a param_dest that writes one of the listed devices; a
					// param_src reading one of them passes but is counted in callbackReadCount,
					// and every other parameter passes.
					private boolean checkCallbackParam(String param)
					{
						boolean result = false;
						String paramSplit[] = param.split(":");
						
						if (paramSplit[0].equals("param_dest"))
						{
							if (paramSplit[1].equals("motor") ||
									paramSplit[1].equals("motor2") ||
									paramSplit[1].equals("motor3") ||
									paramSplit[1].equals("motor4") ||
									paramSplit[1].equals("s1") ||
									paramSplit[1].equals("ir_array") ||
									paramSplit[1].equals("matrix") ||
									paramSplit[1].equals("custom"))
							{
								// invalid
							}
							else
							{
								result = true;
							}
						}
						else if (paramSplit[0].equals("param_src"))
						{
							if (paramSplit[1].equals("motor") ||
									paramSplit[1].equals("motor2") ||
									paramSplit[1].equals("motor3") ||
									paramSplit[1].equals("motor4") ||
									paramSplit[1].equals("s1") ||
									paramSplit[1].equals("ir_array") ||
									paramSplit[1].equals("matrix") ||
									paramSplit[1].equals("custom"))
							{
								callbackReadCount++;
							}
							
							result = true;
						}
						else
						{
							result = true;
						}
						
						return result;
					}
				});
			}
		}
	}
	
	/**
	 * Name under which the node's routine is registered: the command string for main and callback,
	 * the declared name for a function. Used to scope assembly label names so equal labels in
	 * different routines stay distinct.
	 */
	private static String getFunctionName(TreeNode node) throws Exception
	{
		String result = "";
		
		Element e = node.getTop().getElement();
		
		if (e.command == COMMAND.MAIN || e.command == COMMAND.CALLBACK)
		{
			result = TSKCommand.getCommandString(e.command);
		}
		else
		{
			result = e.paramList.get(0).split(":")[1];
		}
		
		return result;
	}

	/**
	 * Turns a condition parameter list into one assembly line per condition. Parameters come in
	 * groups of four (left, operator, right, connector); a connector other than then ends a line
	 * and the next starts with contif. E.g. a > b && c < d then gives "if a > b &&" and "contif c
	 * < d then" (operands as toASMParam renders them); callers append the jump to the last line.
	 */
	private static String[] toASMCondition(TreeNode node)
	{
		List<String> result = new ArrayList<String>();
		int i = 0;
		String cmd = "";
		
		// WHILE and WAIT reuse the if opcode; commands other than these and ELSEIF get no opcode
		// prefix.
		if (node.getElement().command == COMMAND.IF || 
				node.getElement().command == COMMAND.WHILE ||
				node.getElement().command == COMMAND.WAIT)
		{
			cmd = "if ";
		}
		else if (node.getElement().command == COMMAND.ELSEIF)
		{
			cmd = "elseif ";
		}
		
		// each condition takes four params: left, operator, right, connector
		while (true)
		{
			cmd = cmd + toASMParam(node, i++) + " ";
			cmd = cmd + toASMParam(node, i++) + " ";
			cmd = cmd + toASMParam(node, i++) + " ";
			cmd = cmd + toASMParam(node, i);
			
			// Stops at the connector then, or ? for an unfilled one, so the list must hold one of
			// them at index 3, 7, 11 and so on.
			if (node.getElement().paramList.get(i).equals("rop:then") ||
					node.getElement().paramList.get(i).equals("rop:?"))
			{
				break;
			}
			else
			{
				result.add(cmd);
			}
			
			cmd = "contif ";
			i++;
		}

		// The last line, ending in the then connector, is added after the loop.
		result.add(cmd);

		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Renders one "kind:field:field..." parameter as assembly text for makeBinary. Problems are
	 * reported through addError with the element's line, and rendering does not stop on them.
	 */
	private static String toASMParam(TreeNode node, int paramIndex)
	{
		String result = "";
		String paramSplit[] = node.getElement().paramList.get(paramIndex).split(":");
		
		if (paramSplit[0].equals("param_var"))
		{
			result = "var " + paramSplit[1];
		}
		else if (paramSplit[0].equals("aop") || paramSplit[0].equals("lop") || paramSplit[0].equals("rop"))
		{
			result = paramSplit[1];
			
			if (paramSplit[1].equals("%") && TSKCommon.cm_version.equals("1.0"))
				addError(node.getElement().lineNumber, R.string.err_not_support_operator);
		}
		else if (paramSplit[0].equals("laddr_src") || paramSplit[0].equals("laddr_dest"))
		{
			// Label targets get the prefix 0label_ and the routine name, e.g. label loop in
			// function move becomes 0label_move_loop; if the routine cannot be determined the
			// result stays empty.
			try {
				result = "0label_" + getFunctionName(node) + "_" + paramSplit[1];
			} catch (Exception e) {
			}
		}
		else if (paramSplit[0].equals("faddr_src") || paramSplit[0].equals("faddr_dest"))
		{
			// Function addresses become 0function_ plus the name; makeBinary resolves calls by
			// label text, so a call and its function's label must render the same string.
			result = "0function_" + paramSplit[1];
		}
		else if (paramSplit[0].equals("param_src") || paramSplit[0].equals("param_dest"))
		{
			// Device parameters are delegated to the per-device helper classes; a null result is
			// reported as an unsupported device.
			if (paramSplit[1].equals("cm"))
			{
				result = SetCMCtrl.toASMParam(paramSplit[2]);
				
				if (result == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
			}
			else if (paramSplit[1].equals("motion"))
			{
				result = SetMotionCtrl.toASMParam(paramSplit[2], paramSplit[3]);
				
				if (result == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
			}
			else if (paramSplit[1].equals("motor") ||
					paramSplit[1].equals("motor2") ||
					paramSplit[1].equals("motor3") ||
					paramSplit[1].equals("motor4") ||
					paramSplit[1].equals("s1") ||
					paramSplit[1].equals("ir_array") ||
					paramSplit[1].equals("matrix"))
			{
				result = SetDXLCtrl.toASMParam(paramSplit[1], paramSplit[2], paramSplit[3]);
				
				if (result == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
			}
			else if (paramSplit[1].equals("smart"))
			{
				result = SetSmartCtrl.toASMParam(paramSplit[1], paramSplit[2], paramSplit[3]);
				
				if (result == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
			}
			else if (paramSplit[1].equals("cm_custom"))
			{
				// cm_custom always uses id 200. A numeric address gives dev_cc: under 1.0 the
				// width is forced to w and the address must fit 0..255, otherwise field 2 gives
				// the width and the address must fit 0..65535. A non-numeric address is a variable
				// name and gives dev_cv.
				if (TSKCommon.isNumber(paramSplit[3]))
				{
					int addr = Integer.parseInt(paramSplit[3]);
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						if (addr < 0 || addr > 255)
						{
							addError(node.getElement().lineNumber, R.string.err_id_addr_na);
						}
						
						result = "dev_cc w 200 " + paramSplit[3];
					}
					else
					{
						if (addr < 0 || addr > 65535)
						{
							addError(node.getElement().lineNumber, R.string.err_addr_na);
						}
						
						result = "dev_cc " + paramSplit[2] + " 200 " + paramSplit[3];
					}
				}
				else
				{
					if (TSKCommon.cm_version.equals("1.0"))
					{
						result = "dev_cv w 200 " + paramSplit[3];
					}
					else
					{
						result = "dev_cv " + paramSplit[2] + " 200 " + paramSplit[3];
					}
				}
			}
			else if (paramSplit[1].equals("custom") || paramSplit[1].equals("rcustom"))
			{
				// custom and rcustom must be known to HWProperty for the current target; the r
				// prefix on the mnemonic marks rcustom all the way into makeBinary.
				if (HWProperty.getCMSingleNode("key", paramSplit[1]) == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
				
				// Field 3 (id) and field 4 (address) are each a number or a variable name, giving
				// cc, vc, cv or vv (constant or variable for id, then address). A numeric id must
				// be 0..255; a numeric address 0..255 under 1.0 or 0..65535 otherwise.
				if (TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4]))
				{
					int id = Integer.parseInt(paramSplit[3]);
					int addr;
					
					if (id < 0 || id > 255)
					{
						addError(node.getElement().lineNumber, R.string.err_id_addr_na);
					}
					
					addr = Integer.parseInt(paramSplit[4]);
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						if (addr < 0 || addr > 255)
						{
							addError(node.getElement().lineNumber, R.string.err_id_addr_na);
						}
					}
					else
					{
						if (addr < 0 || addr > 65535)
						{
							addError(node.getElement().lineNumber, R.string.err_addr_na);
						}
					}
					
					if (paramSplit[1].equals("custom"))
						result = "dev_cc ";
					else
						result = "rdev_cc ";
				}
				else if (!TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4]))
				{
					int addr = Integer.parseInt(paramSplit[4]);
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						if (addr < 0 || addr > 255)
						{
							addError(node.getElement().lineNumber, R.string.err_id_addr_na);
						}
					}
					else
					{
						if (addr < 0 || addr > 65535)
						{
							addError(node.getElement().lineNumber, R.string.err_addr_na);
						}
					}
					
					if (paramSplit[1].equals("custom"))
						result = "dev_vc ";
					else
						result = "rdev_vc ";
				}
				else if (TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4]))
				{
					int id = Integer.parseInt(paramSplit[3]);
					
					if (id < 0 || id > 255)
					{
						addError(node.getElement().lineNumber, R.string.err_id_addr_na);
					}
					
					if (paramSplit[1].equals("custom"))
						result = "dev_cv ";
					else
						result = "rdev_cv ";
				}
				else if (!TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4]))
				{
					if (paramSplit[1].equals("custom"))
						result = "dev_vv ";
					else
						result = "rdev_vv ";
				}
				
				// Under 1.0 the dw width is written as w.
				if (TSKCommon.cm_version.equals("1.0") && paramSplit[2].equals("dw"))
					paramSplit[2] = "w";
				
				// E.g. param_dest:custom:b:3:24 becomes "dev_cc b 3 24", and rcustom with variable
				// id v and address 24 becomes "rdev_vc b v 24".
				result = result + paramSplit[2] + " " + paramSplit[3] + " " + paramSplit[4];
			}
			else if (paramSplit[1].equals("aux"))
			{
				result = SetAuxCtrl.toASMParam(paramSplit[2], paramSplit[3]);
				
				if (result == null) {
					addError(node.getElement().lineNumber, R.string.err_not_support_device);
				}
			}
			else if (paramSplit[1].equals("var"))
			{
				result = "var " + paramSplit[2];
			}
			else
			{
				// Any other kind is a constant in field 2. Under 1.0 it is cut to 16 bits, e.g. -1
				// becomes 65535, so makeBinary sees a non-negative value; otherwise the full long
				// text is kept and makeBinary writes four bytes.
				long value;
				
				if (TSKCommon.cm_version.equals("1.0"))
				{
					int v = Integer.parseInt(paramSplit[2]);
					value = v & 0xFFFF;
				}
				else
				{
					value = Long.parseLong(paramSplit[2]);
				}
				
				result = "const " + value;
			}
		}
		
		return result;
	}
		
	/**
	 * Generates the assembly listing by walking the validated tree. Control-flow labels are a
	 * source line number plus a suffix (start_block, end_block, condition_loop, start_loop,
	 * end_loop), so each block statement owns its own set, and routine labels come from
	 * toASMParam. The listing opens with start and a jump to #main, and closes with code_end.
	 */
	private static void makeASMList(TreeNode srcTree)
	{
		if (srcTree.getRoot().hasChild())
		{
			asmList.clear();
			asmList.add("start");
			asmList.add("jump #main");
			
			srcTree.getRoot().walkTree(new TreeNodeCallback()
			{
				@Override
				public int handleTreeNode(TreeNode node)
				{
					Element e = node.getElement();
					
					// A node marked by a preceding IF chain is where that chain exits, so its
					// end_block label goes before its own code and the mark is cleared.
					if (node.getChecked())
					{
						node.setChecked(false);
						asmList.add("label " + e.lineNumber + "end_block");
					}
					
					if (e.lineState == LINESTATE.ENABLE && e.command != COMMAND.COMMENT)
					{
						if (e.command == COMMAND.MAIN)
						{
							asmList.add("label #main");
						}
						else if (e.command == COMMAND.EXIT)
						{
							asmList.add("end");
						}
						else if (e.command == COMMAND.CALLBACK || e.command == COMMAND.RETURN)
						{
							asmList.add(TSKCommand.getCommandString(e.command));
						}
						else if (e.command == COMMAND.FUNCTION || e.command == COMMAND.LABEL)
						{
							// The label text comes from the first parameter, e.g. 0function_ plus
							// a name or 0label_ plus routine and label name.
							asmList.add("label " + toASMParam(node, 0));
						}
						else if (e.command == COMMAND.LOAD)
						{
							asmList.add("load " + toASMParam(node, 0) + " " + toASMParam(node, 1));
						}
						else if (e.command == COMMAND.COMPUTE)
						{
							asmList.add("compute " + toASMParam(node, 0) + " " + toASMParam(node, 1) + 
									" " + toASMParam(node, 2) + " " + toASMParam(node, 3));
						}
						else if (e.command == COMMAND.JUMP || e.command == COMMAND.CALL)
						{
							asmList.add(TSKCommand.getCommandString(e.command) + " " + toASMParam(node, 0));
						}
						else if (e.command == COMMAND.WHILE_1_)
						{
							// WHILE_1_ only needs a loop head; the END of its block jumps back to
							// it and places end_loop.
							asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
						}
						else if (e.command == COMMAND.WHILE)
						{
							String condition[];
							
							// WHILE layout: label N condition_loop, the condition lines ending in
							// then jump N start_loop, a jump to N end_loop for a false condition,
							// then label N start_loop before the body; the block's END adds the
							// jump back to condition_loop and the end_loop label.
							asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");

							condition = toASMCondition(node);
							
							int i = condition.length - 1;
							
							condition[i] = condition[i] + " jump " + 
									Integer.toString(e.lineNumber) + "start_loop";
							
							for (int c = 0; c < condition.length; c++)
							{
								asmList.add(condition[c]);	
							}

							asmList.add("jump " + Integer.toString(e.lineNumber) + "end_loop");
							asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
						}
						else if (e.command == COMMAND.WAIT)
						{
							String condition[];
							
							// WAIT jumps back to its own condition while the condition holds and
							// falls through to the next statement once it is false.
							asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");

							condition = toASMCondition(node);
							
							int i = condition.length - 1;
							
							condition[i] = condition[i] + " jump " + 
									Integer.toString(e.lineNumber) + "condition_loop";
							
							for (int c = 0; c < condition.length; c++)
							{
								asmList.add(condition[c]);	
							}
						}
						else if (e.command == COMMAND.FOR)
						{
							// init
							asmList.add("load " + toASMParam(node, 0) + " " + toASMParam(node, 1));
							// FOR layout: load the counter from parameter 1, then loop while
							// counter <= parameter 2; the block's END adds one and jumps back
							// here. E.g. from 1 to 3 runs the body with the counter at 1, 2 and 3,
							// then leaves through end_loop.
							asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");
							// condition
							asmList.add("if " + toASMParam(node, 0) + " <= " + toASMParam(node, 2) + " then jump " + 
									Integer.toString(e.lineNumber) + "start_loop");
							asmList.add("jump " + Integer.toString(e.lineNumber) + "end_loop");
							asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
						}
						else if (e.command == COMMAND.BREAK)
						{
							// Finds the nearest enclosing loop and jumps to its end_loop;
							// checkBasicRule already rejected a break without an enclosing loop,
							// so this stage never runs for one.
							TreeNode temp = node.getParent();
							while (temp.getElement().command != COMMAND.WHILE_1_ &&
									temp.getElement().command != COMMAND.WHILE &&
									temp.getElement().command != COMMAND.FOR)
							{
								if (temp.getParent().isRoot())
								{
									break;
								}
								temp = temp.getParent();
							}

							asmList.add("jump " + Integer.toString(temp.getElement().lineNumber) + "end_loop");
						}
						else if (e.command == COMMAND.IF)
						{
							String condition[];
							
							// An IF emits the tests of its whole chain here: its own condition
							// jumping to its start_block, each following ELSEIF's condition
							// jumping to that ELSEIF's start_block, an ELSE as an unconditional
							// else jump, and a final jump to end_block when nothing matched.
							condition = toASMCondition(node);
							
							int i = condition.length - 1;
							
							condition[i] = condition[i] + " jump " + 
									Integer.toString(e.lineNumber) + "start_block";
							
							for (i = 0; i < condition.length; i++)
							{
								asmList.add(condition[i]);	
							}
							
							TreeNode temp = node;
							
							while (temp.hasNext())
							{
								try {
									temp = temp.getNext();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								
								if (temp.getElement().command == COMMAND.ELSEIF)
								{
									condition = toASMCondition(temp);
									
									int k = condition.length - 1;
									
									condition[k] = condition[k] + " jump " + 
											Integer.toString(temp.getElement().lineNumber) + "start_block";

									for (i = 0; i < condition.length; i++)
									{
										asmList.add(condition[i]);	
									}
								}
								else if (temp.getElement().command == COMMAND.ELSE)
								{
									asmList.add("else jump " + 
											Integer.toString(temp.getElement().lineNumber) + "start_block");
								}
								else
								{
									// The first sibling after the chain is marked so its end_block
									// label is written when the walk reaches it.
									temp.setChecked(true);
									break;
								}
							}
							
							asmList.add("jump " + Integer.toString(temp.getElement().lineNumber) + "end_block");
							asmList.add("label " + Integer.toString(e.lineNumber) + "start_block");
						}
						else if (e.command == COMMAND.ELSEIF || e.command == COMMAND.ELSE)
						{
							// ELSEIF and ELSE only place their body label; their tests were
							// emitted with the IF.
							asmList.add("label " + Integer.toString(e.lineNumber) + "start_block");
						}
						else if (e.command == COMMAND.END)
						{
							// END closes the block of its parent, and what it writes depends on
							// that parent's command.
							Element pe = node.getParent().getElement();
							
							if (pe.command == COMMAND.MAIN)
							{
								// On CM-100 main ends in a jump to its own label, so execution
								// stays there and does not fall through to the end instruction.
								if (TSKCommon.platform.equals("CM-100"))
								{
									asmList.add("label #cm100");
									asmList.add("jump #cm100");
								}
								
								asmList.add("end");
							}
							else if (pe.command == COMMAND.CALLBACK)
							{
								asmList.add("callback_return");
							}
							else if (pe.command == COMMAND.FUNCTION)
							{
								asmList.add("return");
							}
							else if (pe.command == COMMAND.WHILE)
							{
								asmList.add("jump " + Integer.toString(pe.lineNumber) + "condition_loop");
								asmList.add("label " + Integer.toString(pe.lineNumber) + "end_loop");
							}
							else if (pe.command == COMMAND.WHILE_1_)
							{
								asmList.add("jump " + Integer.toString(pe.lineNumber) + "start_loop");
								asmList.add("label " + Integer.toString(pe.lineNumber) + "end_loop");
							}
							else if (pe.command == COMMAND.FOR)
							{
								// Increments the FOR counter, e.g. "compute var i var i + const 1"
								// for a counter rendered as var i.
								asmList.add("compute " + toASMParam(node.getParent(), 0) + " " +
										toASMParam(node.getParent(), 0) + " + const 1");
								asmList.add("jump " + Integer.toString(pe.lineNumber) + "condition_loop");
								asmList.add("label " + Integer.toString(pe.lineNumber) + "end_loop");
							}
							else if (pe.command == COMMAND.IF || pe.command == COMMAND.ELSEIF ||
									pe.command == COMMAND.ELSE)
							{
								TreeNode temp;
								
								// At the end of any branch of an IF chain, skips the remaining
								// ELSEIF and ELSE siblings and jumps to the end_block of the
								// statement after the chain, the same target the IF emitted.
								temp = node.getParent();
								while (temp.hasNext())
								{
									try {
										temp = temp.getNext();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									
									pe = temp.getElement();
									if (pe.command != COMMAND.ELSEIF && pe.command != COMMAND.ELSE)
									{
										break;
									}
								}
								
								asmList.add("jump " + Integer.toString(temp.getElement().lineNumber) + "end_block");
							}
						}
						
						// When the parent is the last node at its level and still marked by an IF
						// chain, its end_block label is placed after this node's code and the mark
						// is cleared so it is written once.
						if (!node.getParent().hasNext() && node.getParent().getChecked())
						{
							node.getParent().setChecked(false);
							asmList.add("label " + node.getParent().getElement().lineNumber + "end_block");
						}
					}
					
					return TreeNodeCallback.CONTINUE;
				}
			});
			
			asmList.add("code_end");
		}
	}
	
	/**
	 * Assembles asmList into binList in two passes over the same tokens. The first pass only
	 * advances an address counter by each token's encoded size, giving every label its byte offset
	 * and numbering variables in order of first use; the second writes the bytes. The sizes
	 * counted in the first pass must match what the second emits, or every later jump lands at the
	 * wrong offset.
	 */
	private static void makeBinary()
	{
		int addr = 0;
		String s[];
		Hashtable<String, String> labelList = new Hashtable<String, String>();
		List<String> varList = new ArrayList<String>();
		
		binList.clear();

		// first pass: label addresses and variable indexes
		for (int i = 0; i < asmList.size(); i++)
		{
			s = asmList.get(i).split(" ");
			
			if (s[0].equals("label"))
			{
				// A label takes no space and gets the address of the next byte; e.g. outside 1.0,
				// start (1) and jump #main (3) put a label right after them at address 4.
				labelList.put(s[1], Integer.toString(addr));
				continue;
			}
			
			// Tokens are read left to right; operand tokens consumed by a mnemonic are skipped by
			// advancing j.
			for (int j = 0; j < s.length; j++)
			{
				if (s[j].equals("jump") || s[j].equals("call"))
				{
					// jump and call: opcode plus two address bytes, with one extra byte under 1.0.
					addr += TSKCommon.cm_version.equals("1.0") ? 4 : 3;
					j++;
				}
				else if (s[j].equals("dev_cc") || s[j].equals("rdev_cc"))
				{
					// dev_cc: code, id and a one-byte address under 1.0, two address bytes
					// otherwise.
					addr += TSKCommon.cm_version.equals("1.0") ? 3 : 4;
					j += 3;
				}
				else if (s[j].equals("dev_cv") || s[j].equals("rdev_cv"))
				{
					// dev_cv: code, id and a variable index; the variable name is the third token
					// after the mnemonic.
					addr += 3;
					j += 3;
					
					if (varList.indexOf(s[j]) == -1)
					{
						varList.add(s[j]);
					}
				}
				else if (s[j].equals("dev_vc") || s[j].equals("rdev_vc"))
				{
					// dev_vc: code, a variable index for the id, then the address sized as for
					// dev_cc.
					addr += TSKCommon.cm_version.equals("1.0") ? 3 : 4;
					j += 2;
					
					if (varList.indexOf(s[j]) == -1)
					{
						varList.add(s[j]);
					}
					j++;
				}
				else if (s[j].equals("dev_vv") || s[j].equals("rdev_vv"))
				{
					// dev_vv: code and two variable indexes.
					addr += 3;
					j += 2;
					
					if (varList.indexOf(s[j]) == -1)
					{
						varList.add(s[j]);
					}
					j++;
					
					if (varList.indexOf(s[j]) == -1)
					{
						varList.add(s[j]);
					}
				}
				else if (s[j].equals("var"))
				{
					// var: tag plus two index bytes under 1.0, tag plus one otherwise; the first
					// occurrence of a name fixes its index, e.g. the first variable seen is 0.
					addr += TSKCommon.cm_version.equals("1.0") ? 3 : 2;
					j++;
					
					if (varList.indexOf(s[j]) == -1)
					{
						varList.add(s[j]);
					}					
				}
				else if (s[j].equals("const"))
				{
					// const: tag plus two bytes under 1.0, tag plus four otherwise.
					addr += TSKCommon.cm_version.equals("1.0") ? 3 : 5;
					j++;
				}
				else
				{
					// Every other token (opcodes, operators, connectors) is one byte.
					addr++;
				}
			}
		}
		
		// second pass: emit bytes
		for (int i = 0; i < asmList.size(); i++)
		{
			s = asmList.get(i).split(" ");

			if (s[0].equals("label"))
			{
				continue;
			}
			
			// Each mnemonic and operator maps to one fixed byte whose meaning depends on position,
			// e.g. 2 is load as an opcode and || as a connector.
			for (int j = 0; j < s.length; j++)
			{
				if (s[j].equals("start"))
				{
					binList.add(4);
				}
				else if (s[j].equals("end"))
				{
					binList.add(5);
				}
				else if (s[j].equals("return"))
				{
					binList.add(7);
				}
				else if (s[j].equals("callback"))
				{
					binList.add(8);
				}
				else if (s[j].equals("code_end"))
				{
					binList.add(9);
				}
				else if (s[j].equals("callback_return"))
				{
					binList.add(10);
				}
				else if (s[j].equals("load"))
				{
					binList.add(2);
				}
				else if (s[j].equals("compute"))
				{
					binList.add(3);
				}
				else if (s[j].equals("if"))
				{
					binList.add(128);
				}
				else if (s[j].equals("elseif"))
				{
					binList.add(129);
				}
				else if (s[j].equals("else"))
				{
					binList.add(130);
				}
				else if (s[j].equals("contif"))
				{
					binList.add(131);
				}
				else if (s[j].equals("then"))
				{
					binList.add(0);
				}
				else if (s[j].equals("&&"))
				{
					binList.add(1);
				}
				else if (s[j].equals("||"))
				{
					binList.add(2);
				}
				else if (s[j].equals("=="))
				{
					binList.add(0);
				}
				else if (s[j].equals("!="))
				{
					binList.add(5);
				}
				else if (s[j].equals(">"))
				{
					binList.add(1);
				}
				else if (s[j].equals(">="))
				{
					binList.add(2);
				}
				else if (s[j].equals("<"))
				{
					binList.add(3);
				}
				else if (s[j].equals("<="))
				{
					binList.add(4);
				}
				else if (s[j].equals("+"))
				{
					binList.add(0);
				}
				else if (s[j].equals("-"))
				{
					binList.add(1);
				}
				else if (s[j].equals("*"))
				{
					binList.add(2);
				}
				else if (s[j].equals("/"))
				{
					binList.add(3);
				}
				else if (s[j].equals("%"))
				{
					binList.add(4);
				}
				else if (s[j].equals("&"))
				{
					binList.add(16);
				}
				else if (s[j].equals("|"))
				{
					binList.add(17);
				}
				else if (s[j].equals("jump"))
				{
					// Jump and call targets are looked up by label name; for an unknown label
					// parseInt receives null and throws NumberFormatException, which is reported
					// as err_unknown and encoded as address 0.
					binList.add(1);
					
					// Under 1.0 the opcode is followed by 4, the same byte written before a
					// constant.
					if (TSKCommon.cm_version.equals("1.0"))
						binList.add(4);
					
					j++;
					int word;
					
					try {
						word = Integer.parseInt(labelList.get(s[j]));
					} catch (NumberFormatException e) {
						addError(0, R.string.err_unknown);
						word = 0;
					}
					
					// Addresses are written low byte first, e.g. 300 becomes 44, 1.
					binList.add(word & 0xFF);
					binList.add((word & 0xFF00) >> 8);
				}
				else if (s[j].equals("call"))
				{
					binList.add(6);
					
					if (TSKCommon.cm_version.equals("1.0"))
						binList.add(4);

					j++;
					int word;
					
					try {
						word = Integer.parseInt(labelList.get(s[j]));
					} catch (NumberFormatException e) {
						addError(0, R.string.err_unknown);
						word = 0;
					}
					
					binList.add(word & 0xFF);
					binList.add((word & 0xFF00) >> 8);
				}
				else if (s[j].equals("dev_cc") || s[j].equals("rdev_cc"))
				{
					j++;
					
					// The first byte combines form and width: 0, 1, 2, 3 for cc, cv, vc, vv, plus
					// 16 for width b, plus 32 for a width other than w or b, plus 128 for the r
					// forms; e.g. rdev_vc with b is 146.
					if (s[j].equals("w"))
						binList.add(s[j - 1].equals("dev_cc") ? 0 : 128);
					else if (s[j].equals("b"))
						binList.add(s[j - 1].equals("dev_cc") ? 16 : 144);
					else
						binList.add(s[j - 1].equals("dev_cc") ? 32 : 160);

					try {
						// A non-numeric id is written as 254.
						binList.add(Integer.parseInt(s[++j]));
					} catch (Exception e) {
						binList.add(254);
					}
					
					// Under 1.0 the address is one byte written as parsed; otherwise it is split
					// into low and high bytes.
					if (TSKCommon.cm_version.equals("1.0"))
					{
						binList.add(Integer.parseInt(s[++j]));
					}
					else
					{
						long v = Long.parseLong(s[++j]);
						binList.add((int)(v & 0xFF));
						binList.add((int)((v & 0xFF00) >> 8));
					}
				}
				else if (s[j].equals("dev_cv") || s[j].equals("rdev_cv"))
				{
					j++;
					
					if (s[j].equals("w"))
						binList.add(s[j - 1].equals("dev_cv") ? 1 : 129);
					else if (s[j].equals("b"))
						binList.add(s[j - 1].equals("dev_cv") ? 17 : 145);
					else
						binList.add(s[j - 1].equals("dev_cv") ? 33 : 161);
					
					binList.add(Integer.parseInt(s[++j]));
					// Variables are written as their index from the first pass.
					binList.add(varList.indexOf(s[++j]));
				}
				else if (s[j].equals("dev_vc") || s[j].equals("rdev_vc"))
				{
					j++;

					if (s[j].equals("w"))
						binList.add(s[j - 1].equals("dev_vc") ? 2 : 130);
					else if (s[j].equals("b"))
						binList.add(s[j - 1].equals("dev_vc") ? 18 : 146);
					else
						binList.add(s[j - 1].equals("dev_vc") ? 34 : 162);

					binList.add(varList.indexOf(s[++j]));
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						binList.add(Integer.parseInt(s[++j]));
					}
					else
					{
						long v = Long.parseLong(s[++j]);
						binList.add((int)(v & 0xFF));
						binList.add((int)((v & 0xFF00) >> 8));
					}
				}
				else if (s[j].equals("dev_vv") || s[j].equals("rdev_vv"))
				{
					j++;
					
					if (s[j].equals("w"))
						binList.add(s[j - 1].equals("dev_vv") ? 3 : 131);
					else if (s[j].equals("b"))
						binList.add(s[j - 1].equals("dev_vv") ? 19 : 147);
					else
						binList.add(s[j - 1].equals("dev_vv") ? 35 : 163);
					
					binList.add(varList.indexOf(s[++j]));
					binList.add(varList.indexOf(s[++j]));
				}
				else if (s[j].equals("var"))
				{
					// var: tag 5, then the index as two bytes under 1.0 or one byte otherwise.
					binList.add(5);
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						j++;
						int word = varList.indexOf(s[j]);
						
						binList.add(word & 0xFF);
						binList.add((word & 0xFF00) >> 8);
					}
					else
					{
						binList.add(varList.indexOf(s[++j]));
					}
				}
				else if (s[j].equals("const"))
				{
					// const: tag 4, then the value as two bytes under 1.0 or four bytes otherwise.
					binList.add(4);
					
					if (TSKCommon.cm_version.equals("1.0"))
					{
						j++;
						int word = Integer.parseInt(s[j]);
						
						binList.add(word & 0xFF);
						binList.add((word & 0xFF00) >> 8);
					}
					else
					{
						j++;
						long v = Long.parseLong(s[j]);
						int word;
 
						// Four bytes, low word first and each word low byte first; e.g. 70000
						// (0x11170) becomes 112, 17, 1, 0.
						word = (int) (v & 0x0000FFFF);
						
						binList.add(word & 0xFF);
						binList.add((word & 0xFF00) >> 8);
						
						word = (int) ((v & 0xFFFF0000) >> 16);
						
						binList.add(word & 0xFF);
						binList.add((word & 0xFF00) >> 8);
					}
				}
			}
		}
	}
}
