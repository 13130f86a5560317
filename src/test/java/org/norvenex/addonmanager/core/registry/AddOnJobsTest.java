/*
 * These tests run the add-on registry end to end on small OFBiz-style homes inside a JUnit
 * temporary directory. Helpers build a home with fixed files and run InitCommand on it. An
 * authoring manager then creates add-on foo and records every kind of change through the
 * update-file command, and authorFooBar seals foo, bar and baz in that order and returns their
 * zips, which installFooBar installs into a second home. Standard output is swapped for a buffer
 * before each test and put back after it, so tests can check printed lines. Most checks compare
 * home files byte for byte with the text helper's output or with assertOriginal.
 */
package org.norvenex.addonmanager.core.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvenex.addonmanager.cli.RemoveFileCommandFactory;
import org.norvenex.addonmanager.cli.UpdateAddonLocationCommandFactory;
import org.norvenex.addonmanager.cli.UpdateFileCommandFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.addon.AddOnArchive;
import org.norvenex.addonmanager.core.command.InitCommand;
import org.norvenex.addonmanager.core.command.ListAddonFilesCommand;
import org.norvenex.addonmanager.core.command.StatusCommand;
import org.norvenex.addonmanager.core.command.UninstallAddOnCommand;
import org.norvenex.addonmanager.core.command.WhichAddOnCommand;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.patch.PatchAnalyser;

class AddOnJobsTest {

    /**
     * Relative directory that prefixes every file path the tests create inside a home.
     */
    private static final String E = "framework/entity/";
    /**
     * Holds the real System.out, read when the instance is built, so restore can put it back after
     * capture replaced it.
     */
    private final PrintStream stdout = System.out;
    /**
     * Collects everything written to System.out during a test; tests call reset before a command
     * whose output alone they want to check.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @TempDir
    File tmp;

    @BeforeEach
    void capture() {
        // Autoflush is on, so each println reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    // --- trees made for the run ---

    /** Twenty lines, "line<n>", with line 10 and line 20 replaced when given. */
    private static String text(String l10, String l20) {
        StringBuilder sb = new StringBuilder();
        // The chained ternary uses l10 only at i == 10 and l20 only at i == 20, and a null leaves
        // "line<n>"; text("foo10", null) gives line1 to line9, foo10, then line11 to line20, each
        // ending in a newline.
        for (int i = 1; i <= 20; i++) {
            sb.append(i == 10 && l10 != null ? l10 : i == 20 && l20 != null ? l20 : "line" + i).append('\n');
        }
        return sb.toString();
    }

    private static void put(File home, String path, String content) throws Exception {
        // Commons IO creates missing parent directories, so a nested path such as E +
        // "sub/deep/b.txt" needs no mkdirs first.
        FileUtils.writeStringToFile(new File(home, path), content, StandardCharsets.UTF_8);
    }

    private static String read(File home, String path) throws Exception {
        return FileUtils.readFileToString(new File(home, path), StandardCharsets.UTF_8);
    }

    /** An OFBiz home holding the original files (and opt.txt when asked), initialised. */
    private AddOnManager home(String name, boolean withOpt) throws Exception {
        // Each home is a named subdirectory of tmp, so an authoring "src" home and a "dst" home
        // can share one test.
        File home = new File(tmp, name);
        put(home, E + "text.txt", text(null, null));
        put(home, E + "gone.txt", "gone\n");
        // bin.dat holds raw bytes, so update-file records it as a bip patch rather than a text
        // patch.
        FileUtils.writeByteArrayToFile(new File(home, E + "bin.dat"), new byte[] { 0, 1, 2 });
        if (withOpt) {
            put(home, E + "opt.txt", "opt\n");
        }
        return init(home);
    }

    private static AddOnManager init(File home) {
        // The home is initialised with InitCommand straight after construction, before the test
        // touches its registry.
        AddOnManager adm = new AddOnManager(home.getAbsolutePath());
        adm.executeCommand(new InitCommand());
        return adm;
    }

    private static void up(AddOnManager adm, String... args) {
        // The factory parses command-line style arguments, with options such as -o, -addon or
        // -size placed before the paths, into a command run against adm.
        Command cmd = new UpdateFileCommandFactory().getCommand(args);
        adm.executeCommand(cmd);
    }

    /** Add-on foo: text.txt line 10 changed, new.txt created, gone.txt deleted, bin.dat changed, opt.txt optional. */
    private AddOnManager authorFoo() throws Exception {
        return authorFoo("src");
    }

    /**
     * The home name is a parameter so that a second authoring home, "src2", can sit next to "src"
     * in the same temporary directory.
     */
    private AddOnManager authorFoo(String name) throws Exception {
        AddOnManager src = home(name, true);
        File home = src.getOfbizLocation();
        // createAddOn makes foo the currently edited add-on, so the following up calls record into
        // it without naming it.
        src.getRegistry().createAddOn("foo", null);
        put(home, E + "text.txt", text("foo10", null));
        put(home, E + "new.txt", "new\n");
        // gone.txt is deleted only after foo exists, so update-file records the deletion as a dfp
        // patch.
        new File(home, E + "gone.txt").delete();
        FileUtils.writeByteArrayToFile(new File(home, E + "bin.dat"), new byte[] { 0, 9 });
        put(home, E + "opt.txt", "opt2\n");
        // One call records four kinds of patch: pop for text.txt, cfp for new.txt, dfp for
        // gone.txt and bip for bin.dat.
        up(src, E + "text.txt", E + "new.txt", E + "gone.txt", E + "bin.dat");
        // The -o option records opt.txt as optional, stored with an .opatch suffix instead of
        // .patch.
        up(src, "-o", E + "opt.txt");
        // The help file sits in the add-on's own data folder under helpdata; installing foo copies
        // it into the target's help directory.
        put(src.getDataDir(), "foo/helpdata/HELP_ADDON_foo.xml", "<help/>");
        return src;
    }

    /** Sealed foo, above it sealed bar changing text.txt line 20, then sealed baz creating baz.txt; answers their zips. */
    private File[] authorFooBar() throws Exception {
        AddOnManager src = authorFoo();
        // Sealing ends editing, so the next createAddOn stacks bar above foo; each seal writes
        // <name>-1.0.zip into the data directory.
        src.getRegistry().sealCurrentlyEditedAddOn("1.0");
        src.getRegistry().createAddOn("bar", null);
        put(src.getOfbizLocation(), E + "text.txt", text("foo10", "bar20"));
        up(src, E + "text.txt");
        src.getRegistry().sealCurrentlyEditedAddOn("1.0");
        src.getRegistry().createAddOn("baz", null);
        put(src.getOfbizLocation(), E + "baz.txt", "baz\n");
        up(src, E + "baz.txt");
        src.getRegistry().sealCurrentlyEditedAddOn("1.0");
        File data = src.getDataDir();
        return new File[] { new File(data, "foo-1.0.zip"), new File(data, "bar-1.0.zip"), new File(data, "baz-1.0.zip") };
    }

    private AddOnManager installFooBar() throws Exception {
        File[] zips = authorFooBar();
        // The target home is built without opt.txt, so foo's optional patch has no file to apply
        // to there.
        AddOnManager dst = home("dst", false);
        dst.getRegistry().installAddOn(zips[0], false);
        dst.getRegistry().installAddOn(zips[1], false);
        dst.getRegistry().installAddOn(zips[2], false);
        return dst;
    }

    private static void assertOriginal(File home) throws Exception {
        // Checks the state home() creates with withOpt false; opt.txt is left out because target
        // homes lack it.
        assertEquals(text(null, null), read(home, E + "text.txt"));
        assertEquals("gone\n", read(home, E + "gone.txt"));
        assertArrayEquals(new byte[] { 0, 1, 2 }, FileUtils.readFileToByteArray(new File(home, E + "bin.dat")));
        assertFalse(new File(home, E + "new.txt").exists());
        assertFalse(new File(home, E + "baz.txt").exists());
    }

    // --- create ---

    @Test
    void createAddOnMakesAnEditableRegisteredAddOn() throws Exception {
        AddOnManager adm = home("h", false);
        Registry r = adm.getRegistry();
        r.createAddOn("foo", null);
        assertTrue(new File(adm.getDataDir(), "foo/add-on.xml").isFile());
        assertTrue(new File(adm.getDataDir(), "foo/ivy.xml").isFile());
        assertSame(r.getAddOn("foo"), r.getCurrentlyEditedAddOn());
        // A fresh manager on the same home rereads the registry from disk, showing the edited
        // add-on was saved unsealed.
        assertFalse(new AddOnManager(adm.getOfbizLocation().getAbsolutePath()).getRegistry().getAddOn("foo").isSealed());

        // Null and empty names are both refused, and a second add-on named foo is refused with its
        // own message.
        assertEquals("Unable to create an add-on with a null or empty name",
                assertThrows(AddOnManagerException.class, () -> r.createAddOn(null, null)).getMessage());
        assertThrows(AddOnManagerException.class, () -> r.createAddOn("", null));
        assertEquals("Unable to create add-on 'foo' due to existing add-on with the same name",
                assertThrows(AddOnManagerException.class, () -> r.createAddOn("foo", null)).getMessage());
    }

    // --- update-file ---

    @Test
    void updateFileRecordsEachKindOfPatch() throws Exception {
        File foo = new File(authorFoo().getDataDir(), "foo/" + E);
        assertTrue(FileUtils.readFileToString(new File(foo, "text.txt.0.pop.patch"), "UTF-8").startsWith("@@ -4,13 +4,13 @@"));
        assertTrue(new File(foo, "new.txt.0.cfp.patch").isFile());
        assertTrue(new File(foo, "gone.txt.0.dfp.patch").isFile());
        assertTrue(new File(foo, "bin.dat.0.bip.patch").isFile());
        assertTrue(new File(foo, "opt.txt.0.pop.opatch").isFile());
    }

    @Test
    void updateFileOptionsDirectoriesAndMissingAddOn() throws Exception {
        AddOnManager adm = home("h", false);
        File home = adm.getOfbizLocation();
        // No add-on has been created yet, so update-file has nothing to record into and throws.
        AddOnManagerException ex = assertThrows(AddOnManagerException.class, () -> up(adm, E + "text.txt"));
        assertEquals("Unable to add file(s) without an add-on being edited", ex.getMessage());

        adm.getRegistry().createAddOn("foo", null);
        put(home, E + "text.txt", text("x", null));
        up(adm, "-addon", "foo", "-size", "1", E + "text.txt");
        File foo = new File(adm.getDataDir(), "foo/" + E);
        assertTrue(FileUtils.readFileToString(new File(foo, "text.txt.0.pop.patch"), "UTF-8").startsWith("@@ -9,3 +9,3 @@"));

        put(home, E + "sub/a.txt", "a\n");
        put(home, E + "sub/deep/b.txt", "b\n");
        // A null add-on name records into the edited add-on foo, and the walk reaches files in
        // nested folders such as deep/b.txt.
        adm.getRegistry().addDirectory(null, new File(home, E + "sub").getAbsolutePath(), false, "");
        assertTrue(new File(foo, "sub/a.txt.0.cfp.patch").isFile());
        assertTrue(new File(foo, "sub/deep/b.txt.0.cfp.patch").isFile());

        // a sibling directory whose name begins with the home's is outside the home
        File sibling = new File(tmp, "h2");
        put(sibling, "sub/a.txt", "a\n");
        // A file with the same relative path is placed in the home too, so the refused calls below
        // could change it if they resolved the path against the home.
        put(home, "sub/a.txt", "mine\n");
        String outside = new File(sibling, "sub").getAbsolutePath();
        assertThrows(AddOnManagerException.class, () -> adm.getRegistry().addDirectory(null, outside, true, ""));
        assertThrows(AddOnManagerException.class, () -> adm.deleteFile(new File(sibling, "sub/a.txt")));
        // Both files are still present after the refused calls, so neither call deleted anything.
        assertTrue(new File(home, "sub/a.txt").isFile());
        assertTrue(new File(sibling, "sub/a.txt").isFile());
    }

    @Test
    void keptPatchesStayAheadOfNewOnes() throws Exception {
        AddOnArchive archive = authorFoo().getRegistry().getAddOn("foo").getArchive();
        // The third argument true keeps text.txt's existing pop patch, and the bip patch copied
        // from bin.dat is added after it.
        archive.updatePatchs(E + "text.txt", new ArrayList<Patch>(archive.getPatchs(E + "bin.dat")), true);
        List<String> types = new ArrayList<String>();
        for (Patch patch : archive.getPatchs(E + "text.txt")) {
            types.add(patch.getPatchTypeId());
        }
        assertEquals(Arrays.asList("pop", "bip"), types);
        // Exactly two patch files named text.txt.* remain on disk, one for each patch in the list.
        assertEquals(2, new File(archive.getLocation(), E).list((dir, name) -> name.startsWith("text.txt.")).length);
    }

    // --- remove-file ---

    @Test
    void removeFileDropsThePatchesAndKeepsTheChange() throws Exception {
        AddOnManager src = authorFoo();
        // remove-file drops the path and its revert patches from foo but leaves the edited content
        // in the home.
        src.executeCommand(new RemoveFileCommandFactory().getCommand(new String[] { E + "text.txt" }));
        RegisteredAddOn foo = src.getRegistry().getAddOn("foo");
        assertFalse(foo.getPathsToPatch().contains(E + "text.txt"));
        assertTrue(foo.getRevertPatchs(E + "text.txt").isEmpty());
        assertEquals(text("foo10", null), read(src.getOfbizLocation(), E + "text.txt"));

        // from an add-on below the edited one: the trees above lose the change too
        src.getRegistry().createAddOn("bar", null);
        src.executeCommand(new RemoveFileCommandFactory().getCommand(new String[] { "-addon", "foo", E + "bin.dat" }));
        // StatusCommand then reports bin.dat among its items.
        assertTrue(new StatusCommand().getItems(src).contains(E + "bin.dat"));
    }

    // --- seal ---

    @Test
    void sealWritesTheVersionedZipAndEndsEditing() throws Exception {
        AddOnManager src = authorFoo();
        Registry r = src.getRegistry();
        r.sealCurrentlyEditedAddOn("1.0");
        File zip = new File(src.getDataDir(), "foo-1.0.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // Sealing stamps the version into both descriptors inside the zip, and patch files
            // keep their relative paths as zip entries.
            assertTrue(IOUtils.toString(z.getInputStream(z.getEntry("add-on.xml")), "UTF-8").contains("<version>1.0</version>"));
            assertTrue(IOUtils.toString(z.getInputStream(z.getEntry("ivy.xml")), "UTF-8").contains("revision=\"1.0\""));
            assertNotNull(z.getEntry(E + "text.txt.0.pop.patch"));
        }
        // add-ons.xml now points at the zip, editing has ended, and the sealed archive refuses any
        // further writeFile.
        assertTrue(read(src.getDataDir(), "add-ons.xml").contains("foo-1.0.zip"));
        assertNull(r.getCurrentlyEditedAddOn());
        assertTrue(r.getAddOn("foo").isSealed());
        assertThrows(AddOnManagerException.class, () -> r.getAddOn("foo").getArchive().writeFile("x", null));
    }

    // --- install ---

    @Test
    void installAppliesEveryPatchAndCopiesHelp() throws Exception {
        AddOnManager src = authorFoo();
        src.getRegistry().sealCurrentlyEditedAddOn("1.0");
        AddOnManager dst = home("dst", false);
        File home = dst.getOfbizLocation();
        // The zip is taken from the authoring manager's repository, not from a path built by the
        // test.
        dst.getRegistry().installAddOn(src.getRepository().getFile("foo-1.0.zip"), false);
        assertEquals(text("foo10", null), read(home, E + "text.txt"));
        assertEquals("new\n", read(home, E + "new.txt"));
        assertFalse(new File(home, E + "gone.txt").exists());
        assertArrayEquals(new byte[] { 0, 9 }, FileUtils.readFileToByteArray(new File(home, E + "bin.dat")));
        // opt.txt does not exist in this home, and install prints an "[I]" line naming it.
        assertTrue(printed.toString().contains("[I] " + E + "opt.txt"));
        assertTrue(new File(dst.getHelpDir(), "HELP_ADDON_foo.xml").isFile());
        assertNotNull(dst.getRegistry().getAddOn("foo"));
    }

    @Test
    void installFailureRevertsWhatWasApplied() throws Exception {
        // The install reads straight from foo's unsealed data folder rather than a zip.
        File fooDir = new File(authorFoo().getDataDir(), "foo");
        AddOnManager dst = home("dst", false);
        File home = dst.getOfbizLocation();
        // text.txt is patched last; its target changed, so the earlier patches must be undone
        put(home, E + "text.txt", "changed\n");
        assertThrows(AddOnManagerException.class, () -> dst.getRegistry().installAddOn(fooDir, false));
        // After the failure text.txt keeps the test's content, and the other patched files are
        // back to their originals.
        assertEquals("changed\n", read(home, E + "text.txt"));
        // text.txt is reset by hand only so that assertOriginal can check the remaining files.
        put(home, E + "text.txt", text(null, null));
        assertOriginal(home);
        assertNull(dst.getRegistry().getAddOn("foo"));
        assertFalse(read(dst.getDataDir(), "add-ons.xml").contains("foo"));
        // A failed install leaves no registry entry, no mention in add-ons.xml and no foo.revert
        // folder behind.
        assertFalse(new File(dst.getDataDir(), "foo.revert").exists());

        // ignoring failures keeps the add-on and the patches that did apply
        put(home, E + "text.txt", "changed\n");
        // With the second argument true, install carries on past the failing text.txt patch: foo
        // is registered and new.txt is created.
        dst.getRegistry().installAddOn(fooDir, true);
        assertNotNull(dst.getRegistry().getAddOn("foo"));
        assertEquals("new\n", read(home, E + "new.txt"));
        assertEquals("changed\n", read(home, E + "text.txt"));
    }

    @Test
    void patchesOfOnePathApplyInOrderAndRevertNewestFirst() throws Exception {
        AddOnManager src = home("src", false);
        File home = src.getOfbizLocation();
        src.getRegistry().createAddOn("foo", null);
        put(home, E + "text.txt", text("a", null));
        up(src, E + "text.txt");
        put(home, E + "text.txt", text("b", "z"));
        src.getRegistry().addFile(false, null, E + "text.txt", true, "");
        AddOnManager dst = home("dst", false);
        File foo = new File(src.getDataDir(), "foo"), dstHome = dst.getOfbizLocation();
        dst.getRegistry().installAddOn(foo, false);
        assertEquals(text("b", "z"), read(dstHome, E + "text.txt"));
        dst.getRegistry().uninstallAllAddOns(false);
        assertOriginal(dstHome);
        // the first patch applies, the second fails: the first is undone all the same
        put(dstHome, E + "text.txt", text(null, "zz"));
        assertThrows(AddOnManagerException.class, () -> dst.getRegistry().installAddOn(foo, false));
        assertEquals(text(null, "zz"), read(dstHome, E + "text.txt"));
        // The authoring home carries both edits, and uninstallAllAddOns reverts the edited
        // add-on's patches back to the original file.
        src.getRegistry().uninstallAllAddOns(false);
        assertOriginal(home);
    }

    // --- uninstall ---

    @Test
    void uninstallCommandRestoresFilesAndReloadsTheAddOnsAbove() throws Exception {
        AddOnManager dst = installFooBar();
        File home = dst.getOfbizLocation();
        assertEquals(text("foo10", "bar20"), read(home, E + "text.txt"));
        UninstallAddOnCommand cmd = new UninstallAddOnCommand();
        // With reload set, foo is removed from the bottom of the stack and the add-ons above it
        // are applied again.
        cmd.addAddon("foo");
        cmd.setReload(true);
        dst.executeCommand(cmd);
        Registry r = dst.getRegistry();
        assertNull(r.getAddOn("foo"));
        // The chain now runs baz, then bar, with nothing below bar.
        assertEquals("baz", r.getLastAddOn().getName());
        assertEquals("bar", r.getLastAddOn().getPreviousAddOn().getName());
        assertEquals(text(null, "bar20"), read(home, E + "text.txt"));
        assertEquals("baz\n", read(home, E + "baz.txt"));
        assertFalse(new File(dst.getHelpDir(), "HELP_ADDON_foo.xml").exists());

        cmd = new UninstallAddOnCommand();
        // An unknown name is listed alongside bar, and the run still completes.
        cmd.addAddon("nope");
        cmd.addAddon("bar");
        cmd.setReload(false);
        // forceRevert is set and text.txt has been edited by hand; afterwards the home is fully
        // original, so bar and baz above it were both removed.
        cmd.setForceRevert(true);
        put(home, E + "text.txt", "edited by hand\n");
        dst.executeCommand(cmd);
        assertOriginal(home);
    }

    @Test
    void uninstallAddOnsAndAllPutTheFilesBackByteForByte() throws Exception {
        AddOnManager dst = installFooBar();
        File home = dst.getOfbizLocation();
        Registry r = dst.getRegistry();
        // Uninstalling bar also removes baz above it: baz.txt disappears and foo becomes the last
        // add-on.
        r.uninstallAddOns("bar");
        assertEquals(text("foo10", null), read(home, E + "text.txt"));
        assertFalse(new File(home, E + "baz.txt").exists());
        assertEquals("foo", r.getLastAddOn().getName());
        r.uninstallAllAddOns(false);
        assertNull(r.getLastAddOn());
        assertOriginal(home);

        // the edited add-on's own changes are undone too
        AddOnManager src = authorFoo("src2");
        src.getRegistry().uninstallAllAddOns(false);
        assertOriginal(src.getOfbizLocation());
        assertEquals("opt\n", read(src.getOfbizLocation(), E + "opt.txt"));
    }

    // --- update-location ---

    @Test
    void updateLocationMovesTheEntryToACopy() throws Exception {
        AddOnManager dst = installFooBar();
        // The data folder of the "src" authoring home, where foo and bar were created and sealed.
        File src = new File(tmp, "src/.addons");
        File copies = new File(tmp, "copies");
        FileUtils.copyDirectory(new File(src, "foo"), new File(copies, "foo"));
        FileUtils.copyDirectory(new File(src, "bar"), new File(copies, "bar"));

        // A canonical path is used because the reloaded location is compared with it as a string.
        String foo = new File(copies, "foo").getCanonicalPath();
        String[] one = { "-name", "foo", "-location", foo };
        dst.executeCommand(new UpdateAddonLocationCommandFactory().getCommand(one));
        // A fresh manager rereads add-ons.xml, so the check sees what was written to disk.
        Registry reloaded = new AddOnManager(dst.getOfbizLocation().getAbsolutePath()).getRegistry();
        assertEquals(foo, reloaded.getAddOn("foo").getLocation().getPath());
        assertTrue(reloaded.getAddOn("bar").isSealed());

        // With -r and the parent folder copies, bar is moved to copies/bar, the subfolder named
        // after it.
        dst.executeCommand(new UpdateAddonLocationCommandFactory().getCommand(new String[] { "-r", "-location", copies.getPath() }));
        reloaded = new AddOnManager(dst.getOfbizLocation().getAbsolutePath()).getRegistry();
        assertEquals(new File(copies, "bar").getCanonicalPath(), reloaded.getAddOn("bar").getLocation().getPath());

        File other = new File(tmp, "other");
        FileUtils.copyDirectory(new File(src, "foo"), other);
        // The copy's add-on.xml claims version 2.0 while the registered foo is 1.0, and that move
        // is refused.
        put(other, "add-on.xml", read(other, "add-on.xml").replace("<version>1.0</version>", "<version>2.0</version>"));
        String[] refused = { "-name", "foo", "-location", other.getPath() };
        assertThrows(AddOnManagerException.class, () -> dst.executeCommand(new UpdateAddonLocationCommandFactory().getCommand(refused)));
        // With -i the same move is accepted, and add-ons.xml records the copy's canonical path.
        dst.executeCommand(new UpdateAddonLocationCommandFactory().getCommand(new String[] { "-i", "-name", "foo", "-location", other.getPath() }));
        assertTrue(read(dst.getDataDir(), "add-ons.xml").contains(other.getCanonicalPath()));
    }

    // --- list files ---

    @Test
    void listAddonFilesMarksFilesChangedSince() throws Exception {
        AddOnManager src = authorFoo();
        printed.reset();
        src.executeCommand(new ListAddonFilesCommand("foo"));
        // An unchanged file's line ends straight after its path, with no marker.
        assertTrue(printed.toString().contains(" - " + E + "text.txt" + System.lineSeparator()), printed.toString());
        put(src.getOfbizLocation(), E + "text.txt", "again\n");
        src.executeCommand(new ListAddonFilesCommand("foo"));
        // printed was not reset, so these checks see both listings; "(M)" appears only once
        // text.txt has been rewritten.
        assertTrue(printed.toString().contains(" - " + E + "text.txt (M)"));
        assertTrue(printed.toString().contains(" - " + E + "new.txt" + System.lineSeparator()));
        src.executeCommand(new ListAddonFilesCommand("nope"));
        // An unknown add-on name prints a message instead of throwing.
        assertTrue(printed.toString().contains("Addon nope does not exist"));
    }

    // --- which add-on ---

    @Test
    void whichAddOnListsNewestFirstWithDetail() throws Exception {
        AddOnManager dst = installFooBar();
        printed.reset();
        WhichAddOnCommand cmd = new WhichAddOnCommand();
        cmd.setPath(E + "text.txt");
        cmd.setDetail(true);
        dst.executeCommand(cmd);
        String out = printed.toString();
        int bar = out.indexOf("org.norvenex.bar"), foo = out.indexOf("org.norvenex.foo");
        // In the detailed output bar comes before foo, and each entry shows the line its patch
        // adds.
        assertTrue(bar > 0 && foo > bar, out);
        assertTrue(out.contains("+bar20") && out.contains("+foo10"));
        // detectFileRelatedAddons lists the add-ons in the opposite order, foo then bar; new.txt
        // is touched by foo alone.
        assertEquals(Arrays.asList("foo", "bar"), dst.getRegistry().detectFileRelatedAddons(E + "text.txt"));
        assertEquals(Arrays.asList("foo"), dst.getRegistry().detectFileRelatedAddons(E + "new.txt"));
    }

    // --- repositories and merge ---

    @Test
    void repositoryParametersAndPatchMerge() throws Exception {
        AddOnManager adm = home("h", false);
        Registry r = adm.getRegistry();
        r.createAddOn("foo", null);
        // The values are stored under the name "default", and the three default getters read them
        // back.
        r.SetRepositoryParameters("default", "file:/repo/", "me", "/key", null, "22");
        assertEquals("file:/repo/", r.getDefaultRepositoryUrl());
        assertEquals("me", r.getDefaultRepositoryUser());
        assertEquals("/key", r.getDefaultRepositoryPKPath());

        put(tmp, "a.patch", "@@ -30,2 +30,2 @@\n-x\n+y\n");
        put(tmp, "b.patch", "@@ -5,2 +5,2 @@\n-p\n+q\n");
        List<File> files = Arrays.asList(new File(tmp, "a.patch"), new File(tmp, "b.patch"));
        String merged = FileUtils.readFileToString(PatchAnalyser.merg(files), "UTF-8");
        assertTrue(merged.indexOf("@@ -5,2") >= 0 && merged.indexOf("@@ -5,2") < merged.indexOf("@@ -30,2"), merged);
    }
}
