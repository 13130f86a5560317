/*
 * Reads unified-diff style patch files into in-memory documents of "hunk" elements, each holding a
 * header line, the old-file start position and the body text. merg gathers the hunks of several
 * files, AscSort orders them by that position, and writeFile concatenates them into one temporary
 * file.
 */
package org.norvenex.addonmanager.core.patch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PatchAnalyser {
    
    /**
     * Gathers the hunks of all files, orders them by their start line in the old file, and writes
     * them into one temporary patch file. A file that does not exist adds no hunk.
     */
    public static File merg(List<File> files) {
        List<Element> elements = new ArrayList<Element>();
        for (File f : files) {
            // parseFile returns null for a missing file, which is skipped here without
            // contributing hunks.
            Document fdoc = parseFile(f);
            if (fdoc == null) {
                continue;
            }
            Element fRoot = fdoc.getDocumentElement();
            // All hunk descendants of the root are collected in document order, so each file's
            // hunks keep their order before sorting.
            NodeList els = fRoot.getElementsByTagName("hunk");
            for (int index = 0; index < els.getLength(); index++) {
                elements.add( (Element) els.item(index));
            }
        }
        return writeFile(AscSort(elements));
    }
    
    public static File writeFile(List<Element> elements) {
        File tmp = null;
        Writer output = null;
        try {
            // The temporary file is created with the default prefix and suffix and registered with
            // AddOnManager.deleteOnExit. The writer uses the platform's default charset.
            tmp = File.createTempFile("testing1", ".patch");
            AddOnManager.deleteOnExit(tmp);
            output = new BufferedWriter(new FileWriter(tmp));
            StringBuilder sb = new StringBuilder();
            for (Element el : elements) {
                // The header is stored without a line break, but each text begins with a line
                // separator, so every header still ends on its own line in the output.
                sb.append(el.getAttribute("header"));
                sb.append(el.getAttribute("text"));
            }
            output.write(sb.toString());
            output.close();
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AddOnManagerException(e.toString());
        } finally {
            IOUtils.closeQuietly(output);
        }
    }
    //sort in ascendant order 
    public static List<Element> AscSort(List<Element> source) {

        // Each element is inserted into a rebuilt list just before the first element whose
        // position is greater than or equal to its own. Equal positions therefore end up in
        // reverse input order. For positions 5, 2, 5, the lists go [5], then [2,5], then
        // [2,5b,5a]. Each insertion copies the whole list.
        List<Element> tmp = new ArrayList<Element>();
        List<Element> dest = new ArrayList<Element>();
        for (Element el : source) {
            boolean inserted = false;
            if (dest.size() == 0) {
                dest.add(el);
            } else {
                tmp = dest;
                dest = new ArrayList<Element>();
                for (Element te : tmp) {
                    // Positions are parsed on every comparison, so a missing or non-numeric
                    // position attribute throws NumberFormatException.
                    if (Integer.parseInt(te.getAttribute("position")) < Integer.parseInt(el.getAttribute("position"))) {
                        dest.add(te);
                    } else {
                        if (!inserted) {
                            dest.add(el);
                            dest.add(te);
                            inserted = true;
                        } else {
                            dest.add(te);
                        }
                    }
                }
                if (!inserted) {
                    dest.add(el);
                }

            }

        }
        return dest;
    }
    
    public static Document parseFile(File file) {
        if (!file.exists()) {
            return null;
        }
        boolean processing = false;
        Document doc = UtilXml.makeEmptyXmlDocument("FHunks");
        Element root = doc.getDocumentElement();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            Element element = doc.createElement("hunk");
            String text = "";
            while ((line = reader.readLine()) != null) {
                // A header is a line that both starts and ends with "@@". Lines before the first
                // header are dropped.
                if (line.startsWith("@@") && line.endsWith("@@")) {
                    // A new header closes the previous hunk by storing its accumulated text plus
                    // one trailing line separator.
                    if (processing) {
                        element.setAttribute("text", text.concat(System.getProperty("line.separator")));
                    }
                    text = "";
                    element = doc.createElement("hunk");
                    element.setAttribute("header", line);
                    
                    // The old-file start is read between the first "-" and the character before
                    // the first "+". For "@@ -12,7 +12,9 @@", this gives "12,7", which is cut at
                    // the comma to "12".
                    String position = line.substring(line.indexOf("-") + 1, line.indexOf("+") - 1);
                    if (position.contains(",")) {
                        position = position.substring(0, position.indexOf(","));
                    }
                    element.setAttribute("position", position);
                    
                    root.appendChild(element);
                    processing = true;
                } else if (processing) {
                    // Every body line is prefixed with a line separator, so the text starts with
                    // one and has none after its last line.
                    text = text.concat(System.getProperty("line.separator")).concat(line);
                }
            }
            reader.close();
            // The last hunk has no following header, so its text is stored here once the file is
            // fully read.
            if (processing) {
                element.setAttribute("text", text.concat(System.getProperty("line.separator")));
            }
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AddOnManagerException(e.toString());
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
}
