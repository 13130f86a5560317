/*
 * Builds throwaway homes under a temporary folder and checks init, status, revert and tree storage
 * through AddOnManager. Each home holds a text file with mixed line ends, a binary file, and files
 * under local, build output and runtime/logs, so the exclude filters decide which of them enter
 * the base tree. change then alters the home, and assertOriginal checks that the bytes are
 * restored exactly and that status is empty. The last test writes and reads a Tree through the
 * Repository.
 */
package org.norvenex.addonmanager.core.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Repository;
import org.norvenex.addonmanager.core.Tree;

class InitStatusRevertTest {

    private static final String ENTITY = "framework/entity/entity.xml";
    private static final String DATA = "framework/entity/data.bin";
    private static final String NEW = "framework/entity/new.txt";
    /**
     * The mixed "\r\n" and "\n" line ends, and the non-text bytes in DATA_BYTES, make any line-end
     * or charset conversion during restoring fail the byte comparisons.
     */
    private static final byte[] ENTITY_BYTES = "<entity>\r\n</entity>\n".getBytes(UTF_8);
    private static final byte[] DATA_BYTES = { 0, (byte) 0xff, 13, 10, 7 };

    @TempDir
    File tmp;

    /**
     * A separate folder name per call lets one test hold two independent homes.
     */
    private AddOnManager newHome(String name) throws IOException {
        File home = new File(tmp, name);
        FileUtils.writeByteArrayToFile(new File(home, ENTITY), ENTITY_BYTES);
        FileUtils.writeByteArrayToFile(new File(home, DATA), DATA_BYTES);
        FileUtils.writeStringToFile(new File(home, "local/x.txt"), "x", UTF_8);
        FileUtils.writeStringToFile(new File(home, "framework/entity/build/classes/A.class"), "c", UTF_8);
        FileUtils.writeStringToFile(new File(home, "runtime/logs/ofbiz.log"), "log", UTF_8);
        return new AddOnManager(home.getAbsolutePath());
    }

    /**
     * This modifies ENTITY, adds NEW, rewrites the log and deletes DATA. The log change must not
     * appear in status, because the log is outside the base tree.
     */
    private static void change(AddOnManager adm) throws IOException {
        FileUtils.writeStringToFile(adm.getOfbizHomeRelativeFile(ENTITY), "<entity/>", UTF_8);
        FileUtils.writeStringToFile(adm.getOfbizHomeRelativeFile(NEW), "new", UTF_8);
        FileUtils.writeStringToFile(adm.getOfbizHomeRelativeFile("runtime/logs/ofbiz.log"), "more", UTF_8);
        adm.getOfbizHomeRelativeFile(DATA).delete();
    }

    private static void assertOriginal(AddOnManager adm) throws IOException {
        assertArrayEquals(ENTITY_BYTES, FileUtils.readFileToByteArray(adm.getOfbizHomeRelativeFile(ENTITY)));
        assertArrayEquals(DATA_BYTES, FileUtils.readFileToByteArray(adm.getOfbizHomeRelativeFile(DATA)));
        assertFalse(adm.getOfbizHomeRelativeFile(NEW).exists());
        // After restoring, status must list nothing.
        assertEquals(List.of(), new StatusCommand().getItems(adm));
    }

    @Test
    void initTakesFiltersAndSettingsFromRepositoryLocationElseBundledOnes() throws IOException {
        File repo = new File(tmp, "repo");
        // These filters leave out .addons and local but not build output or logs, which is the
        // opposite of the bundled result asserted below.
        FileUtils.writeStringToFile(new File(repo, "default-exclude-filters.txt"), "# own\n^\\.addons/.*\nlocal/.*\n", UTF_8);
        FileUtils.writeStringToFile(new File(repo, "ivysettings.xml"),
                "<ivysettings><settings defaultPackage=\"com.example\"/></ivysettings>\n", UTF_8);
        AddOnManager located = newHome("located");
        located.getRegistry().save();
        // The repository location is a file URL ending in '/'. Init then reads the filters and
        // ivysettings.xml from that folder, which gives the default package com.example.
        located.getRegistry().SetRepositoryParameters("default", "file:" + repo.getAbsolutePath() + "/", null, null, null, null);
        located.executeCommand(new InitCommand());
        assertEquals("com.example", located.getDefautlPackage());
        assertEquals(Set.of(ENTITY, DATA, "framework/entity/build/classes/A.class", "runtime/logs/ofbiz.log"),
                located.getRegistry().getBaseTree().getPaths());

        // Without a repository location, the bundled filters keep local/x.txt, leave out
        // build/classes and runtime/logs, and give org.norvenex as the default package.
        AddOnManager bundled = newHome("bundled");
        bundled.executeCommand(new InitCommand());
        assertEquals("org.norvenex", bundled.getDefautlPackage());
        assertEquals(Set.of(ENTITY, DATA, "local/x.txt"), bundled.getRegistry().getBaseTree().getPaths());
    }

    @Test
    void statusListsChangesAndRevertPutsTheLastTreeBack() throws IOException {
        AddOnManager adm = newHome("home");
        adm.executeCommand(new InitCommand());
        change(adm);
        // running init again must keep the recorded base tree
        adm.executeCommand(new InitCommand());
        // Paths come back sorted (data.bin, entity.xml, new.txt), and the changed log is absent.
        assertEquals(List.of(DATA, ENTITY, NEW), new StatusCommand().getItems(adm));
        // The command result maps each path to a letter: D for deleted, M for modified, N for new.
        assertEquals(Map.of(DATA, "D", ENTITY, "M", NEW, "N"), adm.executeCommand(new StatusCommand()));

        RevertCommand revert = new RevertCommand();
        for (String path : List.of(DATA, ENTITY, NEW)) {
            revert.addPath(path);
        }
        // Reverting the three paths brings back the recorded bytes and removes the file that was
        // added.
        adm.executeCommand(revert);
        assertOriginal(adm);

        change(adm);
        // With no add-on created, uninstalling all add-ons with true still brings the files back
        // to the base tree.
        adm.getRegistry().uninstallAllAddOns(true);
        assertOriginal(adm);
    }

    @Test
    void treeKeepsContentRecordedBeforeTheFileChanges() throws IOException {
        AddOnManager adm = newHome("home");
        Repository repository = adm.getRepository();
        // A tree that was never written reads back as null.
        assertNull(repository.readTree("post.tree"));
        Tree tree = new Tree(repository, adm.getOfbizLocation());
        // The item's content is recorded at this call. The repository copy checked below still
        // holds ENTITY_BYTES even though the file is rewritten next.
        tree.addOrUpdateItem(ENTITY, true);
        FileUtils.writeStringToFile(adm.getOfbizHomeRelativeFile(ENTITY), "<entity/>", UTF_8);
        repository.writeTree("post.tree", tree);

        Tree read = repository.readTree("post.tree");
        assertEquals(Set.of(ENTITY), read.getPaths());
        assertArrayEquals(ENTITY_BYTES, FileUtils.readFileToByteArray(read.getTreeItem(ENTITY).getRepositoryFile()));
        adm.getOfbizHomeRelativeFile(ENTITY).delete();
        // Once the file no longer exists, updating the item removes it from the tree.
        read.addOrUpdateItem(ENTITY, true);
        assertNull(read.getTreeItem(ENTITY));
    }
}
