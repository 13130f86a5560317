/*
 * Lists every installed add-on whose patched paths include a given path, walking the registry from
 * the last add-on back through each previous one. Each match is printed as one row: Y or N for
 * editable (N when the add-on is sealed), then groupId.artifactId padded to column 70, then the
 * version padded to column 90. When detail is set, each of that add-on's patches for the path is
 * printed below a unified-diff style header. The returned map is always empty, so the results
 * reach only standard output.
 */
package org.norvenex.addonmanager.core.command;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.Command;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.registry.RegisteredAddOn;
import org.norvenex.addonmanager.core.registry.Registry;

public class WhichAddOnCommand extends Command {

    /**
     * This is the column where the version starts. A longer add-on name is not cut, so the version
     * then follows it directly with no space.
     */
    private final int ARTIFACT_SIZE = 70;

    /**
     * Width of the version column, counted from ARTIFACT_SIZE, so padded rows end at column 90.
     */
    private final int VERSION_SIZE = 20;

    private String path;

    private boolean detail = false;

    public void setPath(String path) {
        this.path = path;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    protected Map<String, Object> doExecute(AddOnManager addOnManager) {
        // Get last addon from registry
        Registry registry = addOnManager.getRegistry();
        RegisteredAddOn addOn = registry.getLastAddOn();

        // Print header
        String headerLine = "Editable  ArtifactId";
        headerLine = this.appendSapces(headerLine, ARTIFACT_SIZE);
        headerLine = headerLine + "Version";
        headerLine = this.appendSapces(headerLine, ARTIFACT_SIZE + VERSION_SIZE);
        System.out.println(headerLine);

        Map<String, Object> result = new HashMap<String, Object>();

        while (addOn != null) {
            Set<String> files = addOn.getPathsToPatch();

            // The match is exact string equality with a stored path, so the same file written
            // another way is not found.
            if (files.contains(this.path)) {
                String line = "";

                if (addOn.isSealed()) {
                    line = line.concat(" N        " + addOn.getGroupId() + "." + addOn.getArtifactId());
                } else {
                    line = line.concat(" Y        " + addOn.getGroupId() + "." + addOn.getArtifactId());
                }

                line = this.appendSapces(line, ARTIFACT_SIZE);
                line = line.concat(addOn.getVersion());
                line = this.appendSapces(line, ARTIFACT_SIZE + VERSION_SIZE);
                System.out.println(line);

                if (detail) {
                    System.out.println("================================================================");
                    for (Patch patch : addOn.getPatchs(this.path)) {
                        StringBuilder builder = new StringBuilder();
                        Formatter header = new Formatter();
                        // The header repeats the same path in the Index, --- and +++ lines,
                        // because the patch is shown against a single file.
                        header.format("\nIndex: %s%n", this.path);
                        header.format("--- %s%n", this.path);
                        header.format("+++ %s%n", this.path);
                        builder.append(header.toString());
                        builder.append(new String(patch.getInternalRepresentation()));
                        System.out.println(builder.toString());
                        // A new Formatter is created and closed for each patch.
                        header.close();
                    }
                }
            }

            addOn = addOn.getPreviousAddOn();
        }

        return result;
    }

    /**
     * Appends single spaces until the line reaches the given length; a line already that long or
     * longer comes back unchanged. Example: a 65-character line padded to 70 gains 5 spaces.
     */
    public String appendSapces(String line, int length) {
        while (line.length() < length) {
            line = line.concat(" ");
        }
        return line;
    }
}
