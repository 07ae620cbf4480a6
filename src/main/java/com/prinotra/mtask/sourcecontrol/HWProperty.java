/*
 * Loads hardware description assets and keeps them in static maps for lookup. initialize fills, in
 * order, a drawable-name-to-id map, the two controller lists from list.ini, the control item
 * table, the per-controller XML documents named by those lists, and every XML file found in the
 * two dynamixel control-table folders. Asset names are resolved through getFilePathFromAsset,
 * which prefers a file tagged with the device language, then an English one, then an untagged one.
 * The getCM and getDXL lookups pick the 1.0 or 2.0 map by version string and read the shared
 * TSKCommon version and platform when those are not passed.
 */
package com.prinotra.mtask.sourcecontrol;

import android.content.Context;
import android.content.res.AssetManager;

import com.prinotra.mtask.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HWProperty {
    /**
     * One list.ini row: the second field becomes name, which keys the controller's documents, and
     * the third becomes product.
     */
    public static class ControllerListItem {
        public String name;
        public String product;
    }

    /**
     * Attributes of one Item element in the controlitem XML, copied as strings; constant comes
     * from the const attribute.
     */
    public static class ControlItem {
        public String itemidx;
        public String rw;
        public String icon;
        public String name;
        public String constant;
    }

    /**
     * Each R.drawable field name mapped to its resource id, looked up by name at initialize time.
     */
    public static HashMap<String, Integer> imageFileMap = new HashMap<String, Integer>();
    /**
     * Rows of list.ini whose version field is exactly "1.0"; every other row goes into
     * cm_2_0_list.
     */
    public static ArrayList<ControllerListItem> cm_1_0_list = new ArrayList<HWProperty.ControllerListItem>();
    public static ArrayList<ControllerListItem> cm_2_0_list = new ArrayList<HWProperty.ControllerListItem>();
    /**
     * Keyed by itemidx; a later Item with the same itemidx replaces the earlier one.
     */
    public static HashMap<String, ControlItem> controlItem = new HashMap<String, HWProperty.ControlItem>();

    /**
     * Controller documents keyed by controller name; an entry holds null when its file failed to
     * load or parse.
     */
    public static HashMap<String, Document> cm_1_0_documents = new HashMap<String, Document>();
    public static HashMap<String, Document> cm_2_0_documents = new HashMap<String, Document>();
    /**
     * Keyed by file name up to its first dot, so several files sharing that prefix leave only the
     * last one listed.
     */
    public static HashMap<String, Document> dxl_1_0_documents = new HashMap<String, Document>();
    public static HashMap<String, Document> dxl_2_0_documents = new HashMap<String, Document>();

    /**
     * The path must contain a '/': the text before the last slash is the folder and the rest is
     * the file name.
     */
    public static String getFilePathFromAsset(Context context, String filepath) {
        String path = filepath.substring(0, filepath.lastIndexOf("/"));
        String file = filepath.substring(filepath.lastIndexOf("/")+1);

        return getFilePathFromAsset(context, path, file);
    }

    public static String getFilePathFromAsset(Context context, String path, String filename) {
        AssetManager am = context.getResources().getAssets();
        String _filepath;
        String _path = path;

        if(!_path.endsWith("/")) {
            _path += "/";
        }

        // The language is inserted before the last extension; with language fr, "a.b.xml" becomes
        // "a.b.fr.xml", "list.ini" becomes "list.fr.ini", and a name with no dot gets ".fr.xml"
        // appended.
        String[] filetoken = filename.split("\\.");

        if(filetoken.length>2) {
            _filepath = _path + filetoken[0];

            for(int i=1;i<filetoken.length;i++) {
                if(i==filetoken.length-1) {
                    _filepath += "." + context.getResources().getConfiguration().locale.getLanguage() + "." + filetoken[i];
                }
                else {
                    _filepath += "." + filetoken[i];
                }
            }
        }
        else if(filetoken.length==2) {
            _filepath = _path + filetoken[0] + "." + context.getResources().getConfiguration().locale.getLanguage() + "." + filetoken[1];
        }
        else {
            _filepath = _path + filetoken[0] + "." + context.getResources().getConfiguration().locale.getLanguage() + ".xml";
        }

        // Opening and closing the asset only tests that it exists; an IOException moves on to the
        // English variant.
        try {
            am.open(_filepath).close();
        } catch (IOException e) {
            _filepath = _filepath.replaceFirst("\\." + context.getResources().getConfiguration().locale.getLanguage() + "\\.", ".en.");

            try {
                am.open(_filepath).close();
            } catch (IOException e1) {
                // If neither localized file exists the tag is dropped, e.g. list.fr.ini, then
                // list.en.ini, then list.ini, and this last path is returned without being
                // checked.
                _filepath = _filepath.replaceFirst("\\.en\\.", ".");
            }
        }

        return _filepath;
    }

    /**
     * Same slash rule as the path overload; the file name still goes through language resolution.
     */
    public static Document getDocumentFromAsset(Context context, String filepath) {
        String path = filepath.substring(0, filepath.lastIndexOf("/"));
        String file = filepath.substring(filepath.lastIndexOf("/")+1);

        return getDocumentFromAsset(context, path, file);
    }

    /**
     * Returns null, after printing the stack trace, when the resolved asset is missing or is not
     * well-formed XML, so callers must handle null.
     */
    public static Document getDocumentFromAsset(Context context, String path, String filename) {
        String _filepath = getFilePathFromAsset(context, path, filename);
        Document doc = null;

        try {
            doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(context.getResources().getAssets().open(_filepath));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Clears and refills every static map, so calling it again replaces earlier content; the
     * controller lists must be read before the controller documents, which are named from them.
     */
    public static void initialize(Context context) throws IOException {
        imageFileMap.clear();
        // Reflection enumerates the generated drawable fields, and getIdentifier resolves each
        // name back to its id.
        for(Field field : R.drawable.class.getFields()){
            imageFileMap.put( field.getName(),
                    context.getResources().getIdentifier(field.getName(), "drawable", context.getPackageName()) );
        }

        //open the controller list,
        cm_1_0_list.clear();
        cm_2_0_list.clear();

        // Resolved like any asset, so a language-tagged list.ini is preferred over the plain one.
        String filepath = getFilePathFromAsset(context, "config/controller/list.ini");

        BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(filepath), "UTF-8"));

        String line;
        String[] tokens;
        boolean firstline = true;

        while((line=br.readLine())!=null) {
            // A byte order mark at the start of the file would otherwise become part of the first
            // version field and send a 1.0 row to the 2.0 list.
            if(firstline) {
                line = line.replace("\uFEFF", "");
                firstline = false;
            }

            tokens = line.split("\\;");

            // Rows with fewer than three semicolon-separated fields, such as blank lines, are
            // skipped; extra fields are ignored.
            if(tokens.length>2) {
                ControllerListItem listitem = new ControllerListItem();
                listitem.name = tokens[1];
                listitem.product = tokens[2];

                if("1.0".equals(tokens[0])) {
                    cm_1_0_list.add(listitem);
                } else {
                    cm_2_0_list.add(listitem);
                }
            }
        }
        br.close();

        //open the item list,
        controlItem.clear();

        // Every Item element must carry itemidx, rw, icon, name and const, since each attribute
        // value is read directly from the attribute map.
        NodeList nlist = getDocumentFromAsset(context, "config", "controlitem").getElementsByTagName("Item");
        for(int i=0;i<nlist.getLength();i++) {
            ControlItem item = new ControlItem();
            NamedNodeMap nnm = nlist.item(i).getAttributes();

            item.itemidx = nnm.getNamedItem("itemidx").getNodeValue();
            item.rw = nnm.getNamedItem("rw").getNodeValue();
            item.icon = nnm.getNamedItem("icon").getNodeValue();
            item.name = nnm.getNamedItem("name").getNodeValue();
            item.constant = nnm.getNamedItem("const").getNodeValue();

            controlItem.put(item.itemidx, item);
        }

        cm_1_0_documents.clear();
        cm_2_0_documents.clear();
        Document doc;

        // Each controller name N loads controltable/1.0/N.xml, itself language-resolved, and
        // stores it under N.
        for(int i=0;i<cm_1_0_list.size();i++) {
            doc = getDocumentFromAsset(context, "config/controller/controltable/1.0/"+cm_1_0_list.get(i).name+".xml");
            cm_1_0_documents.put(cm_1_0_list.get(i).name, doc);
        }

        for(int i=0;i<cm_2_0_list.size();i++) {
            doc = getDocumentFromAsset(context, "config/controller/controltable/2.0/"+cm_2_0_list.get(i).name+".xml");
            cm_2_0_documents.put(cm_2_0_list.get(i).name, doc);
        }

        dxl_1_0_documents.clear();
        dxl_2_0_documents.clear();

        String[] filelist;

        // Every file in the folder is loaded, not just names from a list; a file such as
        // abc.en.xml resolves back to itself after the language fallback and is stored under abc.
        filelist = context.getResources().getAssets().list("config/dynamixel/controltable/1.0");
        for(String dxl_filename : filelist) {
            doc = getDocumentFromAsset(context, "config/dynamixel/controltable/1.0", dxl_filename);
            dxl_1_0_documents.put(dxl_filename.substring(0, dxl_filename.indexOf(".")), doc);
        }

        filelist = context.getResources().getAssets().list("config/dynamixel/controltable/2.0");
        for(String dxl_filename : filelist) {
            doc = getDocumentFromAsset(context, "config/dynamixel/controltable/2.0", dxl_filename);
            dxl_2_0_documents.put(dxl_filename.substring(0, dxl_filename.indexOf(".")), doc);
        }
    }

    /**
     * Uses the shared TSKCommon version and platform; "1.0" selects the 1.0 map and any other
     * version string selects the 2.0 map.
     */
    public static Document getCMDocument() {
        return getCMDocument(TSKCommon.cm_version);
    }

    public static Document getCMDocument(String cm_ver) {
        return (cm_ver.equals("1.0"))? cm_1_0_documents.get(TSKCommon.platform) : cm_2_0_documents.get(TSKCommon.platform);
    }

    public static Document getDXLDocument(String key) {
        return getDXLDocument(TSKCommon.cm_version, key);
    }

    /**
     * Returns null when no document was stored under key for the chosen version.
     */
    public static Document getDXLDocument(String cm_ver, String key) {
        return (cm_ver.equals("1.0"))? dxl_1_0_documents.get(key) : dxl_2_0_documents.get(key);
    }

    public static Node getDXLSingleNode(String key, String attr, String attr_value) {
        return getDXLSingleNode(TSKCommon.cm_version, key, attr, attr_value);
    }

    /**
     * Finds the first element, in document order, whose attribute attr equals attr_value, or null
     * if none does. The value is pasted inside single quotes, so a value containing a quote makes
     * the expression invalid; that error is caught and also yields null.
     */
    public static Node getDXLSingleNode(String cm_ver, String key, String attr, String attr_value) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node node = null;

        try {
            if(cm_ver.equals("1.0")) {
                node = (Node) xpath.evaluate("//*[@"+attr+"='"+attr_value+"']", dxl_1_0_documents.get(key), XPathConstants.NODE);
            } else {
                node = (Node) xpath.evaluate("//*[@"+attr+"='"+attr_value+"']", dxl_2_0_documents.get(key), XPathConstants.NODE);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return node;
    }

    public static Node getCMSingleNode(String attr, String attr_value) {
        return getCMSingleNode(TSKCommon.cm_version, TSKCommon.platform, attr, attr_value);
    }

    /**
     * Same search as getDXLSingleNode, over the document of controller cm; the two-argument
     * overload uses TSKCommon.platform as cm.
     */
    public static Node getCMSingleNode(String cm_ver, String cm, String attr, String attr_value) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node node = null;

        try {
            if(cm_ver.equals("1.0")) {
                node = (Node) xpath.evaluate("//*[@"+attr+"='"+attr_value+"']", cm_1_0_documents.get(cm), XPathConstants.NODE);
            } else {
                node = (Node) xpath.evaluate("//*[@"+attr+"='"+attr_value+"']", cm_2_0_documents.get(cm), XPathConstants.NODE);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return node;
    }
}
