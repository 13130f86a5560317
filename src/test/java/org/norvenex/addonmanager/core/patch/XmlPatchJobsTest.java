/*
 * Checks XML patches end to end. A source home gets add-on myaddon, its file is changed, and
 * UpdateFileCommand in DOM mode stores one or more patches. Those patches are then installed on a
 * second home with the same original and uninstalled, and the original must come back byte for
 * byte. The tests cover three patch types: xpp from the default DOM mode, dop from the old DOM
 * mode, and pop when neither applies. The later tests check the path syntax used inside patches,
 * through XMLParser and UtilXml, and the reading and saving of AddOnDescriptor.
 */
package org.norvenex.addonmanager.core.patch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvenex.addonmanager.cli.UpdateFileCommandFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.addon.AddOnDescriptor;
import org.norvenex.addonmanager.core.command.InitCommand;
import org.norvenex.addonmanager.core.command.UpdateFileCommand;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.norvenex.addonmanager.xml.dom.parser.XMLParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlPatchJobsTest {

    private static final String PATH = "framework/entity/f.xml";
    private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Comment markers carrying the add-on name. In the expected results they surround content that
     * the install added; BAM already holds four spaces of indentation and a line end.
     */
    private static final String BAM = "    <!--#Bam# myaddon -->\n", EAM = "    <!--#Eam# myaddon -->\n";

    /**
     * The modified version changes a's engine and drops invoke, adds optional to a's attribute,
     * deletes b, flips auth on it's and adds c at the end. Together these produce every kind of
     * operation asserted in the first test.
     */
    private static final String SERVICES = DECL + "<services>\n"
            + "    <description>Svc</description>\n"
            + "    <service name=\"a\" engine=\"java\" invoke=\"a\">\n"
            + "        <attribute name=\"p\" mode=\"IN\"/>\n"
            + "    </service>\n"
            + "    <service name=\"b\" engine=\"java\"/>\n"
            + "    <service name=\"it's\" auth=\"true\"/>\n"
            + "    <include location=\"component://common/servicedef/services.xml\"/>\n"
            + "</services>\n";
    private static final String SERVICES_MOD = DECL + "<services>\n"
            + "    <description>Svc</description>\n"
            + "    <service name=\"a\" engine=\"groovy\">\n"
            + "        <attribute name=\"p\" mode=\"IN\" optional=\"true\"/>\n"
            + "    </service>\n"
            + "    <service name=\"it's\" auth=\"false\"/>\n"
            + "    <include location=\"component://common/servicedef/services.xml\"/>\n"
            + "    <service name=\"c\" engine=\"java\"/>\n"
            + "</services>\n";

    /**
     * The modified data renames P1, swaps a comments attribute for brandName on P2, deletes T2 and
     * adds P3. In the installed form, the changed Product elements and the added P3 each sit
     * between markers.
     */
    private static final String DATA = DECL + "<entity-engine-xml>\n"
            + "    <ProductType productTypeId=\"T0\"/>\n"
            + "    <Product productId=\"P1\" internalName=\"One\"/>\n"
            + "    <Product productId=\"P2\" internalName=\"Two\" comments=\"a/b 'q'\"/>\n"
            + "    <ProductType productTypeId=\"T1\"/>\n"
            + "    <ProductType productTypeId=\"T2\"/>\n"
            + "</entity-engine-xml>\n";
    private static final String DATA_MOD = DECL + "<entity-engine-xml>\n"
            + "    <ProductType productTypeId=\"T0\"/>\n"
            + "    <Product productId=\"P1\" internalName=\"Uno\"/>\n"
            + "    <Product productId=\"P2\" internalName=\"Two\" brandName=\"B\"/>\n"
            + "    <ProductType productTypeId=\"T1\"/>\n"
            + "    <Product productId=\"P3\"/>\n"
            + "</entity-engine-xml>\n";
    private static final String DATA_INSTALLED = DECL + "<entity-engine-xml>\n"
            + "    <ProductType productTypeId=\"T0\"/>\n" + BAM
            + "    <Product productId=\"P1\" internalName=\"Uno\"/>\n"
            + "    <Product productId=\"P2\" internalName=\"Two\" brandName=\"B\"/>\n" + EAM
            + "    <ProductType productTypeId=\"T1\"/>\n" + BAM
            + "    <Product productId=\"P3\"/>\n" + EAM
            + "</entity-engine-xml>\n";
    /**
     * The modified version drops beta and attribute b, adds c, changes g, and inserts zeta before
     * delta and epsilon after it. Only the added elements get markers. Because BAM brings four
     * spaces of its own, the extra "    " puts each marker at eight columns, level with the
     * children of gamma.
     */
    private static final String PLAIN = DECL + "<config>\n"
            + "    <alpha a=\"1\" b=\"2\"/>\n"
            + "    <beta/>\n"
            + "    <gamma g=\"x\">\n"
            + "        <!-- note -->\n"
            + "        <delta/>\n"
            + "    </gamma>\n"
            + "</config>\n";
    private static final String PLAIN_MOD = DECL + "<config>\n"
            + "    <alpha a=\"1\" c=\"3\"/>\n"
            + "    <gamma g=\"y\">\n"
            + "        <!-- note -->\n"
            + "        <zeta/>\n"
            + "        <delta/>\n"
            + "        <epsilon/>\n"
            + "    </gamma>\n"
            + "</config>\n";
    private static final String PLAIN_INSTALLED = DECL + "<config>\n"
            + "    <alpha a=\"1\" c=\"3\"/>\n"
            + "    <gamma g=\"y\">\n"
            + "        <!-- note -->\n"
            + "    " + BAM + "        <zeta/>\n" + "    " + EAM
            + "        <delta/>\n"
            + "    " + BAM + "        <epsilon/>\n" + "    " + EAM
            + "    </gamma>\n"
            + "</config>\n";

    /**
     * In TWO, the text "\">\n" occurs only once, after service a's start tag, so replacing it
     * inserts content as a's first children.
     */
    private static final String TWO = DECL + "<services>\n"
            + "    <service name=\"a\" engine=\"java\" auth=\"true\">\n        <attribute name=\"p\" mode=\"IN\"/>\n    </service>\n"
            + "    <service name=\"b\" engine=\"java\"/>\n"
            + "</services>\n";
    private static final String FIRST = "        <attribute name=\"r\" mode=\"OUT\"/>\n        <attribute name=\"s\" mode=\"OUT\"/>\n";

    /** Each file: original, modified, and what installing the xpp patch gives. */
    private static final String[][] FILES = { { SERVICES, SERVICES_MOD, SERVICES_MOD.replace(
            "    <service name=\"c\" engine=\"java\"/>\n", BAM + "    <service name=\"c\" engine=\"java\"/>\n" + EAM) },
            { DATA, DATA_MOD, DATA_INSTALLED }, { PLAIN, PLAIN_MOD, PLAIN_INSTALLED } };

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set by roundTrip and read by types, so types describes the latest round trip.
     */
    private List<Patch> patches;

    @TempDir
    File tmp;

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    private AddOnManager home(String name, String content) throws Exception {
        File home = new File(tmp, name);
        // Clearing the folder first lets repeated round trips reuse the names src and dst with
        // fresh homes.
        FileUtils.deleteDirectory(home);
        new File(home, "framework/entity").mkdirs();
        FileUtils.writeStringToFile(new File(home, PATH), content, StandardCharsets.UTF_8);
        AddOnManager adm = new AddOnManager(home.getAbsolutePath());
        adm.executeCommand(new InitCommand());
        return adm;
    }

    private static String read(AddOnManager adm) throws Exception {
        return FileUtils.readFileToString(new File(adm.getOfbizLocation(), PATH), StandardCharsets.UTF_8);
    }

    /**
     * Authors add-on myaddon changing the file from orig to mod (adm update-file -d [-e]), keeps its
     * patches, installs it on another home holding orig, uninstalls it there and checks orig is back
     * byte for byte; answers the file as installed.
     */
    private String roundTrip(String orig, String mod, boolean oldDom) throws Exception {
        // Init runs on the source home before the add-on is created, so the update compares the
        // modified file against the original recorded in the base tree.
        AddOnManager src = home("src", orig);
        src.getRegistry().createAddOn("myaddon", null);
        FileUtils.writeStringToFile(new File(src.getOfbizLocation(), PATH), mod, StandardCharsets.UTF_8);
        UpdateFileCommand cmd = new UpdateFileCommand();
        cmd.useDom(true);
        cmd.setOldDom(oldDom);
        cmd.addPath(PATH);
        src.executeCommand(cmd);
        // The patches are taken from the source add-on before the destination home is built.
        patches = src.getRegistry().getAddOn("myaddon").getPatchs(PATH);

        AddOnManager dst = home("dst", orig);
        // The add-on is installed from the source repository's folder, so the destination receives
        // exactly the patches stored there.
        dst.getRegistry().installAddOn(src.getRepository().getFile("myaddon"), false);
        String installed = read(dst);
        dst.getRegistry().uninstallAddOns("myaddon");
        // Uninstalling must give back the original byte for byte, which includes the declaration
        // and every line end.
        assertEquals(orig, read(dst));
        return installed;
    }

    private List<String> types() {
        List<String> types = new ArrayList<String>();
        for (Patch patch : patches) {
            types.add(patch.getPatchTypeId());
        }
        return types;
    }

    @Test
    void domUpdateStoresXppPatchThatInstallsWithMarkers() throws Exception {
        for (String[] file : FILES) {
            // Each of the three files must install to its expected form and store a single patch
            // of type xpp.
            assertEquals(file[2], roundTrip(file[0], file[1], false));
            assertEquals(List.of("xpp"), types());
        }
        // elements added first under their parent keep that place and their order
        assertEquals(TWO.replace("\">\n", "\">\n    " + BAM + FIRST + "    " + EAM), roundTrip(TWO, TWO.replace("\">\n", "\">\n" + FIRST), false));
        roundTrip(SERVICES, SERVICES_MOD, false);
        // The internal representation of the stored xpp is read as UTF-8 text so that the
        // operation element names can be searched.
        String xpp = new String(patches.get(0).getInternalRepresentation(), StandardCharsets.UTF_8);
        for (String op : new String[] { "add-element", "delete-element", "add-attribute", "update-attribute", "delete-attribute" }) {
            assertTrue(xpp.contains("<x:" + op + " "), op);
        }
    }

    /** A dop keeps its own layout (markers on their own lines, indentation of removed elements left). */
    @Test
    void oldDomUpdateStoresDopOrPopsWithSameResults() throws Exception {
        for (String[] file : FILES) {
            printed.reset();
            String installed = roundTrip(file[0], file[1], true);
            // In the old mode a file gives either one dop or, when dop creation fails, pops and a
            // printed message. Dops are compared with the whitespace between tags removed, because
            // they lay out markers and removed elements differently.
            if (types().equals(List.of("dop"))) {
                assertEquals(file[2].replaceAll(">\\s+<", "><"), installed.replaceAll(">\\s+<", "><"));
            } else {
                assertTrue(printed.toString().contains("Dop creation failed, creation of Pop instead."));
                assertTrue(types().stream().allMatch("pop"::equals), types().toString());
                // Pops reproduce the modified file exactly.
                assertEquals(file[1], installed);
            }
        }
    }

    /** Dops on identifiable elements: an attribute added holding a quote, a child added, a child deleted. */
    @Test
    void dopChangesAndDeletesIdentifiableElements() throws Exception {
        // The added value contains double quotes, so it is written in single quotes. The installed
        // file must equal the modified one exactly.
        String quoted = TWO.replace("auth=\"true\"", "auth=\"true\" note='say \"hi\"'");
        assertEquals(quoted, roundTrip(TWO, quoted, true));
        assertEquals(List.of("dop"), types());
        String added = TWO.replace("IN\"/>\n", "IN\"/>\n        <attribute name=\"r\" mode=\"OUT\"/>\n");
        // The dop puts the end marker at column 0 on its own line, after a line holding only the
        // indentation that was left.
        assertTrue(roundTrip(TWO, added, true).contains("<attribute name=\"r\" mode=\"OUT\"/>\n    \n<!--#Eam# myaddon -->\n"));
        assertEquals(List.of("dop"), types());
        // an element with children among siblings of other kinds, its id made of two attributes
        String ent = DECL + "<entitymodel>\n    <entity entity-name=\"E\">\n        <field name=\"f\" type=\"id\"/>\n"
                + "        <relation type=\"one\" fk-name=\"K\" rel-entity-name=\"R\">\n            <key-map field-name=\"f\"/>\n"
                + "        </relation>\n        <index name=\"I\"/>\n    </entity>\n</entitymodel>\n";
        // (?s) lets '.' match line ends, and the lazy .*? stops at the first </relation>, removing
        // the relation and its key-map child.
        String noRelation = ent.replaceAll("(?s)        <relation.*?</relation>\n", "");
        assertEquals(noRelation.replaceAll(">\\s+<", "><"), roundTrip(ent, noRelation, true).replaceAll(">\\s+<", "><"));
        assertEquals(List.of("dop"), types());

        // on a file without the element, the dop fails and leaves it as it was
        String other = TWO.replace("\"a\"", "\"z\"");
        // The source add-on is rebuilt with the dop that adds attribute r to service a, before it
        // is installed on a home where that service is named z.
        roundTrip(TWO, added, true);
        AddOnManager dst = home("dst", other);
        // The install is taken from the source home's .addons folder. It must throw and leave the
        // destination file unchanged.
        assertThrows(AddOnManagerException.class, () -> dst.getRegistry().installAddOn(new File(tmp, "src/.addons/myaddon"), false));
        assertEquals(other, read(dst));
    }

    @Test
    void optionalDomUpdateStoresOptionalXpp() throws Exception {
        AddOnManager src = home("src", SERVICES);
        src.getRegistry().createAddOn("myaddon", null);
        FileUtils.writeStringToFile(new File(src.getOfbizLocation(), PATH), SERVICES_MOD, StandardCharsets.UTF_8);
        // The flags are passed through the command factory, as on the command line. "-o" makes the
        // stored file end in ".0.xpp.opatch".
        src.executeCommand(new UpdateFileCommandFactory().getCommand(new String[] { "-o", "-d", PATH }));
        assertTrue(new File(src.getRepository().getFile("myaddon"), PATH + ".0.xpp.opatch").isFile());
    }

    @Test
    void fileNotWellFormedOrWithoutDeclarationGetsPop() throws Exception {
        // A file without the XML declaration and a file whose service a is never closed both get a
        // pop, even in DOM mode.
        String noDecl = SERVICES.substring(DECL.length());
        String broken = DECL + "<services>\n    <service name=\"a\">\n</services>\n";
        String[][] files = { { noDecl, SERVICES_MOD.substring(DECL.length()) }, { broken, broken.replace("\"a\"", "\"b\"") } };
        for (String[] file : files) {
            assertEquals(file[1], roundTrip(file[0], file[1], false));
            assertEquals(List.of("pop"), types());
        }
    }

    /** Every element, comment and attribute is found again by its path, even with quotes, '/', ']' or '&' in values. */
    @Test
    void pathsResolveBackToTheirNodes() throws Exception {
        // collect finds 13 nodes: the root attribute, the first E with its two attributes, two
        // comments and two F elements, the second E with its two attributes, and two empty E
        // elements. The last one is E[4].
        String xml = DECL + "<entity-engine-xml a=\"r\">\n"
                + "    <E id='say \"hi\"' loc=\"component://x/y[1]\"><!--c--><F/><!--d--><F/></E>\n"
                + "    <E id=\"it's\" amp=\"a&amp;b &apos;\"/><E/><E/>\n"
                + "</entity-engine-xml>\n";
        Document doc = new XMLParser(new StringReader(xml)).parse();
        List<Node> nodes = new ArrayList<Node>();
        collect(doc.getDocumentElement(), nodes);
        assertEquals(13, nodes.size());
        Document patch = UtilXml.createPatchDocument();
        for (Node node : nodes) {
            String path = UtilXml.getXPath(node);
            // Each path must resolve to that very node, not to an equal copy.
            assertSame(node, UtilXml.getNodeFromXPath(doc, path), path);
            Element op = patch.createElement("x:delete-element");
            op.setAttribute("path", path);
            patch.getDocumentElement().appendChild(op);
        }
        // the paths survive being stored in a patch
        Document reread = new XMLParser(new StringReader(patch.toString())).parse();
        for (int i = 0; i < nodes.size(); i++) {
            String path = ((Element) reread.getDocumentElement().getChildNodes().item(i)).getAttribute("path");
            assertSame(nodes.get(i), UtilXml.getNodeFromXPath(doc, path), path);
        }
        assertEquals("/entity-engine-xml/E[4]", UtilXml.getXPath(nodes.get(nodes.size() - 1)));
        // Each of these must resolve to nothing: a wrong root, an index past the four E elements,
        // an id no E has, a step below an attribute, a third comment where E[1] holds two, and a
        // predicate whose quote is not closed.
        for (String path : new String[] { "/other", "/entity-engine-xml/E[5]", "/entity-engine-xml/E[@id='x']",
                "/entity-engine-xml/@a/E", "/entity-engine-xml/E[1]/comment()[3]", "/entity-engine-xml/E[@id='it's]" }) {
            assertNull(UtilXml.getNodeFromXPath(doc, path), path);
        }
    }

    /**
     * Depth first, with attributes before children. Only elements and comments are collected, so
     * whitespace text is skipped, and the walk recurses only into elements.
     */
    private static void collect(Node node, List<Node> nodes) {
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            nodes.add(node.getAttributes().item(i));
        }
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.COMMENT_NODE) {
                nodes.add(child);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    collect(child, nodes);
                }
            }
        }
    }

    /** add-on.xml naming an unreachable DTD and schema is read quietly; saving twice gives the same bytes. */
    @Test
    void descriptorIsReadOfflineAndSavedStably() throws Exception {
        // Both the DTD and the schema point at a host under .invalid, which never resolves, so
        // reading must not depend on fetching them.
        String xml = DECL + "<!DOCTYPE add-on SYSTEM \"http://nowhere.invalid/add-on.dtd\">\n"
                + "<add-on xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:noNamespaceSchemaLocation=\"http://nowhere.invalid/add-on.xsd\">\n"
                + "  <artifactId>foo</artifactId>\n  <version>1.0</version>\n</add-on>\n";
        PrintStream stderr = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // System.err is captured so the test can require that reading and saving print nothing
        // there.
        System.setErr(new PrintStream(errors, true));
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        try {
            AddOnDescriptor descriptor = new AddOnDescriptor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            assertEquals("foo", descriptor.getArtifactId());
            descriptor.setDescription("line one\nline two");
            descriptor.save(first);
            // Saving, reading back and saving again must give the same text, so a save must not
            // change the layout of a file written by a save.
            new AddOnDescriptor(new ByteArrayInputStream(first.toByteArray())).save(second);
            // Input whose root is never closed must be refused with AddOnManagerException.
            assertThrows(AddOnManagerException.class, () -> new AddOnDescriptor(new ByteArrayInputStream("<add-on>".getBytes())));
        } finally {
            System.setErr(stderr);
        }
        assertEquals("", errors.toString());
        assertEquals(first.toString("UTF-8"), second.toString("UTF-8"));
        // The saved text must hold no blank line, even though the description contains a line
        // break.
        assertFalse(first.toString("UTF-8").contains("\n\n"));
    }
}
