/*
 * Loads a task source file into shared static state and answers queries over it.
 * makeSrcTree(InputStream) checks the header lines, turns each code line into an Element, rewrites
 * parameters written by older file versions and fills srcList. The list overload then nests those
 * elements into srcTree by BEGIN/END pairs and single-statement blocks. srcTreeToString and the
 * function, label and variable getters walk srcTree, so they see only what the last load built;
 * the getters reuse static lists and return sorted arrays without duplicates.
 */
package com.prinotra.mtask.sourcecontrol;

import static com.prinotra.mtask.sourcecontrol.TSKCommand.canHaveBlock;

import android.graphics.Color;

import com.prinotra.mtask.sourcecontrol.TSKCommand.COMMAND;
import com.prinotra.mtask.sourcecontrol.TSKCommand.LINESTATE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

public class TSKCommon {
	
	/**
	 * Highest file version accepted: newer headers raise VERSION_MISMATCH, and files below it get
	 * their parameters migrated on load.
	 */
	public static final float DocVersion = 3.0f;
	/**
	 * Both strings are thrown as exception messages by makeSrcTree(InputStream), so callers can
	 * tell a malformed header from a too-new file by the message.
	 */
	public static final String VERSION_MISMATCH = "VERSION_MISMATCH";
	public static final String INVALID_TSK_FILE = "INVALID_TSK_FILE";
	public static final int MaxLineCount = 1200;
	/**
	 * Set from the header of the last file read, before any later header check can fail.
	 */
	public static float version = DocVersion;
	public static String platform = "";
	public static String cm_version = "1.0";
	public static float textSize = 14.0f;			
	/**
	 * Both are replaced by makeSrcTree(InputStream); the tree's root holds an empty Element and is
	 * skipped by walkTree, so only real lines are visited.
	 */
	public static TreeNode srcTree = new TreeNode(new Element()); // source tree
	public static ArrayList<Element> srcList = new ArrayList<Element>(); // source list
	// Colors
	public static int keywordColor = Color.rgb(50, 50, 255);
	public static int commentColor = Color.rgb(50, 150, 50);
	public static int disableColor = Color.rgb(211, 211, 211);
	public static int functionColor = Color.rgb(255, 134, 0);
	public static int labelColor = Color.rgb(150, 100, 150);
	public static int variableColor = Color.rgb(255, 50, 50);
	public static int constColor = Color.rgb(0, 137, 174);
	public static int itemBackColor = Color.rgb(255, 251, 193);
	public static int itemColor = Color.rgb(0, 0, 0);
	public static int selectedColor = Color.rgb(145, 205, 208);
	
    /**
     * These are filled from inside anonymous callbacks, which cannot assign captured locals, so
     * results go through static fields that are cleared at the start of each query.
     */
    private static String srcString = "";
	private static ArrayList<String> funcArray = new ArrayList<String>();
	private static ArrayList<String> labelArray = new ArrayList<String>();
	private static ArrayList<String> varArray = new ArrayList<String>();
	
	
	// check if a string is integer type
	public static boolean isNumber(String string) {
	    // Accepts whatever Long.parseLong does: an optional sign and digits within long range, so
	    // "-12" gives true while "1.5" and a 20-digit value give false.
	    if (string.length() == 0) return false;
		try { 
		    Long.parseLong(string);
		} catch (NumberFormatException nfe) { 
		    return false; 
		}
		return true;
	}
	
	// check if a string is valid name
	public static boolean checkName(String string) {
		// A name passes only if it is non-empty, has none of these symbols, does not start with a
		// digit and has no space; "speed_2" passes, "2speed" and "a-b" fail.
		char[] prohibitChar = { '`', '~', '!', '@', '#', '$', '%', '^',
				'&', '*', '(', ')', '-', '+', '=', '{', '}', '[', ']',
				':', ';', '\'', '\"', '<', '>', ',', '.', '?', '/', '|', '\\' };
		char[] numberChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		if (string.length() == 0)
			return false;
		for(int i = 0; i<prohibitChar.length; i++) {
			if (string.indexOf(prohibitChar[i]) >= 0)
				return false;
		}

		for (int i = 0; i < numberChar.length; i++) {
			if (string.charAt(0) == numberChar[i])
				return false;
		}

		// check space
		if (string.indexOf(' ') >= 0)
				return false;
		
		return true;
	}
	
	/**
	 * Nests a flat line list into a tree. BEGIN goes under the preceding line, which stays the
	 * parent until its END climbs back. An enabled block-capable command without BEGIN sets
	 * getBlock, so the next real line is nested under it and closed by a synthetic "o end" element
	 * numbered -1. Example: [if, x, y] gives root→if→{x, end}, then y under root; [if, BEGIN, x,
	 * END] puts BEGIN, x and END all under if.
	 */
	public static TreeNode makeSrcTree(ArrayList<Element> srcList) {
		TreeNode root = new TreeNode(new Element());
		TreeNode parent = root;
		boolean getBlock = false;
		try {
			for (int i=0;i<srcList.size();i++) {
				Element e = srcList.get(i);
				if (e.command == COMMAND.BEGIN) {
					// The last line added at this level is the statement that owns the block, so
					// it becomes the parent.
					if (parent.hasChild()) parent = parent.getLastChild();
					parent.addChild(e);
					getBlock = false;
				} else if (getBlock) {
					if (parent.hasChild()) parent = parent.getLastChild();
					parent.addChild(e);
					// A nested block command leaves parent on the outer command, so the next line
					// descends one more level into this one.
					if (e.lineState == LINESTATE.ENABLE && canHaveBlock(e.command)) {
						getBlock = true;
					} else {
						// disabled, blank and comment lines keep the pending block open
						if ((e.lineState == LINESTATE.DISABLE) || (e.lineState == LINESTATE.BLANK) || (e.command == COMMAND.COMMENT)) {
							if (!parent.isRoot()) parent = parent.getParent();
						} else {
							// Closes the single-statement body with a synthetic end line, then
							// returns to the owning command's parent level.
							parent.addChild(new Element(-1, "o end"));
							if (!parent.isRoot()) parent = parent.getParent();
							getBlock = false;
						}
					}
				} else if (e.command == COMMAND.END) {
					// END is stored as the last child of the block owner, then parent climbs one
					// level; the isRoot check keeps a stray END at top level from leaving the
					// root.
					parent.addChild(e);
					if (!parent.isRoot()) parent = parent.getParent();
				} else {
					parent.addChild(e);
					if (e.lineState == LINESTATE.ENABLE && canHaveBlock(e.command)) getBlock = true;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root.getRoot();
	}
	
	/**
	 * Reads the header lines version, cm_version (only when version > 2.06) and platform, each as
	 * "key value" split on a space, and then the body.
	 */
	public static TreeNode makeSrcTree(InputStream in) throws Exception {
		String token[] = null;
		// A null stream leaves the current tree untouched and returns it.
		if (in == null) return srcTree;
		// The tree is cleared before the header is read, so a header failure leaves an empty tree
		// behind.
		srcTree.clear();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		try {
			// get version
			line = br.readLine();
			token = line.split(" ");
			if (token[0].indexOf("version") == -1) throw new Exception(INVALID_TSK_FILE);
			// The comma becomes a dot so that a header such as "version 2,05" still parses.
			version = Float.parseFloat(token[1].replace(',', '.'));
			if (version > DocVersion) throw new Exception(VERSION_MISMATCH); // different version
			// get cm version
			if (version > 2.06f) {
				line = br.readLine();
				token = line.split(" ");
				if (token[0].indexOf("cm_version") == -1) throw new Exception(INVALID_TSK_FILE);
				cm_version = token[1];
			} else {
				cm_version = "1.0";
			}
			// get platform
			line = br.readLine();
			token = line.split(" ");
			if (token[0].indexOf("platform") == -1) throw new Exception(INVALID_TSK_FILE);
			// Older platform keys are renamed to their current names; any other value is kept as
			// written.
			if (token[1].equals("ollo"))
				platform = "CM-100";
			else if (token[1].equals("bioloid"))
				platform = "CM-5";
			else if (token[1].equals("bioloid2"))
				platform = "CM-510";
			else platform = token[1];
			// This one platform value forces cm_version to 2.0, whatever the header said.
			if (platform.equals("CM-200")) cm_version = "2.0";

			// The list is emptied only after the whole header has passed its checks.
			srcList.clear();
			int lineNum = 1;
			while ((line = br.readLine()) != null) {
				// Only lines starting with -, o or x are code lines; others are skipped and use up
				// no line number.
				if (!line.startsWith("-") && !line.startsWith("o") && !line.startsWith("x"))
					continue;
				Element e = new Element(lineNum, line);
				// Each colon-separated parameter is migrated by the first branch whose version
				// threshold and token shape match; for a pre-2.01 file "p:custom:5:7" becomes
				// "p:custom:w:5:7".
				if (version < DocVersion) {
					for (int c = 0; c < e.paramList.size(); c++) {
						String[] tokens = e.paramList.get(c).split(":");
						if (version < 2.01f && tokens.length == 4 && tokens[1].equals("custom")) {
							e.paramList.set(c,tokens[0]+":"+tokens[1]+":w:"+tokens[2]+":"+tokens[3]);
						} else if (version < 2.03f && tokens.length == 4 && tokens[1].equals("balance")) {
							// Older balance parameters become custom ones, with a w or b marker
							// chosen by the value in tokens[3].
							String param = tokens[0]+":custom:";
							if (tokens[3].equals("38") || tokens[3].equals("40") || tokens[3].equals("46"))
								param += "w:";
							else param += "b:";
							param += tokens[2]+":"+tokens[3];
							e.paramList.set(c,param);
						} else if (version < 2.04f && tokens[1].equals("cm_custom")) {
							e.paramList.set(c,tokens[0]+":"+tokens[1]+":"+tokens[2]);
						} else if (version < 2.05f && tokens.length == 4 && tokens[1].equals("motor3")) {
							// Swaps the value in tokens[3]: 26 becomes 28, and any other value
							// becomes 26.
							e.paramList.set(c,tokens[0]+":"+tokens[1]+":"+tokens[2]+":"+(tokens[3].equals("26") ? "28" : "26"));
						} else if (version < DocVersion) {
							if (tokens[1].equals("cm")) {
								Node node = HWProperty.getCMSingleNode("address", tokens[2]);
								if (node == null) {
									e.paramList.set(c,tokens[0]+":cm_custom:w:"+tokens[2]);
								} else {
									// The address is replaced by the matched entry's itemidx
									// attribute.
									e.paramList.set(c,tokens[0]+":"+tokens[1]+":"+node.getAttributes().getNamedItem("itemidx").getTextContent());
								}
							} else if (tokens[1].equals("cm_custom")) {
								e.paramList.set(c,tokens[0]+":"+tokens[1]+":w:"+tokens[2]);
							} else if (tokens[1].equals("motion")) {
								Node nodeFirst = HWProperty.getCMSingleNode("type", "offset");
								Node node = HWProperty.getCMSingleNode("address", tokens[2]);
								if (nodeFirst == null || node == null) {
									e.paramList.set(c,tokens[0]+":cm_custom:w:"+tokens[2]);
								} else {
									// Addresses at or above the offset entry become a block index:
									// offset 100, length 10 and address 125 give (125-100)/10 = 2.
									// Addresses below the offset use index 1.
									int offset = Integer.parseInt(nodeFirst.getAttributes().getNamedItem("address").getTextContent());
									int cur = Integer.parseInt(tokens[2]);
									if (offset > cur) {
										e.paramList.set(c,tokens[0]+":"+tokens[1]+":1:"+node.getAttributes().getNamedItem("itemidx").getTextContent());
									} else {
										int len = Integer.parseInt(nodeFirst.getAttributes().getNamedItem("length").getTextContent());
										int idx = (cur-offset)/len;
										e.paramList.set(c,tokens[0]+":"+tokens[1]+":"+idx+":"+node.getAttributes().getNamedItem("itemidx").getTextContent());
									}
								}
							} else if (tokens[1].equals("motor") || tokens[1].equals("motor2")
									|| tokens[1].equals("motor3") || tokens[1].equals("s1")
									|| tokens[1].equals("ir_array") || tokens[1].equals("matrix")
									|| tokens[1].equals("smart")) {
								// Looked up by the type in tokens[1] and the address in tokens[3];
								// tokens[2] is kept as it was.
								Node node = HWProperty.getDXLSingleNode(tokens[1], "address", tokens[3]);
								if (node == null) {
									e.paramList.set(c,tokens[0]+":custom:w:"+tokens[2]+":"+tokens[3]);
								} else {
									e.paramList.set(c,tokens[0]+":"+tokens[1]+":"+tokens[2]+":"+node.getAttributes().getNamedItem("itemidx").getTextContent());
								}
							} else if (tokens[1].startsWith("aux")) {
								Node node = HWProperty.getCMSingleNode("key", tokens[1]);
								if (node == null) {
									String param = tokens[0]+":cm_custom:w:";
									// Without a matching entry, the tokens[3] values 0, 1 and 2
									// map to fixed addresses; any other value leaves the parameter
									// ending in "w:".
									if (tokens[3].equals("0")) param+="66";
									else if (tokens[3].equals("1")) param+="60";
									else if (tokens[3].equals("2")) param+="72";
									e.paramList.set(c,param);
								} else {
									String param = tokens[0]+":aux:"+tokens[2]+":";
									// aux_servo uses fixed indexes, while other aux types take the
									// entry's itemidx.
									if (tokens[1].equals("aux_servo")) {
										if (tokens[3].equals("0")) param+="61";
										else if (tokens[3].equals("1")) param+="60";
										else if (tokens[3].equals("2")) param+="62";
									} else {
										param+=node.getAttributes().getNamedItem("itemidx").getTextContent();
									}
									e.paramList.set(c,param);
								}
							}
						}
					}
				} else {
					// Current-version files still get the w marker inserted into four-token custom
					// parameters, which puts the two value fields at tokens[3] and tokens[4],
					// where getVarList reads them.
					for (int c = 0; c < e.paramList.size(); c++) {
						String[] tokens = e.paramList.get(c).split(":");
						if (tokens.length == 4 && tokens[1].equals("custom")) {
							e.paramList.set(c,tokens[0]+":"+tokens[1]+":w:"+tokens[2]+":"+tokens[3]);
						}
					}
				}
				// Kept lines are numbered from 1 in file order.
				srcList.add(e);
				lineNum++;
			}
			// The tree is rebuilt only after the whole body is read; an IOException partway
			// through leaves srcTree cleared and srcList partly filled.
			srcTree = makeSrcTree(srcList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return srcTree;
	}

	/**
	 * Concatenates each node's text in pre-order, parents before their children, skipping the
	 * root.
	 */
	public static String srcTreeToString() {
		srcString = "";
		srcTree.walkTree(new TreeNodeCallback() {
			@Override
			public int handleTreeNode(TreeNode node) {
				srcString+=node.toString();
				return TreeNodeCallback.CONTINUE;
			}
		});
		return srcString;
	}
	
	public static String[] getFunctionList() {
		funcArray.clear();
		srcTree.walkTree(new TreeNodeCallback() {
			@Override
			public int handleTreeNode(TreeNode node) {
				if (node.getElement().lineState == LINESTATE.ENABLE &&
						node.getElement().command == COMMAND.FUNCTION) {
					// The name is the second colon token of the first parameter; names failing
					// checkName are dropped.
					String[] tokens = node.getElement().paramList.get(0).split(":");
					if (checkName(tokens[1]) && !funcArray.contains(tokens[1])) funcArray.add(tokens[1]);
				}
				return TreeNodeCallback.CONTINUE;
			}
		});
		Collections.sort(funcArray);
		return funcArray.toArray(new String[] {});
	}

	public static String[] getLabelList() {
		labelArray.clear();
		srcTree.walkTree(new TreeNodeCallback() {
			@Override
			public int handleTreeNode(TreeNode node) {
				if (node.getElement().lineState == LINESTATE.ENABLE &&
						node.getElement().command == COMMAND.LABEL) {
					// Same extraction as for functions, applied to enabled LABEL lines.
					String[] tokens = node.getElement().paramList.get(0).split(":");
					if (checkName(tokens[1]) && !labelArray.contains(tokens[1])) labelArray.add(tokens[1]);
				}
				return TreeNodeCallback.CONTINUE;
			}
		});
		Collections.sort(labelArray);
		return labelArray.toArray(new String[] {});
	}

	public static String[] getVarList() {
		varArray.clear();
		srcTree.walkTree(new TreeNodeCallback() {
			@Override
			public int handleTreeNode(TreeNode node) {
				if (node.getElement().lineState == LINESTATE.ENABLE &&
						node.getElement().paramList.size() > 0) {
					for (int i=0;i<node.getElement().paramList.size();i++) {
						String[] tokens = node.getElement().paramList.get(i).split(":");
						if (tokens[0].equals("param_src") || tokens[0].equals("param_dest")) {
							// Custom parameters carry two names at tokens[3] and tokens[4] after
							// the w marker, var parameters carry one at tokens[2], and param_var
							// carries one at tokens[1].
							if (tokens[1].equals("custom")) {
								if (checkName(tokens[3]) && !varArray.contains(tokens[3])) varArray.add(tokens[3]);
								if (checkName(tokens[4]) && !varArray.contains(tokens[4])) varArray.add(tokens[4]);
							} else if (tokens[1].equals("var")) {
								if (checkName(tokens[2]) && !varArray.contains(tokens[2])) varArray.add(tokens[2]);
							}
						} else if (tokens[0].equals("param_var")) {
							if (checkName(tokens[1]) && !varArray.contains(tokens[1])) varArray.add(tokens[1]);
						}
					}
				}
				return TreeNodeCallback.CONTINUE;
			}
		});
		// Sorted in natural String order so the returned array is stable across walks.
		Collections.sort(varArray);
		return varArray.toArray(new String[] {});
	}
}
