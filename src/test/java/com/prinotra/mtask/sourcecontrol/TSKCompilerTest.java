/*
 * Compiles task source through the static TSKCommon and TSKCompiler, which keep their results
 * between calls. makeSrcTree parses a stream into the source tree and header settings, then
 * compile fills errorList, asmList and binList, so every check reads those statics right after the
 * compile it follows. One test compiles the bundled samples and walks their byte code; the others
 * compile inline sources to check error lines, the loading of old-format operands and the
 * numbering of variables in custom operands.
 */
package com.prinotra.mtask.sourcecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinotra.mtask.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSKCompilerTest
{
	private Application app;

	@Before
	public void load() throws Exception
	{
		// the application has loaded the controller config
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void samplesCompileToConsistentBinary() throws Exception
	{
		// Each sample reuses the same statics, so every pass must parse its own file with
		// makeSrcTree before compile overwrites the results.
		for (String name : new String[] { "bug", "bumpcar", "soccerasm", "fan", "avoider", "linetracer" })
		{
			TSKCommon.makeSrcTree(app.getAssets().open("tsk/" + name + ".tsk"));
			TSKCompiler.compile();

			assertEquals(name, Collections.emptyList(), TSKCompiler.errorList);
			List<Integer> bin = TSKCompiler.binList;
			// start, then the jump to main
			assertEquals(name, Arrays.asList(4, 1), bin.subList(0, 2));
			// The walker's byte widths depend on cm_version, which makeSrcTree takes from the
			// sample's header, so each sample is walked with its own widths.
			assertJumpsLandOnInstructions(name, bin, TSKCommon.cm_version.equals("1.0"));
		}
	}

	@Test
	public void reportsTypicalFaultsByLine() throws Exception
	{
		compile("version 3.0\ncm_version 2.0\nplatform CM-200\n"
				+ "o function faddr_src:f1\n"
				+ "o begin\n"
				+ "o jump laddr_dest:nowhere\n"
				+ "o break\n"
				+ "o load param_dest:var:x param_src:?\n"
				+ "o end\n");

		// Each error is a line index, two colons and a string resource id; indexes count the o
		// lines from 1 (function 1, begin 2, jump 3, break 4, load 5), and 0 marks an error with
		// no line, so line errors come in line order, then the missing main, then the unknown
		// label.
		assertEquals(Arrays.asList("4::" + R.string.err_no_loop, "5::" + R.string.err_not_def_param,
				"0::" + R.string.err_main_not_found, "3::" + R.string.err_label_not_found), TSKCompiler.errorList);
	}

	// A 2.05 file kept raw addresses and old aux kinds; loading looks them up in the CM-510 and servo tables.
	@Test
	public void upgradesOldOperandsThroughTheTables() throws Exception
	{
		compile("version 2.05\nplatform bioloid2\n"
				+ "o main\n"
				+ "o begin\n"
				+ "o if param_src:cm:26 lop:== param_src:button_num:16 rop:then\n"
				+ "o load param_dest:motion:66 param_src:dec_num:3\n"
				+ "o load param_dest:motor:1:30 param_src:motor:2:36\n"
				+ "o load param_dest:aux_servo:2:1 param_src:aux_ir:1:0\n"
				+ "o load param_dest:motor:1:99 param_src:var:speed\n"
				+ "o end\n");

		assertEquals("CM-510", TSKCommon.platform);
		assertEquals("1.0", TSKCommon.cm_version);
		// Expected rewrite: cm:26 becomes cm:1, motion:66 becomes motion:1:40, motor addresses 30
		// and 36 become 102 and 104, both aux kinds become aux with item keys 60 and 51, and motor
		// address 99 becomes a custom word operand on ID 1.
		assertEquals(Arrays.asList("o main", "o begin",
				"o if param_src:cm:1 lop:== param_src:button_num:16 rop:then",
				"o load param_dest:motion:1:40 param_src:dec_num:3",
				"o load param_dest:motor:1:102 param_src:motor:2:104",
				"o load param_dest:aux:2:60 param_src:aux:1:51",
				"o load param_dest:custom:w:1:99 param_src:var:speed",
				"o end"), lines());
		// Only var operands create variables, so speed is the single one even though the source
		// holds other named-looking operands.
		assertEquals(Arrays.asList("speed"), Arrays.asList(TSKCommon.getVarList()));
		assertEquals(Collections.emptyList(), TSKCompiler.errorList);
		// asmList holds the textual assembly, which lets this check pin one compiled instruction
		// without walking binList.
		assertTrue(TSKCompiler.asmList.contains("load dev_cc w 200 143 dev_cc w 200 100"));
		assertEquals(TSKCommon.srcTreeToString(), TSKCommon.srcTreeToString());
	}

	// A custom operand's ID and address may each be a variable; variables are numbered as they first appear.
	@Test
	public void customOperandsWithVariablesGetTheirVariableIndexes() throws Exception
	{
		compile("version 3.0\ncm_version 1.0\nplatform CM-510\no main\no begin\n"
				+ "o load param_dest:custom:w:id:30 param_src:custom:b:id:addr\n"
				+ "o end\n");

		assertEquals(Collections.emptyList(), TSKCompiler.errorList);
		// dev_vc w: id, address 30; dev_vv b: id, addr
		assertTrue(TSKCompiler.binList.toString(),
				Collections.indexOfSubList(TSKCompiler.binList, Arrays.asList(2, 0, 30, 19, 0, 1)) > 0);
	}

	private static void compile(String src) throws Exception
	{
		// The text is wrapped in a stream because makeSrcTree takes the same kind of input as the
		// bundled asset files.
		TSKCommon.makeSrcTree(new ByteArrayInputStream(src.getBytes("UTF-8")));
		TSKCompiler.compile();
	}

	private static List<String> lines()
	{
		List<String> lines = new ArrayList<String>();
		for (Element e : TSKCommon.srcList)
			lines.add(e.toString());
		return lines;
	}

	// Walks the byte code instruction by instruction, as the controller does, and checks that every
	// jump and call lands on the start of an instruction.
	private static void assertJumpsLandOnInstructions(String name, List<Integer> bin, boolean v1)
	{
		Set<Integer> starts = new HashSet<Integer>();
		List<Integer> targets = new ArrayList<Integer>();
		int pc = 0;
		while (pc < bin.size())
		{
			starts.add(pc);
			int op = bin.get(pc++);
			// Ops 1 and 6 carry a two-byte little-endian target, so bytes 16 and 1 give 16 | 256 =
			// 272, with a byte of value 4 before it under 1.0; op 2 takes two operands, op 3 three
			// with one byte before the third, ops 128, 129 and 131 two operands each followed by
			// one byte, and any other op is a single byte.
			if (op == 1 || op == 6)
			{
				if (v1)
					assertEquals(name, 4, (int) bin.get(pc++));
				targets.add(bin.get(pc) | (bin.get(pc + 1) << 8));
				pc += 2;
			}
			else if (op == 2)
				pc = operand(bin, operand(bin, pc, v1), v1);
			else if (op == 3)
				pc = operand(bin, operand(bin, operand(bin, pc, v1), v1) + 1, v1);
			else if (op == 128 || op == 129 || op == 131)
				pc = operand(bin, operand(bin, pc, v1) + 1, v1) + 1;
		}
		// Ending exactly on the size shows that no instruction ran past the end of the binary; the
		// last byte must also be 9.
		assertEquals(name, bin.size(), pc);
		assertEquals(name, 9, (int) bin.get(bin.size() - 1));
		// Targets are matched against instruction starts, so a jump or call into the middle of an
		// operand fails.
		assertTrue(name + " " + targets, starts.containsAll(targets));
	}

	// const 4 and var 5, otherwise a device operand whose low bits tell a constant or a variable address
	private static int operand(List<Integer> bin, int pc, boolean v1)
	{
		// Under 1.0 every operand is three bytes; under 2.0 a constant (4) takes five, a variable
		// (5) two, and a device operand three when its low bit is set and four otherwise, so a 2.0
		// byte 6 at pc 10 returns 14.
		int b = bin.get(pc);
		if (b == 4)
			return pc + (v1 ? 3 : 5);
		if (b == 5)
			return pc + (v1 ? 3 : 2);
		return pc + (v1 || (b & 1) == 1 ? 3 : 4);
	}
}
