package org.norvenex.addonmanager.core.patch;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.norvenex.addonmanager.core.AddOnManager;
import org.norvenex.addonmanager.core.AddOnManagerException;

/**
 * The entry point for the <b>Patch System</b>
 * <p>
 * It provides :
 * <ul>
 * <li>Patch generation for older version according to new content</li>
 * <li>Patch parsing and providing access to content file analyse system</li>
 * </ul>
 */
public class PatchService {

    private AddOnManager adm;
    /**
     * Keyed by patch type id in registration order. generatePatchs asks the factories in this
     * order, and the first whose isFileTypeSupported accepts the new file produces the patches, so
     * earlier registrations win.
     */
    private LinkedHashMap<String, PatchFactory> factories;

	/**
	 * Default Constructor for the service.
	 */
	public PatchService(){
		// Registers only the plain and binary factories, with no AddOnManager.
		this(false,false,null);
	}

	/**
	 * Default Constructor for the service.
	 *
	 * @param acceptDom : if true, the XPath patch factory is registered
	 */
	public PatchService(boolean acceptDom){
		this(acceptDom,false,null);
	}

    /**
	 * Default Constructor for the service.
	 *
	 * @param adm : current addOnManager running.
	 */
    public PatchService (AddOnManager adm) {
    	this(false,false,adm);
    }

	/**
	 * Default Constructor for the service.
	 *
	 * @param acceptDom : if true, the XPath patch factory is registered
	 * @param oldDom : if true together with acceptDom, the DOM patch factory is registered too
	 * @param adm : current addOnManager running.
	 */
    public PatchService (boolean acceptDom, boolean oldDom, AddOnManager adm) {
        factories = new LinkedHashMap<String, PatchFactory>();
        // oldDom has an effect only together with acceptDom. DomPatchFactory is registered ahead
        // of XPathPatchFactory, so it is asked first.
        if (acceptDom) {
        	if(oldDom) {
        		registerSubPatchFactory(new DomPatchFactory());
        	}
        	registerSubPatchFactory(new XPathPatchFactory());
        }
        registerSubPatchFactory(new PlainOldPatchFactory());
        registerSubPatchFactory(new BinaryPatchFactory());
        this.adm = adm;
    }

    /**
     * Register a patch type in this service.
     * <p>
     * Do not override an existing registration.
     *
     * @param factory
	 *            : The patch factory responsible for generating and parsing its specific type
     */
    protected void registerSubPatchFactory(PatchFactory factory) {
    	// The first factory registered for a type id keeps it. A later factory is ignored for that
    	// id only.
    	for (String patchTypeId : factory.getSupportedPatchTypeId()) {
    		if(!factories.containsKey(patchTypeId)) {
    			factories.put(patchTypeId,factory);
    		}
    	}
    }

    /**
     * Creates patches between the two files. The result patch depends on the file extension.
     * <p>
     * Delegate to the appropriate {@link PatchFactory#generatePatches(boolean, File, File, boolean, AddOnManager)}
     *
     * @param optional : whether the generated patches are optional
     * @param oldFile : file in the older version
     * @param newFile : file in the newer version
     * @return a Patch List
     */
    public List<Patch> generatePatchs(boolean optional, File oldFile, File newFile) {
    	return generatePatchs(optional,oldFile,newFile,false);
    }

    /**
     * Creates patches between the two files. The result patch depends on the file extension.
     * <p>
     * Delegate to the appropriate {@link PatchFactory#generatePatches(boolean, File, File, boolean, AddOnManager)}
     *
     * @param optional : whether the generated patches are optional
     * @param oldFile : file in the older version
     * @param newFile : file in the newer version
     * @param isRevert : passed on to the patch factory
     * @return a Patch List
     */
    public List<Patch> generatePatchs(boolean optional, File oldFile, File newFile, boolean isRevert) {
    	List<Patch> patchSet = null;
        // A null old file yields a single create-file patch from the new file, and a null new file
        // yields a single delete-file patch. Both null is an illegal call. Factories only see
        // pairs where both files are non-null.
        if (newFile != null) {
            if (oldFile != null) {
                for (PatchFactory subFactory : factories.values()) {
                    if (subFactory.isFileTypeSupported(newFile)) {
                        return subFactory.generatePatches(optional, oldFile, newFile, isRevert, adm);
                    }
                }
                // Reached when no registered factory accepts the new file's type.
                throw new AddOnManagerException("Unsupported file type for file '%s'", newFile.getAbsolutePath());
            } else {
            	patchSet = new ArrayList<Patch>(1);
            	patchSet.add(new CreateFilePatch(null,newFile));
            }
        } else {
            if (oldFile != null) {
            	patchSet = new ArrayList<Patch>(1);
            	patchSet.add(new DeleteFilePatch(null));
            } else {
                throw new IllegalStateException("oldFile and newFile are null");
            }
        }
        return patchSet;
    }

    /**
     * Creates patches between the two files. The result patch depends on the file extension
     * <p>
     * Delegate to the appropriate {@link PatchFactory#generatePatches(boolean, File, File, String, boolean, AddOnManager)}
     *
     * @param optional : whether the generated patches are optional
     * @param oldFile : file in the older version
     * @param newFile : file in the newer version
     * @param nb : String containing number of line of the context line of this patch
     * @return a Patch List
     */
    public List<Patch> generatePatchs(boolean optional, File oldFile, File newFile, String nb) {
    	return generatePatchs(optional,oldFile,newFile,nb,false);
    }

    /**
     * Creates patches between the two files. The result patch depends on the file extension.
     * <p>
     * Delegate to the appropriate {@link PatchFactory#generatePatches(boolean, File, File, String, boolean, AddOnManager)}
     *
     * @param optional : whether the generated patches are optional
     * @param oldFile : file in the older version
     * @param newFile : file in the newer version
     * @param nb : String containing number of line of the context line of this patch
     * @param isRevert : passed on to the patch factory
     * @return a Patch List
     */
    public List<Patch> generatePatchs(boolean optional, File oldFile, File newFile, String nb, boolean isRevert) {
    	List<Patch> patchSet = null;
        if (newFile != null) {
            if (oldFile != null) {
                for (PatchFactory subFactory : factories.values()) {
                    if (subFactory.isFileTypeSupported(newFile)) {
                        return subFactory.generatePatches(optional, oldFile, newFile, nb, isRevert, adm);
                    }
                }
                throw new AddOnManagerException("Unsupported file type for file '%s'", newFile.getAbsolutePath());
            } else {
            	patchSet = new ArrayList<Patch>(1);
            	patchSet.add(new CreateFilePatch(null,newFile));
            }
        } else {
            if (oldFile != null) {
            	patchSet = new ArrayList<Patch>(1);
            	patchSet.add(new DeleteFilePatch(null));
            } else {
                throw new IllegalStateException("oldFile and newFile are null");
            }
        }
        return patchSet;
    }

    /**
     * Check the type id and then start the implementation of {@link Patch} system parsing.
     *
     * @param optional : whether the patch is optional
     * @param patchTypeId : The patch type id generated to create this {@link Patch} data
     * @param in : patch file making changes from one file version to the other
     * @return the created Patch
     */
    public Patch parsePatch(boolean optional, String patchTypeId, InputStream in) {
    	Patch patch = null;
    	// Create-file and delete-file patches are built here rather than through a factory, so
    	// their type ids need no registration.
    	if(CreateFilePatch.PATCH_TYPE_ID.equals(patchTypeId)) {
    		patch = new CreateFilePatch(null,in);
    	} else if (DeleteFilePatch.PATCH_TYPE_ID.equals(patchTypeId)) {
    		patch = new DeleteFilePatch(null);
    	} else {
	        // Any other id must have been registered by a factory, otherwise parsing fails with an
	        // AddOnManagerException.
	        PatchFactory subFactory = factories.get(patchTypeId);
	        if (subFactory == null) {
	            throw new AddOnManagerException("Unsupported patch type '%s'", patchTypeId);
	        }
	        patch = subFactory.parsePatch(optional, patchTypeId, in);
    	}
        return patch;
    }
}
