/*
 * Drives the command-line entry Main.run with argument arrays and checks its exit code, 0 for
 * success and 1 for refused input, together with the text it prints. Each test routes System.out
 * and System.err into one shared buffer and puts the original streams back afterwards. The last
 * test points the program at a temporary home through the ofbiz.home system property and then
 * checks the files the commands leave on disk.
 */
package org.norvenex.addonmanager.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvenex.addonmanager.core.AddOnManager;

class MainTest {

    /**
     * The streams are saved at construction so restore can put them back after each test.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        // Both streams go into the same buffer, so the assertions see the usage text on whichever
        // stream it is printed.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void helpListsUsagesAndOneCommandsHelp() {
        assertEquals(0, Main.run(new String[0]));
        String usage = printed.toString();
        assertTrue(usage.contains("remove-file [-addon name]") && usage.contains("update-file [-addon name]")
                && usage.contains("update-location [-i]"), usage);
        printed.reset();
        // "up" is accepted as a short name, and the help shown is the one for update-file.
        assertEquals(0, Main.run(new String[] { "help", "up" }));
        assertTrue(printed.toString().startsWith("The update-file command"), printed.toString());
    }

    @Test
    void refusedArgumentsPrintTheUsageAndFail() {
        // "up" without a file is refused, and the usage printed also shows update-location's alias
        // "ul".
        assertEquals(1, Main.run(new String[] { "up" }));
        assertTrue(printed.toString().contains("alias : ul"));
        assertEquals(1, Main.run(new String[] { "update-location", "-x" }));
        assertEquals(1, Main.run(new String[] { "frobnicate" }));
    }

    @Test
    void updateFileRunsInitAndReachesTheRegistry(@TempDir File home) throws Exception {
        new File(home, "framework/entity").mkdirs();
        Files.writeString(new File(home, "framework/entity/a.txt").toPath(), "a\n");
        System.setProperty("ofbiz.home", home.getAbsolutePath());

        // The first run fails because no add-on is being edited. It still leaves the default
        // exclude filters under .addons, which shows that init ran first.
        assertEquals(1, Main.run(new String[] { "up", "framework/entity/a.txt" }));
        assertTrue(printed.toString().contains("Unable to add file(s) without an add-on being edited"), printed.toString());
        assertTrue(new File(home, ".addons/default-exclude-filters.txt").isFile());

        new AddOnManager(home.getAbsolutePath()).getRegistry().createAddOn("demo", null);
        // The file content is changed after the add-on exists, so the update has a difference to
        // store as patch number 0 of type pop.
        Files.writeString(new File(home, "framework/entity/a.txt").toPath(), "b\n");
        assertEquals(0, Main.run(new String[] { "update-file", "framework/entity/a.txt" }));
        assertTrue(new File(home, ".addons/demo/framework/entity/a.txt.0.pop.patch").isFile());
    }
}
