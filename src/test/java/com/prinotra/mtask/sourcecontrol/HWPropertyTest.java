/*
 * Checks the hardware tables that HWProperty.initialize loads into static maps and lists before
 * each test. The first test checks the controller lists by name and order, one document per listed
 * controller, and device documents for every key in DXL_KEYS in both the 1.0 and 2.0 sets. The
 * second runs XPath queries over the loaded documents and checks their cross-references: icons
 * against imageFileMap, itemidx values against controlItem, port items against the same document's
 * aux keys, and group keys against a fixed list the editors need. names and values reduce lists
 * and node sets to strings for these comparisons.
 */
package com.prinotra.mtask.sourcecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class HWPropertyTest
{
	/**
	 * These keys must be present in both dxl_1_0_documents and dxl_2_0_documents, so a device
	 * table added to only one set fails the first test.
	 */
	static final List<String> DXL_KEYS = Arrays.asList("motor", "motor2", "motor3", "motor4", "s1", "ir_array", "matrix", "smart");

	@Before
	public void load() throws Exception
	{
		// Called before each test so the static tables are filled whatever order the tests run in;
		// the tests only read them.
		HWProperty.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loadsEveryListedControllerAndDeviceTable()
	{
		// Lists compare by order as well as content, so a reordered controller list fails here,
		// not just a missing one.
		assertEquals(Arrays.asList("CM-100", "CM-5", "CM-510", "CM-700"), names(HWProperty.cm_1_0_list));
		assertEquals(Arrays.asList("CM-200"), names(HWProperty.cm_2_0_list));
		// The document maps are keyed by controller name, and the name doubles as the failure
		// message so a miss reports which controller has no table.
		for (String name : names(HWProperty.cm_1_0_list))
			assertNotNull(name, HWProperty.cm_1_0_documents.get(name));
		for (String name : names(HWProperty.cm_2_0_list))
			assertNotNull(name, HWProperty.cm_2_0_documents.get(name));
		for (String key : DXL_KEYS)
		{
			assertNotNull(key, HWProperty.dxl_1_0_documents.get(key));
			assertNotNull(key, HWProperty.dxl_2_0_documents.get(key));
		}
	}

	// The editors look every itemidx up in controlitem, every icon up among the drawables, and port items
	// up among the aux keys; a miss there is a crash. Together the tables must offer every editor key.
	@Test
	public void tablesLinkToControlItemsIconsAndPorts() throws Exception
	{
		XPath xp = XPathFactory.newInstance().newXPath();
		List<Document> docs = new ArrayList<Document>(HWProperty.cm_1_0_documents.values());
		docs.addAll(HWProperty.cm_2_0_documents.values());
		Set<String> keys = new HashSet<String>();
		for (Document doc : docs)
		{
			for (String icon : values(xp, doc, "//Group/*/@icon"))
				assertTrue(icon, HWProperty.imageFileMap.containsKey(icon));
			keys.addAll(values(xp, doc, "//Group/*/@key"));
			Set<String> auxKeys = new HashSet<String>(values(xp, doc, "//SubGroup[@key='aux']/Item/@key"));
			// A port's item attribute may name several aux keys separated by commas; for example
			// "a,b" splits into a and b, and both must be aux item keys of the same document.
			for (String port : values(xp, doc, "//PortInfo/Port/@item"))
				assertTrue(port, auxKeys.containsAll(Arrays.asList(port.split(","))));
			// Only documents that have motion items are required to carry exactly one element of
			// type offset with a combolist.
			if (!values(xp, doc, "//SubGroup[@key='motion']/Item").isEmpty())
				assertEquals(1, values(xp, doc, "//*[@type='offset']/@combolist").size());
		}
		// Device documents are added only after the first loop, so they take part in the itemidx
		// check but not in the icon, port or key checks.
		docs.addAll(HWProperty.dxl_1_0_documents.values());
		docs.addAll(HWProperty.dxl_2_0_documents.values());
		for (Document doc : docs)
			for (String idx : values(xp, doc, "//*[@itemidx]/@itemidx"))
				assertTrue(idx, HWProperty.controlItem.containsKey(idx));
		// Control items carry their own icon names, so those must resolve among the drawables as
		// well.
		for (HWProperty.ControlItem item : HWProperty.controlItem.values())
			assertTrue(item.icon, HWProperty.imageFileMap.containsKey(item.icon));
		// keys is gathered from the controller documents only, so each listed key must appear in
		// at least one controller table, not in every one.
		assertTrue(keys.containsAll(Arrays.asList("cm", "motion", "motor", "motor2", "motor3", "motor4", "s1", "ir_array",
				"matrix", "smart", "aux", "custom", "rcustom", "cm_custom", "var", "dec_num", "ascii_num", "bool_num", "bin_num",
				"dir_num", "position_num", "button_num", "rc100_num", "rc100z_num", "port_num", "port_num2", "led_num",
				"channel_num", "timer_num", "hrtimer_num", "buzzertime_num", "melody_num", "scale_num", "color_num",
				"powersave_num", "irarray_num", "playinst_num", "scrpos1_num", "scrpos2_num", "scrpos3_num", "scrpos4_num")));
	}

	private static List<String> names(List<HWProperty.ControllerListItem> list)
	{
		List<String> names = new ArrayList<String>();
		for (HWProperty.ControllerListItem item : list)
			names.add(item.name);
		return names;
	}

	private static List<String> values(XPath xp, Document doc, String path) throws Exception
	{
		// For attribute paths getTextContent gives the attribute value; for element paths such as
		// the motion Item query, callers only look at how many matched.
		NodeList nodes = (NodeList) xp.evaluate(path, doc, XPathConstants.NODESET);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getTextContent());
		return values;
	}
}
