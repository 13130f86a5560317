/*
 * Finds and validates the OFBiz home directory, then acts as the shared entry point that the
 * Repository and Registry are built around. Everything else the class manages sits under that
 * home, inside a data directory it creates lazily together with its subdirectories. Two files are
 * fetched into the data directory from fallback sources: the exclude-filter file and the Ivy
 * settings file. The filter lines are compiled once into a cached pattern set, which a cached
 * FileFilter matches against home-relative paths. Static flags are shared by all instances, and
 * executeCommand refuses to run commands once the shutdown flag is set. Path helpers convert
 * between absolute and home-relative paths using the platform separator.
 */
package org.norvenex.addonmanager.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norvenex.addonmanager.core.registry.Registry;
import org.norvenex.addonmanager.core.util.UtilXml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OFBiz AddOnManager - Configuration and entry point object for the add-on manager project
 */
public class AddOnManager {

    public static final Log logger = LogFactory.getLog("addonmanager");

    /**
     * The version string of the add-on manager
     */
    public static final String version = "20141030";

    /**
     * Public and non-final; every separator conversion and platform-specific filter pattern in
     * this class reads it at call time.
     */
    public static boolean IS_WINDOWS_OS = SystemUtils.IS_OS_WINDOWS;

    /**
     * Besides naming the data directory, its presence under a directory is enough for
     * isValidOfbizHome to accept that directory as a home.
     */
    public static final String ADDON_MANAGER_DATA_DIR = ".addons";
    public static final String ADDONS_HELP_FILES_DIR = "helpdata";
    public static final String IVY_CACHE_DIR = "ivy-cache";
    public static final String IVY_REPOSITORY_DIR = "repository";

    /**
     * Serves three roles: the file name inside the data directory, the suffix appended to each
     * base URL in getExcludeFilterFile, and the name of the bundled classpath resource.
     */
    private static final String DEFAULT_EXCLUDE_FILTERS_FILE = "default-exclude-filters.txt";

    /**
     * Both flags are static, so they are shared by every AddOnManager in the JVM rather than held
     * per instance.
     */
    private static boolean inAction = false;
    private static boolean shuttingDown = false;
    /**
     * Paths are collected only here and acted on only by performDeleteOnExit; duplicate entries
     * are kept.
     */
    private static List<String> toDelete = new ArrayList<String>();

    public static void deleteOnExit(File file) {
        toDelete.add(file.getPath());
    }

    /**
     * Deletes in insertion order. File.delete reports failure by returning false, and that result
     * is ignored, so a file that cannot be deleted or a non-empty directory stays in place without
     * notice. The list is not cleared, so a second call retries every path.
     */
    public static void performDeleteOnExit() {
        for(String fileName : toDelete)
        {
           File file =new File(fileName);
           try {
              file.delete();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * The field initializer runs before the constructor body, so the info check in the constructor
     * always sees false; the home and version line is only logged through setLog(true).
     */
    public boolean log = false;

    public static void setInAction(boolean inAction) {
        AddOnManager.inAction = inAction;
    }

    public static boolean getInAction() {
        return inAction;
    }

    public static void setShuttingDown(boolean shuttingDown) {
        AddOnManager.shuttingDown = shuttingDown;
    }

    public static boolean getShuttingDown() {
        return shuttingDown;
    }

    public void setLog(boolean log) {
        this.log = log;
        if (logger.isInfoEnabled() && this.log) {
            logger.info("OFBiz_Home : " + ofbizLocation.getAbsolutePath() + ",   ADM_Version : " + AddOnManager.version);
        }
    }

    /**
     * Absolute home, set once in the constructor; every home-relative helper and prefix length
     * below is computed against it.
     */
    private File ofbizLocation;
    private Repository repository;
    private Registry registry;
    /**
     * Filled on the first call to getDefaultExcludeFiltersPattern and never reloaded, so later
     * changes to the filter file are not seen by this instance.
     */
    private Set<Pattern> defaultExcludeFiltersPatterns;
    private FileFilter defaultFileFilter;

    /**
     * Passing null makes the home come from the ofbiz.home property or, failing that, from
     * searching upward from the working directory.
     */
    public AddOnManager() {
        this(null);
    }

    /**
     * @param ofbizHome The OFBiz installation root, if null the ofbiz.home system property value is used, if null an
     *            attempt to determine root from the current path is used.
     */
    public AddOnManager(String ofbizHome) {
        // Resolution order: the argument, then the ofbiz.home system property, then the nearest
        // qualifying ancestor of user.dir.
        if (ofbizHome == null) {

            ofbizHome = System.getProperty("ofbiz.home");

            if (ofbizHome == null) {
                // ofbiz.home is not set so let's try using working directory
                File candidateOfbizHome = new File(System.getProperty("user.dir")).getAbsoluteFile();

                if (logger.isDebugEnabled())
                {
                	logger.debug("-Dofbiz.home not set, try determining ofbiz location from working directory ...");
                }

                boolean found = false;
                // Walks upward one level per pass. For example, from /opt/ofbiz/hot-deploy/x it
                // tests x, then hot-deploy, then /opt/ofbiz, stopping at the first directory that
                // isValidOfbizHome accepts; getParentFile returns null above the root, which ends
                // the loop.
                while (!found && candidateOfbizHome != null) {

                    if (logger.isDebugEnabled())
                    {
                    	logger.debug("Testing " + candidateOfbizHome.getAbsolutePath() + " ...");
                    }
                    found = isValidOfbizHome(candidateOfbizHome);

                    if (!found) {
                        candidateOfbizHome = candidateOfbizHome.getParentFile();
                    }

                }

                if (!found)
                    throw new AddOnManagerException("Unable to determine ofbiz.home");

                ofbizHome = candidateOfbizHome.getAbsolutePath();
            }
        }

        // ensure that the user provided home is a valid ofbiz installation
        ofbizLocation = new File(ofbizHome).getAbsoluteFile();
        // Applies to homes given by argument or property as well, so a wrong explicit path fails
        // here instead of later.
        if (!isValidOfbizHome(ofbizLocation))
            throw new AddOnManagerException("ofbiz.home does not seem to point to a valid ofbiz installation : '%s'", ofbizLocation.getAbsolutePath());

        // Stores the string as it was given, not the absolute form, so a relative argument stays
        // relative in the property.
        System.setProperty("ofbiz.home", ofbizHome);
        if (logger.isInfoEnabled() && log) {
            logger.info("OFBiz_Home : " + ofbizLocation.getAbsolutePath() + ",   ADM_Version : " + AddOnManager.version);
        }

        // Both are built only after ofbizLocation is set and validated, and each receives this
        // manager.
        repository = new Repository(this);
        registry = new Registry(this);
    }

    /**
     * Any one of the three markers is enough, so a directory that already holds the data directory
     * is accepted even without the framework or application folders.
     */
    private static boolean isValidOfbizHome(File dir) {
        return new File(dir, ADDON_MANAGER_DATA_DIR).isDirectory() ||
                new File(dir, "framework/entity").isDirectory() ||
                new File(dir, "applications/party").isDirectory();
    }

    public File getOfbizLocation() {
        return ofbizLocation;
    }

    /**
     * Created on demand by every caller, so each subdirectory getter also creates this level
     * first. mkdir creates a single level, which is enough because the home already exists after
     * construction.
     */
    public File getDataDir() {
        File dataDir = new File(ofbizLocation, ADDON_MANAGER_DATA_DIR);
        if (!dataDir.exists() && !dataDir.mkdir()) {
            throw new AddOnManagerException("Unable to create add-on manager data directory '%s'", dataDir);
        }

        return dataDir;
    }


    public File getHelpDir() {

        // Going through getDataDir first means both levels exist before this mkdir runs.
        File helpDir = new File(getDataDir().getPath(), ADDONS_HELP_FILES_DIR);

        if (!helpDir.exists() && !helpDir.mkdir()) {
            throw new AddOnManagerException("Unable to create addons help directory'%s'", helpDir);
        }

        return helpDir;

    }

    public File getIvyCacheDir() {

        File cacheDir = new File(getDataDir().getPath(), IVY_CACHE_DIR);

        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            throw new AddOnManagerException("Unable to create ivy-cache directory for add-on manager '%s'", cacheDir);
        }

        return cacheDir;

    }

    public File getIvyRepositoryDir() {

        File ivyRepository = new File(getDataDir().getPath(), IVY_REPOSITORY_DIR);

        if (!ivyRepository.exists() && !ivyRepository.mkdir()) {
            throw new AddOnManagerException("Unable to create Ivy repository directory for add-on manager  '%s'", ivyRepository);
        }

        return ivyRepository;


    }

    /**
     * Despite its name, this returns nothing: it makes sure the filter file exists in the data
     * directory. The file name is appended directly to each base, so a base needs its own trailing
     * slash. Sources are tried in order (user, repository, default) and then the bundled resource.
     * The first success stops the chain, and the method throws only if all four fail.
     */
    public void getExcludeFilterFile(String userUrl, String repositoryUrl, String defaultUrl) {
        if (logger.isDebugEnabled()) {
            logger.debug("getExcludeFilterFile called with userUrl= " + userUrl);
            logger.debug("getExcludeFilterFile called with repositoryUrl= " + repositoryUrl);
            logger.debug("getExcludeFilterFile called with defaultUrl= " + defaultUrl);
        }

        File excludeFiltersFile = getDataFile(DEFAULT_EXCLUDE_FILTERS_FILE);

        // An existing file short-circuits the chain, so a filter that was fetched once is never
        // refreshed by this method.
        if (excludeFiltersFile.exists()) {
            return;
        }

        boolean filterDownloaded = false;
        if (userUrl != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("1-try downloading exclude filter file from " + userUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            }
            filterDownloaded = downloadExcludeFilterFile(userUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            if (logger.isDebugEnabled()) {
                if (filterDownloaded) {
                    logger.debug("1-exclude filter file downloaded successfully from " + userUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                } else {
                    logger.debug("1-failed downloading exclude filter file from " + userUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                }
            }
        }

        if (!filterDownloaded && repositoryUrl != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("2-try downloading exclude filter file from " + repositoryUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            }
            filterDownloaded = downloadExcludeFilterFile(repositoryUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            if (logger.isDebugEnabled()) {
                if (filterDownloaded) {
                    logger.debug("2-exclude filter file downloaded successfully from " + repositoryUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                } else {
                    logger.debug("2-failed downloading exclude filter file from " + repositoryUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                }
            }
        }

        if (!filterDownloaded) {
            if (logger.isDebugEnabled()) {
                logger.debug("3-try downloading exclude filter file from " + defaultUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            }
            // Unlike the first two sources, defaultUrl has no null check; a null base produces a
            // string without a protocol, new URL throws, and the download returns false.
            filterDownloaded = downloadExcludeFilterFile(defaultUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
            if (logger.isDebugEnabled()) {
                if (filterDownloaded) {
                    logger.debug("3-exclude filter file downloaded successfully from " + defaultUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                } else {
                    logger.debug("3-failed downloading exclude filter file from " + defaultUrl + DEFAULT_EXCLUDE_FILTERS_FILE);
                }
            }
        }

        if (!filterDownloaded) {
            // The bundled resource is copied through the same download path. Any exception while
            // turning it into a file path, such as a resource inside a jar whose URI is not a file
            // URI, is swallowed and leaves the flag false.
            URL url = AddOnManager.class.getResource("/" + DEFAULT_EXCLUDE_FILTERS_FILE);
            if (logger.isDebugEnabled()) {
                logger.debug("4-try downloading exclude filter file from " + url.toString());
            }
            try {
                filterDownloaded = downloadExcludeFilterFile("file://"+ new File(url.toURI()).getCanonicalPath());
            } catch (Exception e) {
                //ignore exception
            }

            if (logger.isDebugEnabled()) {
                if (filterDownloaded) {
                    logger.debug("4-exclude filter file downloaded successfully from " + url.toString());
                } else {
                    logger.debug("4-failed downloading exclude filter file from " + url.toString());
                }
            }
        }
        if (!filterDownloaded) {
            throw new AddOnManagerException("failed downloading exclude filter file");
        }

    }

    /**
     * Opens the URL before touching the disk, so an unreachable source creates no file. The
     * content is read in the platform default charset and rewritten with every line ending
     * normalized to a newline, including a final one. Any existing file is overwritten. Every
     * exception is logged as a warning and turned into false.
     */
    public boolean downloadExcludeFilterFile(String excludeFilterUrl) {

        InputStream is = null;
        Writer output = null;
        try {

            is = new URL(excludeFilterUrl).openStream();

            String line;
            StringBuilder sb = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            File excludeFiltersFile = new File(getDataDir(), DEFAULT_EXCLUDE_FILTERS_FILE);
            if (!excludeFiltersFile.exists()) {
                excludeFiltersFile.createNewFile();
            }

            output = new BufferedWriter(new FileWriter(excludeFiltersFile));

            while ((line = reader.readLine()) != null) {
                sb.append(line.concat("\n"));
            }
            output.write(sb.toString());
            // Closing here flushes the buffered writer before true is returned; closeQuietly in
            // the finally block covers the error paths.
            output.close();
            is.close();
            return true;
        } catch (Exception ex) {
            logger.warn("Unable to get addonmanager default exclude filter file: " + ex.getMessage());
            return false;
        } finally {
            IOUtils.closeQuietly(is, output);
        }
    }

    /**
     * Same copy pattern as downloadExcludeFilterFile, but the target is ivysettings.xml and
     * failures are not reported to the caller. A failure retries once with the bundled classpath
     * copy.
     */
    public void getIvySettingFile(String ivyFileUrl) {

        InputStream is = null;
        Writer output = null;
        try {

            URL ivySettingUrl = new URL(ivyFileUrl);
            is = ivySettingUrl.openStream();

            String line;
            StringBuilder sb = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            File ivysetting = new File(getDataDir(), "ivysettings.xml");
            if (!ivysetting.exists()) {
                ivysetting.createNewFile();
            }

            output = new BufferedWriter(new FileWriter(ivysetting));

            while ((line = reader.readLine()) != null) {
                sb.append(line.concat("\n"));
            }
            output.write(sb.toString());
            output.close();
            is.close();
        } catch (Exception ex) {
            // fall back to the bundled settings file, unless it is the one that just failed
            URL ivySettingUrl = AddOnManager.class.getResource("/ivysettings.xml");
            // Limits recursion to one level. A remote URL that fails leads to a call with the
            // resource URL; if that call fails too, the strings are equal and only the warning is
            // logged.
            if (!ivyFileUrl.equals(ivySettingUrl.toString())) {
                getIvySettingFile(ivySettingUrl.toString());

            }
            logger.warn("Unable to get Ivy Setting File: " + ex.getMessage());


        } finally {
            IOUtils.closeQuietly(is, output);
        }
    }


    /**
     * Creates the data directory if needed, but not the named file itself.
     */
    public File getDataFile(String path) {
        return new File(getDataDir(), path);
    }


    /**
     * Writes a built-in filter list as UTF-8 unless the file already exists. The Windows patterns
     * match backslash separators and the others match slashes, in line with the separator
     * conversion in getDefaultExcludeFileFilter. Source literals double the escapes, so
     * ".*\\\\classes.*" becomes the regex .*\\classes.*, which matches a literal backslash.
     */
    @Deprecated
    public void createExcludeFiltersFile() {

        File defaultExcludeFiltersFile = getDataFile(DEFAULT_EXCLUDE_FILTERS_FILE);

        if (defaultExcludeFiltersFile.exists()) {
            return;
        }
        PrintWriter writer = null;
        try {
            // False means the file is truncated when opened. PrintWriter keeps its own write
            // errors rather than throwing, so only failures while opening the file reach the
            // catch.
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(defaultExcludeFiltersFile, false), "UTF-8"));
            writer.println("# scm");
            writer.println(".*\\.svn.*");
            writer.println(".*CVS.*");
            writer.println();
            writer.println("# ofbiz generated files");
            if (IS_WINDOWS_OS) {
                writer.println(".*\\\\classes.*");
                writer.println(".*\\\\build\\\\lib\\\\.*\\.jar");
                writer.println(".*\\\\build\\\\lib\\\\.*\\.raj");
                writer.println(".*\\\\build\\\\gen-src\\\\.*");
                writer.println(".*\\\\applications\\\\content\\\\webapp\\\\ofbizhelp\\\\.*\\.html");
                writer.println("runtime\\\\.*");
            } else {
                writer.println(".*/classes.*");
                writer.println(".*/build/lib/.*\\.jar");
                writer.println(".*/build/lib/.*\\.raj");
                writer.println(".*/build/gen-src/.*");
                writer.println("applications/content/webapp/ofbizhelp/.*.html");
                writer.println("runtime/.*");
            }
            writer.println("ofbiz\\.jar");
            writer.println();
            if (IS_WINDOWS_OS) {
                writer.println(".*\\\\modeldef\\\\data\\\\.*");
                writer.println(".*\\\\modeldef\\\\diagrams\\\\.*");
                writer.println(".*\\\\modeldef\\\\thumbs\\\\.*");
            } else {
                writer.println(".*/modeldef/data/.*");
                writer.println(".*/modeldef/diagrams/.*");
                writer.println(".*/modeldef/thumbs/.*");
            }
            writer.println();
            writer.println("# norvenex generated files");
            if (IS_WINDOWS_OS) {
                writer.println(".*\\\\target\\\\.*");
                writer.println(".*\\\\generated\\\\.*");
            } else {
                writer.println(".*/target/.*");
                writer.println(".*/generated/.*");
            }
            writer.println();
            writer.println("# add-on manager folder");
            if (IS_WINDOWS_OS) {
                // Excludes the data directory itself, written relative to the home, so the
                // manager's own files are not treated as part of the tree.
                writer.println("^\\.addons\\\\.*");
            } else {
                writer.println("^\\.addons/.*");
            }
            writer.println();
            writer.println("# eclipse build folder");
            if (IS_WINDOWS_OS) {
                writer.println("bin\\\\.*");
            } else {
                writer.println("bin/.*");
            }
            writer.println();
        } catch (IOException ex) {
            logger.warn("Unable to write default exclude filters file : " + ex.getMessage(), ex);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates the data directory, the cache directory and the repository directory, then makes
     * sure the filter file is present. It throws if every filter source fails. The Ivy settings
     * file is not fetched here.
     */
    public void createDataDirectoryStructure(String userUrl, String repositoryUrl, String defaultUrl) {
        getIvyCacheDir();
        getIvyRepositoryDir();
        getExcludeFilterFile(userUrl, repositoryUrl, defaultUrl);
    }


    /**
     * Only normalizes separators; on Unix, for example, "hot-deploy\\x" becomes "hot-deploy/x"
     * before being resolved under the home.
     */
    public File getOfbizHomeRelativeFile(String path) {
        if (!IS_WINDOWS_OS) {
            path = path.replace("\\", "/");
        } else {
            path = path.replace("/", "\\");
        }
        return new File(ofbizLocation, path);
    }

    public Repository getRepository() {
        return repository;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Builds a new Tree on each call; the first call in an instance also loads and caches the
     * exclude patterns.
     */
    public Tree getCurrentTree() {
        Tree currentTree = new Tree(repository, ofbizLocation);
        currentTree.load(getDefaultExcludeFiltersPattern());
        return currentTree;
    }

    /**
     * Once shutdown is flagged, the command is not run and callers receive null instead of a
     * result map.
     */
    public Map<String, Object> executeCommand(Command command) {
        if (!shuttingDown) {
            return command.doExecute(this);
        } else {
            return null;
        }
    }

    /**
     * Looks up the file through repository.getFile, not getDataFile. Lines starting with # are
     * skipped and every other line is compiled, including blank ones, which yield an empty pattern
     * that only matches an empty path. Pattern does not override equals, so the set keeps
     * duplicate lines in file order. Callers get an unmodifiable view of the cache.
     */
    public Set<Pattern> getDefaultExcludeFiltersPattern() {
        if (defaultExcludeFiltersPatterns == null) {
            File defaultExcludeFiltersFile = repository.getFile(DEFAULT_EXCLUDE_FILTERS_FILE);
            defaultExcludeFiltersPatterns = new LinkedHashSet<Pattern>();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(defaultExcludeFiltersFile), "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("#")) {
                        try {
                            defaultExcludeFiltersPatterns.add(Pattern.compile(line));
                        } catch (PatternSyntaxException ex) {
                            // An invalid line is dropped with a warning, and the remaining
                            // patterns still load.
                            logger.warn("Unable to parse exclude file pattern '" + line + "' : " + ex.getMessage());
                        }
                    }
                }
            } catch (IOException ex) {
                // Passing ex last makes AddOnManagerException use it as the cause, while its
                // message fills the %s.
                throw new AddOnManagerException("Unable to read default exclude filters file : %s", ex.getMessage(), ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return Collections.unmodifiableSet(defaultExcludeFiltersPatterns);
    }

    /**
     * The filter is built once and holds the pattern set from its creation. Only files strictly
     * below the home may be passed in; otherwise the substring call fails.
     */
    public FileFilter getDefaultExcludeFileFilter() {
        if (defaultFileFilter == null) {
            // Home path length plus one for the separator. For example, with home /opt/ofbiz (10
            // characters) the prefix is 11, so /opt/ofbiz/runtime/logs becomes runtime/logs, which
            // fully matches "runtime/.*" and is rejected.
            final int prefixLength = ofbizLocation.getAbsolutePath().length() + 1;
            final Set<Pattern> excludePatterns = getDefaultExcludeFiltersPattern();

            defaultFileFilter = new FileFilter() {

                @Override
                public boolean accept(File child) {

                    String path = child.getAbsolutePath().substring(prefixLength);
                    if (!IS_WINDOWS_OS) {
                        path = path.replace("\\", "/");
                    } else {
                        path = path.replace("/", "\\");
                    }
                    boolean accept = true;
                    for (Pattern p : excludePatterns) {
                        // matches() requires the whole relative path to match, and the first
                        // matching pattern rejects the file.
                        if (p.matcher(path).matches()) {
                            accept = false;
                            break;
                        }
                    }

                    return accept;
                }
            };
        }

        return defaultFileFilter;
    }


    public String resolvePathToOfbizHomeRelativePath(String path) {
        // Relative inputs are resolved against the working directory, and file.separator is used
        // as the separator.
        return resolvePathToOfbizHomeRelativePath(getOfbizLocation().getAbsolutePath(), System.getProperty("user.dir"), path, System.getProperty("file.separator"));
    }


    /**
     * Relative paths are first resolved against userDir. For example, home "/opt/ofbiz", userDir
     * "/opt/ofbiz/hot-deploy" and path "a/b" give "hot-deploy/a/b". The check is a plain string
     * prefix of ofbizHome and a separator, so the path must be spelled in the same form as
     * ofbizHome, and separators are switched to the platform's.
     */
    static String resolvePathToOfbizHomeRelativePath(final String ofbizHome, final String userDir, String path, String pathSeparator) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            path = userDir + pathSeparator + path;
        }

        // The separator is appended so that a sibling such as /opt/ofbizX/a does not count as
        // inside /opt/ofbiz.
        if (path.startsWith(ofbizHome + pathSeparator)) {
            // With home /opt/ofbiz (10 characters) and separator "/", substring(11) turns
            // /opt/ofbiz/runtime/logs into runtime/logs.
            path = path.substring(ofbizHome.length() + pathSeparator.length());

            if (!IS_WINDOWS_OS) {
                path = path.replace("\\", "/");
            } else {
                path = path.replace("/", "\\");
            }
            return path;
        } else {
            // The reported path is the form after the working-directory prefix was added, not the
            // caller's original string.
            throw new AddOnManagerException("The given path '%s' is not rooted under ofbiz.home '%s'", path, ofbizHome);
        }

    }

    /**
     * Takes a home-relative path and deletes depth-first: children go first, then the directory
     * itself. A path that is neither a file nor a directory, including one that does not exist, is
     * left alone without error. The first failed delete throws, leaving earlier deletions done.
     */
    public void deletePath(String path) {

        File f = getOfbizHomeRelativeFile(path);

        if (f.isFile()) {
            if (!f.delete()) {

                throw new AddOnManagerException("Unable to delete file '%s'", f.getAbsolutePath());
            }
        } else if (f.isDirectory()) {

            File[] children = f.listFiles();
            int prefixCount = ofbizLocation.getAbsolutePath().length() + 1;
            for (File child : children) {

                // Each child is turned back into a home-relative path by stripping the home prefix
                // and separator, so the recursive call resolves it through
                // getOfbizHomeRelativeFile again.
                path = child.getAbsolutePath().substring(prefixCount);

                deletePath(path);

            }

            if (!f.delete()) {
                throw new AddOnManagerException("Unable to delete directory '%s'", f.getAbsolutePath());
            }
        }

    }

    /**
     * Only files whose absolute path starts with the home path and a separator may be deleted. The
     * +1 drops the separator before the relative path is passed on.
     */
    public void deleteFile(File file) {
        if (!file.getAbsolutePath().startsWith(ofbizLocation.getAbsolutePath() + File.separator)) {
            throw new AddOnManagerException("The file to delete is outside of ofbiz tree : '%s'", file.getAbsolutePath());
        }
        deletePath(file.getAbsolutePath().substring(ofbizLocation.getAbsolutePath().length() + 1));
    }

    public String getVersion() {
        return version;

    }

    /**
     * Reads ivysettings.xml from the data directory and takes the first settings element found
     * anywhere in the document. It returns null when that element has no defaultPackage attribute.
     * A missing file, a parse error, or a missing settings element, which makes item(0) null, all
     * surface as AddOnManagerException.
     */
    public String getDefautlPackage() {

        Document doc;
        File ivySettingFile = getDataFile("ivysettings.xml");
        try {
            doc = UtilXml.readXmlDocument(new FileInputStream(ivySettingFile), true, null);
            Element ivySetting = doc.getDocumentElement();
            NodeList settings = ivySetting.getElementsByTagName("settings");
            Element element = (Element) settings.item(0);
            if (!element.hasAttribute("defaultPackage")) {

                return null;
            }
            return element.getAttribute("defaultPackage");
        } catch (Exception ex) {
            throw new AddOnManagerException("An unexpected exception occured while reading default package from ivy settings file", ex);
        }

    }

}
