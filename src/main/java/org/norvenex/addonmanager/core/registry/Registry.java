/*
 * Keeps the ordered list of installed add-ons, stores it in an XML file in the repository, and
 * runs install, uninstall and per-file editing against it. Add-ons live in a LinkedHashMap keyed
 * by artifact id. Its insertion order is also the stacking order: each newly registered add-on is
 * linked after the previous last one. The last entry's post tree is the current state, with the
 * base tree used when nothing is registered. Installing registers the add-on and then applies its
 * patches; uninstalling an inner add-on first unregisters every add-on stacked above it, top down.
 * Each registration and unregistration saves the file, and the repository getters and
 * SetRepositoryParameters read that same file again.
 */
package org.norvenex.addonmanager.core.registry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;
import org.norvenex.addonmanager.core.Tree;
import org.norvenex.addonmanager.core.TreeItem;
import org.norvenex.addonmanager.core.addon.AddOn;
import org.norvenex.addonmanager.core.addon.AddOnArchive;
import org.norvenex.addonmanager.core.command.RevertCommand;
import org.norvenex.addonmanager.core.command.StatusCommand;
import org.norvenex.addonmanager.core.patch.Patch;
import org.norvenex.addonmanager.core.patch.PatchService;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Registry {
    private static final Log logger = LogFactory.getLog("addonmanager.registry");
    /**
     * Name of the registry file, resolved through the repository; load, save, the repository
     * getters and SetRepositoryParameters all read or write this one file.
     */
    private static final String ADDONS_FILE = "add-ons.xml";
    /**
     * Repository id of the tree that describes files before any add-on; getLastTree falls back to
     * it when no add-on is registered.
     */
    public static final String BASE_TREE_ID = "base.tree";

    private AddOnManager addOnManager;
    /**
     * Read lazily on the first getBaseTree call and then cached for the life of this object.
     */
    private Tree baseTree;
    /**
     * Keyed by artifact id; insertion order is install order, so the last value is the top of the
     * stack. Null until load runs, which the constructor does at once.
     */
    private LinkedHashMap<String, RegisteredAddOn> registeredAddOns = null;

    /**
     * Loading happens immediately, so getAddOn and the other map-based methods work right after
     * construction; a missing registry file leaves an empty map.
     */
    public Registry(AddOnManager addOnManager) {
        this.addOnManager = addOnManager;
        load();
    }

    public AddOnManager getAddOnManager() {
        return addOnManager;
    }

    public Tree getBaseTree() {
        if (baseTree == null) {
            baseTree = addOnManager.getRepository().readTree(BASE_TREE_ID);
        }
        return baseTree;
    }

    /**
     * Creates a new empty add-on and registers it on top of the stack. Names are unique keys, so a
     * null, empty or already registered name is rejected before any file work.
     */
    public RegisteredAddOn createAddOn(String addOnName, File addOnLocation) {
        if (addOnName == null || addOnName.length() == 0) {
            throw new AddOnManagerException("Unable to create an add-on with a null or empty name");
        }
        if (registeredAddOns.containsKey(addOnName)) {
            throw new AddOnManagerException("Unable to create add-on '%s' due to existing add-on with the same name", addOnName);
        }
        // Location rules: a null location becomes the repository file of that name; an existing
        // directory gets a subdirectory named after the add-on; a path that does not exist yet is
        // used as given. For example, name shop with existing directory /work gives /work/shop.
        if (addOnLocation == null) {
            addOnLocation = addOnManager.getRepository().getFile(addOnName);
        } else if (addOnLocation.exists()) {
            addOnLocation = new File(addOnLocation, addOnName);
        }
        AddOn addOn = AddOn.newAddOnFromScratch(addOnLocation, addOnName);
        return registerAddOn(addOn);
    }

    /**
     * Sealing always targets the top add-on. The call fails when nothing is registered or the top
     * add-on is already sealed, because getCurrentlyEditedAddOn returns null in both cases.
     */
    public void sealCurrentlyEditedAddOn(String version) {
        RegisteredAddOn addOn = getCurrentlyEditedAddOn();
        if (addOn == null) {
            throw new AddOnManagerException("No add-on to seal");
        }
        addOn.seal(version, this);
        // The add-on fixes its version first; save then rewrites the registry file.
        save();
        System.out.println("add-on '" + addOn.getArtifactId() + "' sealed to version '" + addOn.getVersion() + "'");
    }

    public RegisteredAddOn getAddOn(String addOnName) {
        // Lookup uses the artifact id, the key that registerAddOn and load store under.
        return registeredAddOns.get(addOnName);
    }

    /**
     * Copies the values into an array only to pick the last one in insertion order; returns null
     * when the map is empty.
     */
    public RegisteredAddOn getLastAddOn() {
        RegisteredAddOn[] addOns = registeredAddOns.values().toArray(new RegisteredAddOn[0]);
        if (addOns.length > 0) {
            return addOns[addOns.length - 1];
        }
        return null;
    }

    /**
     * State of the tree after everything installed: the top add-on's post tree, or the base tree
     * when the registry is empty.
     */
    public Tree getLastTree() {
        RegisteredAddOn lastAddOn = getLastAddOn();
        if (lastAddOn == null) {
            return getBaseTree();
        } else {
            return lastAddOn.getPostTree();
        }
    }

    /**
     * Returns null rather than a File when the path does not exist under the home directory, so
     * addFile receives null as the modified file in that case.
     */
    public File getCurrentFile(String path) {
        File file = addOnManager.getOfbizHomeRelativeFile(path);
        return file.exists() ? file : null;
    }

    /**
     * Looks the path up in the pre tree of the edited add-on; it calls getCurrentlyEditedAddOn
     * directly, so it needs an unsealed add-on at the top of the stack.
     */
    public File getPreeFile(String path) {
        TreeItem item = getCurrentlyEditedAddOn().getPreTree().getTreeItem(path);
        if (item != null) {
            return item.getRepositoryFile();
        }
        return null;
    }

    /**
     * Repository copy of the path as of the top of the stack, or null when the last tree has no
     * item for it.
     */
    public File getLastFile(String path) {
        TreeItem item = getLastTree().getTreeItem(path);
        if (item != null) {
            return item.getRepositoryFile();
        }
        return null;
    }

    /**
     * Does nothing once shutdown has begun. Registering first saves and links the add-on; patches
     * are applied next, then help files are copied. On failure without ignorePatchFailure the
     * add-on is unregistered again, which calls its revertPatchs, and the error is rethrown,
     * wrapped unless it already is an AddOnManagerException. With ignorePatchFailure the error is
     * swallowed and the add-on stays registered.
     */
    public void installAddOn(File addOnLocation, boolean ignorePatchFailure) {
    	if (AddOnManager.getShuttingDown())
    		return;
    	// The in-action flag is raised for the install and lowered both after normal completion
    	// and just before a failure is rethrown.
    	AddOnManager.setInAction(true);
        AddOn addOn = new AddOn(addOnLocation);
        RegisteredAddOn registeredAddOn = registerAddOn(addOn);
        try {
            registeredAddOn.applyPatchs(ignorePatchFailure);
            // If patching throws, this copy is skipped, even when the failure is then ignored.
            createHelpFile(addOnLocation, addOn.getArtifactId());
        } catch (Exception ex) {
            if (!ignorePatchFailure) {
                unregisterAddOn(registeredAddOn);
                AddOnManager.setInAction(false);
                if (ex instanceof AddOnManagerException) {
                    throw ((AddOnManagerException) ex);
                }
                throw new AddOnManagerException("An unexpected exception occured while installing add-on '%s'", addOn.getArtifactId());
            }
        }
        AddOnManager.setInAction(false);
    }
    
    /**
     * Copies the add-on's help XML into the manager's help directory, from either a directory or a
     * zip archive. Language files named HELP_ADDON_<id>_<LANG>.xml, tried for each ISO 639
     * language code upper-cased, take priority. The generic HELP_ADDON_<id>.xml is copied only
     * when no language file exists. For id shop and language fr the file sought is
     * helpdata/HELP_ADDON_shop_FR.xml. Existing target files are overwritten, because FileWriter
     * truncates.
     */
    public void createHelpFile(File addOnLocation, String artifactId){
    	File addonHelpFile = null;
    	String[] langs = Locale.getISOLanguages();
    	// Directory add-ons: any exception here is rethrown as AddOnManagerException carrying only
    	// the message, whereas the archive branch below only logs a warning.
    	if (addOnLocation.isDirectory()){
        	try{
        		boolean found = false;
        		for (String lang : langs) {
        			String helpFileName = "HELP_ADDON_" + artifactId + "_" + lang.toUpperCase() + ".xml";
            		// getCanonicalPath can throw IOException; the outer catch converts it like any
            		// other failure.
            		addonHelpFile = new File(addOnLocation.getCanonicalPath() + "/helpdata", helpFileName);
            	    if(addonHelpFile != null && addonHelpFile.isFile()){
                		found = true;
                		FileInputStream is = new FileInputStream(addonHelpFile);
        				InputStreamReader reader = new InputStreamReader(is);
        				File admHelpDir = addOnManager.getHelpDir();
        				File helpAdmFile = new File(admHelpDir.getAbsolutePath(), helpFileName);
        				if (!helpAdmFile.exists()){
        					helpAdmFile.createNewFile();
        				}
        				// try-with-resources on the existing reader variable closes the reader,
        				// and with it the file stream, and the writer after the copy, even if
        				// copying fails.
        				try (reader; Writer output = new BufferedWriter(new FileWriter(helpAdmFile))) {
        					IOUtils.copy(reader, output);
        				}
        				
                	}
        		}
        		// Every language file found is copied, not just the first; any one of them
        		// suppresses the generic file.
        		if (found) return;
        		String helpFileName = "HELP_ADDON_" + artifactId + ".xml";
        		addonHelpFile = new File(addOnLocation.getCanonicalPath() + "/helpdata", helpFileName);
        		if(addonHelpFile != null && addonHelpFile.isFile()){
            		found = true;
            		FileInputStream is = new FileInputStream(addonHelpFile);
    				InputStreamReader reader = new InputStreamReader(is);
    				File admHelpDir = addOnManager.getHelpDir();
    				File helpAdmFile = new File(admHelpDir.getAbsolutePath(), helpFileName);
    				if (!helpAdmFile.exists()){
    					helpAdmFile.createNewFile();
    				}
    				try (reader; Writer output = new BufferedWriter(new FileWriter(helpAdmFile))) {
    					IOUtils.copy(reader, output);
    				}
    				return;
            	}
            	
            }catch(Exception e){
        		throw new AddOnManagerException(e.getMessage());
            }
        }else if (addOnLocation.isFile()){
        	// Archive add-ons: entries are looked up under helpdata/ inside the zip, with the same
        	// file naming as the directory branch.
        	ZipFile theZip = null;
        	try {
        		File admHelpDir = addOnManager.getHelpDir();
    			theZip = new ZipFile(addOnLocation);
    			boolean found = false;
    			for (String lang : langs) {
    				String helpFileName = "HELP_ADDON_" + artifactId + "_" + lang.toUpperCase()+ ".xml";
    				ZipEntry entry = theZip.getEntry("helpdata/" + helpFileName);
    				if (entry != null) {
    					InputStream is = theZip.getInputStream(entry);
    					InputStreamReader reader = new InputStreamReader(is);
    					File helpAdmFile = new File(admHelpDir.getAbsolutePath(), helpFileName);
    					if (!helpAdmFile.exists()){
    						helpAdmFile.createNewFile();
    					} 
    					found = true;
    					try (reader; Writer output = new BufferedWriter(new FileWriter(helpAdmFile))) {
    						IOUtils.copy(reader, output);
    					}
    				}
    			}
    			// The generic file is only the fallback; when it is also absent, the archive is
    			// closed and nothing is copied.
    			if (!found){
    				String helpFileName = "HELP_ADDON_" + artifactId + ".xml";
        			ZipEntry entry = theZip.getEntry("helpdata/" + helpFileName);
        			if (entry == null){
        				try {
                    		theZip.close();
                    	} catch (Exception e) {
                		}
        				return;
        			}
        			InputStream is = theZip.getInputStream(entry);
        			InputStreamReader reader = new InputStreamReader(is);
        			File helpAdmFile = new File(admHelpDir.getAbsolutePath(), helpFileName);
        			if (!helpAdmFile.exists()){
    					helpAdmFile.createNewFile();
    				}
        			try (reader; Writer output = new BufferedWriter(new FileWriter(helpAdmFile))) {
        				IOUtils.copy(reader, output);
        			}
    			}
        		theZip.close();
        	}catch (Exception e) {
        		IOUtils.closeQuietly(theZip);
        		logger.warn("Error copying the help files: " + e.toString());
        		return;
        	}
        }        
    }

    /**
     * Removes the named add-on and every add-on installed after it. It always unregisters the
     * current top, so each add-on is removed while it is the last one. A null or unknown name
     * leaves the registry untouched. Unlike uninstallAddOn, it does not reinstall the upper
     * add-ons and does not check the shutdown or in-action flags.
     */
    public void uninstallAddOns(String addOnName) {
        if (addOnName == null) {
            return;
        }
        // First make sure the addon really exists before uninstalling others.
        RegisteredAddOn addOn = registeredAddOns.get(addOnName);
        RegisteredAddOn lastAddOn = getLastAddOn();
        if (addOn != null) {
            // Identity comparison works because getLastAddOn returns objects from the same map
            // that holds addOn; the loop ends once addOn itself is on top.
            while (lastAddOn != addOn) {
                unregisterAddOn(lastAddOn);
                lastAddOn = getLastAddOn();
            }
            unregisterAddOn(addOn);
        }
    }

    /**
     * Same removal as uninstallAddOns, but returns at once during shutdown. When reinstall is
     * true, the add-ons that sat above the target are installed again from their locations
     * afterwards, in their original order. Reinstalling goes through installAddOn without ignoring
     * patch failures, so a failing reinstall throws.
     */
    public void uninstallAddOn(String addOnName, boolean reinstall) {
    	if (AddOnManager.getShuttingDown())
    		return;
        if (addOnName == null) {
            return;
        }
    	AddOnManager.setInAction(true);
        // First make sure the addon really exists before uninstalling others.
        RegisteredAddOn addOn = registeredAddOns.get(addOnName);
        RegisteredAddOn lastAddOn = getLastAddOn();
        LinkedHashMap<String, RegisteredAddOn> removedAddOns = new LinkedHashMap<String, RegisteredAddOn>();
        LinkedList<String> toBeInstalled = new LinkedList<String>();
        if (addOn != null) {
            while (lastAddOn != addOn) {
                // Keeps the removed objects so their locations are still known after they leave
                // the registry.
                removedAddOns.put(lastAddOn.getName(), lastAddOn);
                if (reinstall) {
                    // Inserting at the head reverses the top-down removal order. For stack A, B, C
                    // with target A, C is removed first, then B, and the list becomes B, C, the
                    // original install order.
                    toBeInstalled.add(0, lastAddOn.getName());
                }
                unregisterAddOn(lastAddOn);
                lastAddOn = getLastAddOn();
            }
            unregisterAddOn(addOn);

            // Reinstalling starts only after the target is gone, so each re-added add-on is linked
            // onto a stack that no longer contains it.
            Iterator<String> iterator = toBeInstalled.iterator();
            while (iterator.hasNext()) {
                RegisteredAddOn removedAddon = removedAddOns.get(iterator.next());
                installAddOn(removedAddon.getLocation(), false);
            }
        }
        AddOnManager.setInAction(false);
    }
    
    /**
     * Throws AddOnManagerException at the first file that exists but cannot be deleted; any files
     * later in the sequence are left in place.
     */
    public void removeHelpFile(String addOnName){
    	File admHelpDir = addOnManager.getHelpDir();
    	// The generic help file and the language files that createHelpFile copies are deleted
    	// here. The help directory itself is removed once it is empty.
    	File helpFile = new File(admHelpDir.getAbsolutePath(),"HELP_ADDON_" + addOnName + ".xml");
    	if(helpFile.exists()){
			if(helpFile.delete()==false){
				throw new AddOnManagerException("unable to delete file :'%s'", helpFile.getAbsolutePath());
			}
		}
    	// Walks the same upper-cased ISO language list as createHelpFile, so every language file
    	// name it can produce is checked here.
    	for (String lang : Locale.getISOLanguages()) {
    		File langHelpFile = new File(admHelpDir.getAbsolutePath(), "HELP_ADDON_" + addOnName + "_" + lang.toUpperCase() + ".xml");
    		if(langHelpFile.exists() && langHelpFile.delete()==false){
    			throw new AddOnManagerException("unable to delete file :'%s'", langHelpFile.getAbsolutePath());
    		}
    	}
    	File helpDir = new File(admHelpDir.getAbsolutePath());
    	if(helpDir.listFiles().length==0){
			if(helpDir.delete()==false){
				throw new AddOnManagerException("unable to delete directory :'%s'", helpDir.getAbsolutePath());
			}
		}
    }

    /**
     * Unregisters add-ons from the top down until none remain. With forceRevert, every path
     * reported by StatusCommand is first put into a single RevertCommand and executed before any
     * add-on is unregistered. The shutdown flag is checked on each round, so a shutdown midway
     * leaves the lower add-ons registered.
     */
    public void uninstallAllAddOns(boolean forceRevert) {
    	AddOnManager.setInAction(true);
    	RegisteredAddOn addOn = getLastAddOn();
    	if (forceRevert){
    		List<String> items = new StatusCommand().getItems(addOnManager);
    		RevertCommand cmd = new RevertCommand();
    		Iterator<String> iterator = items.iterator();
            while (iterator.hasNext()) {
            	cmd.addPath(iterator.next());
            }
            addOnManager.executeCommand(cmd);
    	}
        while (addOn != null && !AddOnManager.getShuttingDown()) {
            unregisterAddOn(addOn);
            addOn = getLastAddOn();
        }
        AddOnManager.setInAction(false);
    }

    /**
     * Only the top add-on is considered; a sealed top means nothing is returned here, even if an
     * add-on below it is unsealed.
     */
    public RegisteredAddOn getCurrentlyEditedAddOn() {
        RegisteredAddOn lastAddOn = getLastAddOn();
        if (lastAddOn != null && !lastAddOn.isSealed()) {
            return lastAddOn;
        }
        return null;
    }
    
    /**
     * Convenience overload with both DOM flags set to false.
     */
    public void addFile(boolean optional, String addOnName, String path, boolean overwrite, String nb) {
    	addFile(optional, addOnName, path, overwrite, nb, false, false);
    }
    
    /**
     * Records the difference between a baseline and the current working copy of path as patches of
     * an add-on, together with the reverse patches that undo them, and marks the path in the post
     * trees. The target is the named add-on, or the edited top add-on when the name is null; it
     * must exist and be unsealed.
     */
    public void addFile(boolean optional, String addOnName, String path, boolean overwrite, String nb, boolean acceptDom, boolean oldDom) {
    	List<Patch> patchSet = new ArrayList<Patch>();
    	List<Patch> revertPatchSet = new ArrayList<Patch>();
    	RegisteredAddOn targetAddon = null;
    	if (addOnName == null) {
    		targetAddon = getCurrentlyEditedAddOn();
    	}
    	else {
    		targetAddon = getAddOn(addOnName);
    		if (targetAddon==null) {
    			throw new AddOnManagerException("Addon [" + addOnName + "] is not currently installed. FIle can not be added to non existing addon");
    		}
    	}
        // With a null name, a missing or sealed top add-on makes getCurrentlyEditedAddOn return
        // null, and the call is rejected here; the sealed check below applies to named add-ons.
        if (targetAddon == null) {
            throw new AddOnManagerException("Unable to add file(s) without an add-on being edited", path);
        }
        if (targetAddon.isSealed()) {
            throw new AddOnManagerException("Given addon is not editable. Unable to add file(s) without an add-on being edited", path);
        }

        AddOnArchive archive = targetAddon.getArchive();
        
        // Default baseline: the repository copy from before this add-on; it stays null when the
        // path did not exist then, and the summary below then prints N instead of P.
        TreeItem preTreeItem = targetAddon.getPreTree().getTreeItem(path);
        File originalFile = null;
        if (preTreeItem != null) {
        	originalFile = preTreeItem.getRepositoryFile();
        }
        File modifiedFile = getCurrentFile(path);

        // Without overwrite, a path that already has patches in this add-on is refused.
        if (!overwrite) {
        	if (archive.existPatch(path)) {
                throw new AddOnManagerException("File '%s' has already been added to add-on. Use -f flag to force add", path);
            }
        }
        else {
        	// With overwrite, the baseline becomes the top-of-stack copy, and the existing patches
        	// and reverse patches are carried into the new lists before the new ones are added.
        	originalFile = getLastFile(path);
        	patchSet.addAll(targetAddon.getPatchs(path));
        	revertPatchSet.addAll(targetAddon.getRevertPatchs(path));
        }
        
        PatchService patchService = new PatchService(acceptDom, oldDom, addOnManager);
        List<Patch> newRevertPatchSet;
        // An empty nb selects the generatePatchs overloads that take only booleans; any other
        // value, null included, is passed through as the extra string argument.
        if("".equals(nb)){
        	patchSet.addAll(patchService.generatePatchs(optional, originalFile, modifiedFile, false));
            // The archive's patch list for the path is replaced with the combined list.
            archive.updatePatchs(path, patchSet);
            // Reverse patches swap the two files, going from the modified copy back to the
            // baseline.
            newRevertPatchSet = patchService.generatePatchs(optional, modifiedFile, originalFile, true);
        }else{
        	patchSet.addAll(patchService.generatePatchs(optional, originalFile, modifiedFile, nb));
        	archive.updatePatchs(path, patchSet);
        	newRevertPatchSet = patchService.generatePatchs(optional, modifiedFile, originalFile, nb, true);
        	
        }
              
        // Each new reverse patch goes to the front. Generated r1 then r2 therefore end up as r2,
        // r1, ahead of any reverse patches kept from before.
        for (Patch patch : newRevertPatchSet) {
            revertPatchSet.add(0, patch);
        }
        targetAddon.updateRevertData(path, revertPatchSet);

        // A non-empty reverse list counts as a change: N means no baseline existed, P means one
        // did.
        if (revertPatchSet.size() > 0) {
            if (originalFile == null)
            	System.out.println("N " + path);
            else
            	System.out.println("P " + path);
        } else {
            System.out.println(path + " is not modified");
        }
        Tree postTree = targetAddon.getPostTree();
        postTree.addOrUpdateItem(path, true);
        addOnManager.getRepository().writeTree(targetAddon.getPostTreeId(), postTree);
        // When the target is below the top, each later add-on's post tree gets the same mark,
        // following getNextAddOn until it returns null, so every later state includes the path.
        if (targetAddon != getLastAddOn()) {
            RegisteredAddOn ra = targetAddon.getNextAddOn();
        	while (ra != null) {
        		postTree = ra.getPostTree();
        		postTree.addOrUpdateItem(path, true);
        		addOnManager.getRepository().writeTree(ra.getPostTreeId(), postTree);
        		ra = ra.getNextAddOn();
        	} 
        }
    }
    
    public void addDirectory(String addOnName, String path, boolean overwrite, String nb) {
    	File dir = new File(path);
        // A path that is not an existing directory is rejected before any file is added.
        if (!dir.isDirectory()) {
            throw new AddOnManagerException("Argument passed to add-directory command is not a directory", path);
        }
        // listFiles has no guaranteed order, so files are added in whatever order the filesystem
        // returns them.
        File[] files = dir.listFiles();
        // Recurses into subdirectories and adds each file by its path relative to the OFBiz home,
        // always as non-optional.
        for (int i = 0; i < files.length; i++) {
        	File child = files[i];
        	if(child.isFile()){
        		addFile(false, addOnName, addOnManager.resolvePathToOfbizHomeRelativePath(child.getAbsolutePath()), overwrite, nb);
        	}else if (child.isDirectory()){
        		addDirectory(addOnName, child.getAbsolutePath(), overwrite, nb);
        	}
        }
    }

    /**
     * Drops all patches and reverse data for the path from the target add-on. The path in its post
     * tree is then reset to the pre-tree entry, or removed when the pre tree lacks it. The target
     * rules match addFile: the named add-on, or the unsealed top add-on when the name is null.
     */
    public void removeFile(String addOnName, String path) {
    	RegisteredAddOn targetAddon = null;
    	if (addOnName == null) {
    		targetAddon = getCurrentlyEditedAddOn();
    	}
    	else {
    		targetAddon = getAddOn(addOnName);
    		if (targetAddon==null) {
    			throw new AddOnManagerException("Addon [" + addOnName + "] is not currently installed. File can not be removed non existing addon");
    		}
    	}
        if (targetAddon == null) {
            throw new AddOnManagerException("Unable to remove file(s) without an add-on being edited", path);
        }
        if (targetAddon.isSealed()) {
            throw new AddOnManagerException("Given addon is not editable. Unable to remove file(s) without an add-on being edited", path);
        }

        AddOnArchive archive = targetAddon.getArchive();
        archive.removePatchs(path);
        // An empty list clears the stored revert data for the path.
        targetAddon.updateRevertData(path, new ArrayList<Patch>(0));

        Tree preTree = targetAddon.getPreTree();
        TreeItem preTreeItem = preTree.getTreeItem(path);
        Tree postTree = targetAddon.getPostTree();
        if (preTreeItem != null) {
            postTree.addOrUpdateItem(preTreeItem);
        } else {
        	postTree.removeItem(path);
        }
        addOnManager.getRepository().writeTree(targetAddon.getPostTreeId(), postTree);
        
        // Later add-ons receive the same pre-tree entry or removal in their post trees, walking
        // getNextAddOn until null.
        if (targetAddon != getLastAddOn()) {
            RegisteredAddOn ra = targetAddon.getNextAddOn();
        	while (ra != null) {
        		postTree = ra.getPostTree();
        		if (preTreeItem != null) {
        			postTree.addOrUpdateItem(preTreeItem);
        		} else {
        			postTree.removeItem(path);
        		}
        		addOnManager.getRepository().writeTree(ra.getPostTreeId(), postTree);
        		ra = ra.getNextAddOn();
        	} 
        }
        System.out.println("'" + path + "' is no more part of add-on " + targetAddon.getArtifactId());
    }

    /**
     * Updates the location attribute of the add-on with the given name and saves the registry.
     */
    public void updateAddonLocation(String name,String location) {
    	// Walks all values comparing artifact ids; a name that matches nothing changes no add-on,
    	// but the file is still rewritten.
    	for(RegisteredAddOn addOn:registeredAddOns.values()) {
    		if(name.equals(addOn.getArtifactId())) {
    			addOn.setLocation(location);
    		}
    	}
    	save();
    }
    
    /**
     * Rejects a duplicate artifact id, then stores and saves the add-on, and only afterwards links
     * it after the previous top and notifies it. The previous top must be read before put;
     * otherwise getLastAddOn would return the new add-on and it would be linked after itself.
     */
    private RegisteredAddOn registerAddOn(AddOn addOn) {
        if (registeredAddOns.containsKey(addOn.getArtifactId())) {
            throw new AddOnManagerException("Add-on '%s' already registred in addonmanager", addOn.getArtifactId());
        }

        RegisteredAddOn lastRegisteredAddOn = getLastAddOn();
        RegisteredAddOn registeredAddOn = new RegisteredAddOn(this, addOn);
        registeredAddOns.put(addOn.getArtifactId(), registeredAddOn);
        save();
        
        registeredAddOn.linkAfter(lastRegisteredAddOn);
        registeredAddOn.registered();
        System.out.println("Add-on "	+ addOn.getArtifactId() + " registered");

        return registeredAddOn;
    }

    /**
     * Null is ignored. Patches are reverted first, while the add-on is still in the map and
     * linked; only then is it removed, saved, unlinked and its help files deleted. Every caller in
     * this class passes the current top add-on, so reverts run from the top of the stack downward.
     */
    private void unregisterAddOn(RegisteredAddOn registeredAddOn) {
        if (registeredAddOn != null) {
        	registeredAddOn.revertPatchs();
            
        	registeredAddOns.remove(registeredAddOn.getArtifactId());
        	save();

            registeredAddOn.unlink();
            registeredAddOn.unregistered();
            // Help files are found by artifact id, the same id createHelpFile used to name them.
            removeHelpFile(registeredAddOn.getArtifactId());
            logger.info("Add-on " + registeredAddOn.getArtifactId() + " unregistered");
        }
    }

    // Reads the add-on list from the xml file and loads each add-on.
    void load() {
        // The map is replaced, not cleared, so calling load again discards in-memory entries; a
        // missing file yields an empty registry.
        registeredAddOns = new LinkedHashMap<String, RegisteredAddOn>();
        File file = addOnManager.getRepository().getFile(ADDONS_FILE);
        if (!file.exists()) {
            return;
        }
        Document doc = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading file '" + file.getAbsolutePath() + "'");
            }
            doc = UtilXml.readXmlDocument(new FileInputStream(file), null);
        } catch (Exception ex) {
            throw new AddOnManagerException("Unable to read xml file '%s'", file.getAbsolutePath(), ex);
        }
        Element root = doc.getDocumentElement();
        
        RegisteredAddOn lastRegisteredAddOn = null;
        NodeList nodeList = root.getElementsByTagName("add-on");
        // Add-ons are linked in file order, each after the one read just before it, which rebuilds
        // the stack in the order save wrote it. Unlike registerAddOn, this path neither saves nor
        // calls registered.
        for (int index = 0; index < nodeList.getLength(); index++) {
            Element addOnElement = (Element) nodeList.item(index);
            File location = new File(addOnElement.getAttribute("location"));
            // checking if the location is relative or absolute path.
            if(!location.isAbsolute()) {
            	// Relative locations, as save writes them for add-ons inside the store, are
            	// resolved through the repository.
            	location = addOnManager.getRepository().getFile(addOnElement.getAttribute("location"));
            }
            logger.debug("Loading add-on from '" +location.getAbsolutePath() + "'");
            AddOn addOn = new AddOn(location);
            logger.debug("AddOn '" +addOn.getArtifactId() + "' loaded");
            RegisteredAddOn registeredAddOn = new RegisteredAddOn(this, addOn);
            registeredAddOns.put(addOn.getArtifactId(), registeredAddOn);
            registeredAddOn.linkAfter(lastRegisteredAddOn);
            lastRegisteredAddOn = registeredAddOn;
        }
    }

    /**
     * Keeps the current default repository url by reading it back from the file before the file is
     * overwritten.
     */
    public void save() {
    	save(null);
    }

    /**
     * Rewrites the whole add-ons file from the in-memory map plus a single default repository
     * entry. Only that entry's url is carried over; other repository elements and attributes
     * written by SetRepositoryParameters are not written again.
     */
    public void save(String defaultUrl) {
        
    	// Locations under the local store are saved relative to it
    	File localStore = addOnManager.getRepository().getFile(ADDONS_FILE).getParentFile();
    	String prefix = localStore.getAbsolutePath();
        if (defaultUrl == null) {
            defaultUrl = getDefaultRepositoryUrl();
        } 
        
        Document doc = UtilXml.makeEmptyXmlDocument("add-ons");
        Element root = doc.getDocumentElement();
        
        for (RegisteredAddOn addOn : registeredAddOns.values()) {
            Element addOnElement = doc.createElement("add-on");
            String addonLocation = addOn.getLocation().getAbsolutePath();
            // Example: with store /repo, the location /repo/addons/shop becomes addons/shop, while
            // /other/shop stays absolute. Checking the separator keeps /repo2/shop from matching
            // the prefix /repo.
            if (addonLocation.startsWith(prefix + File.separator)) {
            	addonLocation = addonLocation.substring(prefix.length() + 1);
            }
            addOnElement.setAttribute("location", addonLocation);
            root.appendChild(addOnElement);
        }

        Element repositories = doc.createElement("repositories");
        root.appendChild(repositories);

        Element repository = doc.createElement("repository");
        repository.setAttribute("artifactId", "default");
        // When no default url was stored, a fixed built-in url is written instead.
        repository.setAttribute("location", defaultUrl != null ? defaultUrl : "http://addons.repository.example/addons/");
        repository.setAttribute("type", "url");
        repositories.appendChild(repository);

        File file = addOnManager.getRepository().getFile(ADDONS_FILE);
        FileOutputStream out = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Writing file '" + file.getAbsolutePath() + "'");
            }
            // Passing false opens the file for overwrite, truncating the previous content.
            out = new FileOutputStream(file, false);
            UtilXml.writeXmlDocument(out, doc);
        } catch (Exception ex) {
            throw new AddOnManagerException("Unable to write xml file '%s'", file.getAbsolutePath(), ex);
        } finally {
            if (out != null) {
                try {
                	out.close();
                } catch (Exception exc) {
                }
            }
        }
    }
    
    public String getAddonFile(){
    	return ADDONS_FILE;
    }
    
    /**
     * Finds an ivy.xml for an add-on. For a directory, it returns that file if present. For an
     * archive, the entry is copied into a temp file registered for deletion on exit. Returns null
     * for a missing location, a missing ivy.xml or any IOException.
     */
    public File getIvyFile(File addonLocation){
    	File ivy = null;
    	ZipFile addonJar = null;
    	Writer output = null;
    	if (!addonLocation.exists()) {
            return null;
        }
        try{
        	if (addonLocation.isDirectory()){
        		ivy = new File(addonLocation.getPath(), "ivy.xml");
        		if (ivy.exists()) return ivy;
        		else return null;
        	} else if (addonLocation.isFile()){
        		addonJar = new ZipFile(addonLocation);
        		ZipEntry ivyEntry = addonJar.getEntry("ivy.xml");
        		if (ivyEntry == null) {
        			try {
        				addonJar.close();
        			} catch (Exception e) {
        			}
        			return null;
        		}
        		InputStream is = addonJar.getInputStream(ivyEntry);
        		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        		File tmpFile = File.createTempFile("ivy", ".xml");
        		AddOnManager.deleteOnExit(tmpFile);
        		output = new BufferedWriter(new FileWriter(tmpFile));
        		String line;
        		StringBuilder content = new StringBuilder();
        		// readLine strips line terminators, so each line is written back with a single
        		// newline; CRLF input comes out with LF.
        		while ((line = reader.readLine()) != null){
        			content.append(line + '\n');
        		}
        		output.write(content.toString());
        		output.flush();
        		output.close();
        		addonJar.close();
        		return tmpFile;
        	}else return null;
        	
        }catch(IOException ex){
        	// closeQuietly skips nulls and ignores close errors, so whichever of the archive and
        	// writer were opened get closed.
        	IOUtils.closeQuietly(addonJar, output);
        	return null;
        }
    }
    
    /**
     * Updates or adds, in the add-ons file, the repository element whose artifactId equals
     * repositoryType. It sets location to host, plus user name, port and key path; dir is written
     * only when non-null, and only new elements get type url. The file is read directly, so a
     * missing file makes this fail.
     */
    public void SetRepositoryParameters(String repositoryType, String host, String userName, String pKPath, String dir, String port){
    	if (repositoryType == null || "".equals(repositoryType)) {
            throw new AddOnManagerException("Repository type can not be empty");
        }
    	File addOnsFile = addOnManager.getRepository().getFile(ADDONS_FILE);
    	Document doc = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading file '" + addOnsFile.getAbsolutePath() + "'");
            }
            doc = UtilXml.readXmlDocument(new FileInputStream(addOnsFile), null);
        } catch (Exception ex) {
        	// Read failures surface as AddOnManagerException carrying only the exception text.
        	throw new AddOnManagerException(ex.toString());
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("repositories");
        Element repositories = null;
        boolean found = false;
        // Only the first repositories element is searched. Every repository element matching the
        // type is updated; if none matches, a new one is appended, and the repositories element is
        // created first when absent.
        if (list.getLength() > 0)
        {
        	repositories = (Element) list.item(0);
        	if (repositories != null){
        		NodeList nodeList = repositories.getElementsByTagName("repository");
        		for (int index = 0; index < nodeList.getLength(); index++) {
        			Element repository = (Element) nodeList.item(index);
        			if (repositoryType.equals(repository.getAttribute("artifactId"))){
            			found = true;
            			repository.setAttribute("location", host);
            			repository.setAttribute("userName", userName);
            			repository.setAttribute("port", port);
            			repository.setAttribute("pKPath", pKPath);
            			if (dir != null) repository.setAttribute("dir", dir);
            		}
        		}
        	}
        } else {
        	repositories = doc.createElement("repositories");
        	root.appendChild(repositories);
        }
        if (!found){
        	Element newRepository = doc.createElement("repository");
        	newRepository.setAttribute("artifactId", repositoryType);
        	newRepository.setAttribute("location", host);
        	newRepository.setAttribute("userName", userName);
        	newRepository.setAttribute("port", port);
        	newRepository.setAttribute("pKPath", pKPath);
        	newRepository.setAttribute("type", "url");
        	if (dir != null) newRepository.setAttribute("dir", dir);
        	repositories.appendChild(newRepository);
        }
        
        FileOutputStream out = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Writing file '" + addOnsFile.getAbsolutePath() + "'");
            }
            out = new FileOutputStream(addOnsFile, false);
            UtilXml.writeXmlDocument(out, doc);
        } catch (Exception ex) {
            throw new AddOnManagerException("Unable to write xml file '%s'", addOnsFile.getAbsolutePath(), ex);
        } finally {
            if (out != null) {
                try {
                	out.close();
                } catch (Exception exc) {
                }
            }
        }
    }
    
    /**
     * Returns the location of the first repository element with artifactId default and type url
     * inside the first repositories element; a missing file, a read failure or no match yields
     * null rather than an exception.
     */
    public String getDefaultRepositoryUrl() {
        File file = addOnManager.getRepository().getFile(ADDONS_FILE);
        if (!file.exists()) {
            return null;
        }
        Document doc = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading file '" + file.getAbsolutePath() + "'");
            }
            doc = UtilXml.readXmlDocument(new FileInputStream(file), null);
        } catch (Exception ex) {
            return null;
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("repositories");
        if (list.getLength() == 0) {
        	return null;
        }
        Element repositories = (Element) list.item(0);
        if (repositories == null) {
            return null;
        }
        NodeList nodeList = repositories.getElementsByTagName("repository");
        for (int index = 0; index < nodeList.getLength(); index++) {
            Element repository = (Element) nodeList.item(index);
            if ("default".equals(repository.getAttribute("artifactId")) && "url".equals(repository.getAttribute("type"))) {
                return repository.getAttribute("location");
            }
        }
        return null;
    }
    
    /**
     * Same lookup as getDefaultRepositoryUrl, returning the userName attribute instead.
     */
    public String getDefaultRepositoryUser() {
        File file = addOnManager.getRepository().getFile(ADDONS_FILE);
        if (!file.exists()) {
            return null;
        }
        Document doc = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading file '" + file.getAbsolutePath() + "'");
            }
            doc = UtilXml.readXmlDocument(new FileInputStream(file), null);
        } catch (Exception ex) {
            return null;
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("repositories");
        if (list.getLength() == 0) {
            return null;
        }
        Element repositories = (Element) list.item(0);
        if (repositories == null) {
            return null;
        }
        NodeList nodeList = repositories.getElementsByTagName("repository");
        for (int index = 0; index < nodeList.getLength(); index++) {
            Element repository = (Element) nodeList.item(index);
            if ("default".equals(repository.getAttribute("artifactId")) && "url".equals(repository.getAttribute("type"))) {
                return repository.getAttribute("userName");
            }
        }
        return null;
    }
    
    /**
     * Same lookup as getDefaultRepositoryUrl, returning the pKPath attribute that
     * SetRepositoryParameters writes.
     */
    public String getDefaultRepositoryPKPath() {
        File file = addOnManager.getRepository().getFile(ADDONS_FILE);
        if (!file.exists()) {
        	return null;
        }
        Document doc = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading file '" + file.getAbsolutePath() + "'");
            }
            doc = UtilXml.readXmlDocument(new FileInputStream(file), null);
        } catch (Exception ex) {
        	return null;
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("repositories");
        if (list.getLength() == 0) {
        	return null;
        }
        Element repositories = (Element) list.item(0);
        if (repositories == null) {
            return null;
        }
        NodeList nodeList = repositories.getElementsByTagName("repository");
        for (int index = 0; index < nodeList.getLength(); index++) {
        	Element repository = (Element) nodeList.item(index);
        	if ("default".equals(repository.getAttribute("artifactId")) && "url".equals(repository.getAttribute("type"))) {
        		return repository.getAttribute("pKPath");
        	}
        }
        return null;
    }
    
    /**
     * Sets the revision of an existing ivy.xml in the add-on location to version. If there is no
     * such file, it writes a minimal ivy-module 2.0 file with an info element and an empty
     * dependencies element. Read and write failures are logged and printed, not thrown.
     */
    public void updateAddonIvyFile(AddOn addon, String version) {
    	File ivyFile = new File(addon.getLocation(), "ivy.xml");
    	Document doc = null;
    	Element root = null;
    	if (ivyFile.exists()){
    		try{
    			doc = UtilXml.readXmlDocument(new FileInputStream(ivyFile), null);
    			root = doc.getDocumentElement();
    			NodeList listInfo = root.getElementsByTagName("info");
    			// Only the first info element is changed.
    			Element oldInfo = (Element) (listInfo.item(0));
    			oldInfo.setAttribute("revision", version);
    			try{
    				UtilXml.writeXmlDocument(new FileOutputStream(ivyFile), doc);
    			}catch(Exception ex){
    				logger.error("Error writing the ivy.xml file for the addon " + addon.getArtifactId() + " at location: " + ivyFile.getAbsolutePath());
    				ex.printStackTrace();
    			}
        	}catch(Exception ex){
        		logger.error("Error reading the existing ivy.xml file for the addon " + addon.getArtifactId() + " location: " + ivyFile.getAbsolutePath());
        		ex.printStackTrace();
        	}
    		return;
    	}
    	doc = UtilXml.makeEmptyXmlDocument("ivy-module");
        root = doc.getDocumentElement();
        root.setAttribute("version", "2.0");
        Element info = doc.createElement("info");
        info.setAttribute("organisation", "org.norvenex");
        info.setAttribute("module", addon.getArtifactId());
        info.setAttribute("revision", version);
        root.appendChild(info);
        root.appendChild(doc.createElement("dependencies"));
        try {
            UtilXml.writeXmlDocument(new FileOutputStream(ivyFile), doc);
        }catch (Exception ex) {
    		logger.error("Error writing the ivy.xml file for the addon " + addon.getArtifactId() + " at location: " + ivyFile.getAbsolutePath());
    		ex.printStackTrace();
        }
    }
    
    /**
     * Walks from the top add-on down through getPreviousAddOn. Each add-on with a non-empty patch
     * list for the path is inserted at the front, so the result is in install order; for stack A,
     * B, C with patches in A and C, the result is A, C.
     */
    public List<String> detectFileRelatedAddons(String path){
    	RegisteredAddOn addon = getLastAddOn();
    	List<String> addonList = new ArrayList<String>();
    	while(addon != null){
    		List<Patch> patches = addon.getPatchs(path);
    		if(patches != null && patches.size() != 0){
    			addonList.add(0, addon.getArtifactId());
    		}
    		addon = addon.getPreviousAddOn();
    	}
    	return addonList;
    }
}
