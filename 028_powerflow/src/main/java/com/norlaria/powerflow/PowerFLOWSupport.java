package com.norlaria.powerflow;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Support methods for PowerFLOW scripts/plugins.
 */
public class PowerFLOWSupport {
	
	public static final int COPY_ERROR_ON_COLLISION = 0;
	public static final int COPY_SKIP_ON_COLLISION = 1;
	public static final int COPY_OVERWRITE_ON_COLLISION = 2;
	public static final int COPY_OVERWRITE_WITH_WARNING_ON_COLLISION = 3;

	public static final int COPYFOLDER_ACTION_COPY = 0;
	public static final int COPYFOLDER_ACTION_MOVE = 1;
	public static final int COPYFOLDER_ACTION_SYMLINK = 2;

	/**
	 * These are routing keys, not severities; logMessage treats any other value as debug.
	 */
	public static final int LOG_DEBUG = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	
	private File tool_directory_path = new File("");

	private Object logDebugObject = null;
	private Method logDebugMethod = null;
	private Object logErrorObject = null;
	private Method logErrorMethod = null;
	private Object logWarningObject = null;
	private Method logWarningMethod = null;
	private Object logInfoObject = null;
	private Method logInfoMethod = null;

	private List<Process> process_list = new ArrayList<Process>();
	
	/**
	 * Wraps long text for a dialog. Input under 90 characters, empty or null comes back unchanged;
	 * wrapped output ends with "\n". Each line breaks at an existing newline within the next 100
	 * characters, else at the whitespace nearest position 90 within 10 either way, else hard at
	 * 90. A 200-character run with no spaces gives lines of 90, 90 and 20.
	 */
	public String formatStringForPopUp(String input) {
		if (input == null) {
			return input;
		}
		if (input.equals("")) {
			return input;
		}
		final int target_length = 90;
		if (input.length() < target_length) {
			return input;
		}
		StringBuffer output = new StringBuffer();
		boolean stop = false;
		int line_start_index = 0;
		while (stop == false) {
			boolean found_indicator = false;
			// Once 90 or fewer characters remain they are emitted whole. This guarantees the loop
			// ends and keeps the charAt at the 90th position in range below.
			if (line_start_index + target_length >= input.length()) {
				output.append(input.substring(line_start_index) + "\n");
				stop = true;
				continue;
			}
			for (int i = 0; i < target_length + 10 && line_start_index + i < input.length(); i++) {
				if (input.charAt(line_start_index + i) == 10) {
					output.append(input.substring(line_start_index, line_start_index + i) + "\n");
					line_start_index = line_start_index + i + 1;
					found_indicator = true;
					break;
				}
			}
			if (found_indicator == false) {
				int i_up = line_start_index + target_length;
				int i_down = line_start_index + target_length;
				// The search alternates down then up one step at a time, so at equal distance the
				// earlier break wins. The break character itself is dropped.
				for (int i = 0; i < 10; i++) {
					if (i_down > line_start_index) {
						char c = input.charAt(i_down);
						if (c == ' ' || c == '\t' || c == '\n') {
							output.append(input.substring(line_start_index, i_down) + "\n");
							line_start_index = i_down + 1;
							found_indicator = true;
							break;
						}
						i_down--;
					}
					if (i_up < input.length()) {
						char c = input.charAt(i_up);
						if (c == ' ' || c == '\t' || c == '\n') {
							output.append(input.substring(line_start_index, i_up) + "\n");
							line_start_index = i_up + 1;
							found_indicator = true;
							break;
						}
						i_up++;
					}
				}
				if (found_indicator == false) {
					if (line_start_index + target_length < input.length()) {
						output.append(input.substring(line_start_index, line_start_index + target_length) + "\n");
						line_start_index = line_start_index + target_length;
					}
				}
			}
		}
		return output.toString();
	}

	public void showMessageDialog(Component parentComponent, Object message, String title, int messageType, ImageIcon icon) {
		// The dialog is owned by a fresh frame so it carries the icon. A missing or unreadable
		// icon is ignored.
		JFrame frame = new JFrame();
		// Following is needed to set the PowerFLOW icon for powerflow plugin jobs:
		InputStream stream = PowerFLOWSupport.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif");
		try {
			frame.setIconImage(ImageIO.read(stream));
		} catch (Exception e) {}
		// Following keeps the message dialog from getting too big for the screen:
		if (message instanceof String) {
			message = formatStringForPopUp(message.toString());
		}
		JOptionPane.showMessageDialog(frame, message, title, messageType, icon);
	}


	/**
	 * Lists resources on the class path, from jars and folders alike.
	 * 
	 * 	Collection<String> resourceList = getResources( Pattern.compile(".*"+
	 *                                                              Pattern.quote(
	 *                                                              "/templates/" )));
	 * 
	 * @param pattern java regular expression for what files you're looking for.
	 * @return collection of matching resource names
	 */
	public static Collection<String> getResources(final Pattern pattern){
		ArrayList<String> retval      = new ArrayList<String>();
		String            classPath   = System.getProperty("java.class.path", ".");
		String[]          classPathElements = classPath.split(System.getProperty("path.separator"));

		for(String element : classPathElements){
			retval.addAll(getResources(element, pattern));
		}
		return retval;
	}

	private static Collection<String> getResources(final String element,
	                                                final Pattern pattern)
	{
		ArrayList<String> retval = new ArrayList<String>();
		File file = new File(element);

		if (file.isDirectory()) {
			retval.addAll(getResourcesFromDirectory(file, pattern));
		} else {
			retval.addAll(getResourcesFromJarFile(file, pattern));
		}

		return retval;
	}

	private static Collection<String> getResourcesFromJarFile(final File file, 
	                                                           final Pattern pattern)
	{
		final ArrayList<String> retval = new ArrayList<String>();
		ZipFile zf;

		try {
			// A class path element that is neither a directory nor a readable zip holds no
			// resources, as for the class loader, and is skipped.
			zf = new ZipFile(file);
		} catch( ZipException e ) {
			return retval;
		} catch( IOException e ) {
			return retval;
		}

		final Enumeration e = zf.entries();

		while (e.hasMoreElements()) {
			final ZipEntry ze = (ZipEntry) e.nextElement();
			final String fileName = ze.getName();
			final boolean accept = pattern.matcher(fileName).matches();

			if (accept) {
				retval.add(fileName);
			}
		}

		try {
			zf.close();
		} catch (IOException e1) {
			throw new Error(e1);
		}

		return retval;
	}

	private static Collection<String> getResourcesFromDirectory(final File directory, 
	                                                             final Pattern pattern)
	{
		ArrayList<String> retval = new ArrayList<String>();
		File[]            fileList = directory.listFiles();

		for (File file : fileList) {
			if (file.isDirectory()) {
				retval.addAll(getResourcesFromDirectory(file, pattern));
			} else {
				try {
					// Directory results are canonical absolute paths, while jar results are entry
					// names relative to the jar root. The pattern must match both forms.
					final String fileName = file.getCanonicalPath();
					final boolean accept = pattern.matcher(fileName).matches();
					if (accept) {
						retval.add(fileName);
					}
				} catch (IOException e) {
					throw new Error( e );
				}
			}
		}

		return retval;
	}
	
	public void setLogDebug(Object obj, Method method) {
		logDebugObject = obj;
		logDebugMethod = method;
	}
	
	public void setLogError(Object obj, Method method) {
		logErrorObject = obj;
		logErrorMethod = method;
	}
	
	public void setLogWarning(Object obj, Method method) {
		logWarningObject = obj;
		logWarningMethod = method;
	}
	
	public void setLogInfo(Object obj, Method method) {
		logInfoObject = obj;
		logInfoMethod = method;
	}
	
	/**
	 * Each level goes to its own registered handler, invoked with the message as its single
	 * argument. With no handler the message is dropped, and handler exceptions are swallowed, so
	 * logging never throws.
	 */
	public void logMessage(int level, String msg) {
		try {
			Object[] arglist = new Object[1];
			arglist[0] = msg;
			if (level == LOG_ERROR) {
				if (logErrorObject != null && logErrorMethod != null) {
					logErrorMethod.invoke(logErrorObject, arglist);
				}
				return;
			}
			if (level == LOG_WARNING) {
				if (logWarningObject != null && logWarningMethod != null) {
					logWarningMethod.invoke(logWarningObject, arglist);
				}
				return;
			}
			if (level == LOG_INFO) {
				if (logInfoObject != null && logInfoMethod != null) {
					logInfoMethod.invoke(logInfoObject, arglist);
				}
				return;
			}
			// Any other level is logged as debug:
			if (logDebugObject != null && logDebugMethod != null) {
				logDebugMethod.invoke(logDebugObject, arglist);
			}
		} catch (Exception e) {}
	}

	public void logDebug(String msg) {
		logMessage(LOG_DEBUG, msg);
	}
	
	public void logError(String msg) {
		logMessage(LOG_ERROR, msg);
	}
	
	public void logWarning(String msg) {
		logMessage(LOG_WARNING, msg);
	}
	
	public void logInfo(String msg) {
		logMessage(LOG_INFO, msg);
	}
	
	/**
	 * Appends to ClassLoader's private usr_paths through reflection. Adding an existing path again
	 * is a no-op. This throws where ClassLoader has no such field.
	 */
	public static void addLibraryPath(String s) throws Exception {
		final Field field = ClassLoader.class.getDeclaredField("usr_paths");
		field.setAccessible(true);
		//get array of paths
		final String[] paths = (String[]) field.get(null);
		//check if the path to add is already present
		for(String path : paths) {
			if(path.equals(s)) {
				return;
			}
		}
		//add the new path
		final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
		newPaths[newPaths.length-1] = s;
		field.set(null, newPaths);
		return;
	}

	/**
	 * Setting the property alone has no effect once ClassLoader has cached the parsed path in
	 * sys_paths. Clearing the cache makes the next native library load re-read java.library.path.
	 * This throws where ClassLoader has no such field.
	 */
	public static void setLibraryPath(String s) throws Exception {
		//set sys_paths to null
		System.setProperty("java.library.path",s);
		final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		sysPathsField.setAccessible(true);
		sysPathsField.set(null, null);
		return;
	}
	
	/**
	 * Copy a folder (or a single file) with optional exclusions and collision actions.
	 * @param src - source folder name or file path
	 * @param dest - destination folder name or file path
	 * @param except - exclude folders or files whose names end with the strings in this array
	 * @param includeOnly - include only files whose names end with the strings in this array
	 * @param onCollision - one of
	 * 	- COPY_ERROR_ON_COLLISION
	 * 	- COPY_SKIP_ON_COLLISION
	 * 	- COPY_OVERWRITE_ON_COLLISION
	 * 	- COPY_OVERWRITE_WITH_WARNING_ON_COLLISION
	 * @param fileAction - one of COPYFOLDER_ACTION_COPY, COPYFOLDER_ACTION_MOVE, COPYFOLDER_ACTION_SYMLINK
	 */
	public void copyFolder(File src
						  ,File dest
					      ,ArrayList<String> except
					      ,ArrayList<String> includeOnly
						  ,int onCollision
						  ,int fileAction) throws IOException, Exception {
		boolean acceptThis = true;
		if (src.isDirectory()) {
			// Don't descend into excluded folders:
			if (except != null) {
				for (int i = 0; i < except.size(); i++) {
					String end = except.get(i);
					// Exclusion is a plain suffix test on the whole path, so "tmp" also excludes
					// "a/mytmp". It applies to folders and files; includeOnly applies to files
					// only.
					if (src.getPath().endsWith(end)) {
						return;
					}
				}
			}
			logMessage(LOG_DEBUG, "Copy folder from " + src + " to " + dest);
			if (!dest.exists()) {
				// mkdir makes one level only; the recursion creates destinations top-down, so only
				// the top destination's parent must already exist.
				dest.mkdir();
			}
			String files[] = src.list();
			// Entries are processed in sorted order so copies, logging and collision errors are
			// reproducible.
			Arrays.sort(files);
			for(String file: files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// Skips the entry that is the destination itself. Copying a folder into its own
				// subfolder would otherwise recurse forever.
				if (dest.getPath().equals(srcFile.getPath())) {
					logMessage(LOG_DEBUG, "Preventing infinite recursive copy folder from " + srcFile + " to " + dest);
				} else {
					copyFolder(srcFile, destFile, except, includeOnly, onCollision, fileAction);
				}
			}
		} else {
			// Test for excluded files:
			if (except != null) {
				for (int i = 0; i < except.size(); i++) {
					String end = except.get(i);
					if (src.getPath().endsWith(end)) {
						return;
					}
				}
			}
			// Test for non-included files:
			if (includeOnly == null || includeOnly.size() <= 0) {
				acceptThis = true;
			} else {
				acceptThis = false;
				for (int i = 0; i < includeOnly.size(); i++) {
					String end = includeOnly.get(i);
					if (src.getPath().endsWith(end)) {
						acceptThis = true;
					}
				}
			}
			// The existence check comes after the exclusion test, so an excluded missing file is
			// skipped silently.
			if (!src.exists()) {
				throw new IOException("Cannot find source: " + src);
			}
			if (acceptThis) {
				if (dest.exists()) {
					if (onCollision == COPY_ERROR_ON_COLLISION) {
						throw new IOException("Cannot copy to duplicate file: " + src + ", " + dest);
					}
					if (onCollision == COPY_SKIP_ON_COLLISION) {
						return;
					}
					if (onCollision == COPY_OVERWRITE_WITH_WARNING_ON_COLLISION || onCollision == COPY_OVERWRITE_ON_COLLISION) {
						if (onCollision == COPY_OVERWRITE_WITH_WARNING_ON_COLLISION) {
							logMessage(LOG_WARNING, "Overwriting existing file from " + src + " to " + dest);
						}
						// ln -s and MKLINK refuse an existing destination, so a link target is
						// removed first. Copy and move rely on the copy command overwriting.
						if (fileAction == COPYFOLDER_ACTION_SYMLINK) {
							dest.delete();
						}
					}
				}
				if (fileAction == COPYFOLDER_ACTION_COPY || fileAction == COPYFOLDER_ACTION_MOVE) {
					logMessage(LOG_DEBUG, "Copy file " + src.getName());
					copyFile(src, dest, false);
					if (fileAction == COPYFOLDER_ACTION_MOVE) {
						// The source is deleted only after copyFile returned without throwing.
						src.delete();
					}
				} else if (fileAction == COPYFOLDER_ACTION_SYMLINK) {
					logMessage(LOG_DEBUG, "Symlink file " + src.getName());
					symlinkFile(src, dest, false);
				}
			}
		}
	}

	public void copyFile(File src, File dest) throws IOException, Exception {
		copyFile(src, dest, true);
	}

	public void symlinkFile(File src, File dest, boolean showLog) throws IOException, Exception {
		if (showLog) {
			logMessage(LOG_DEBUG, "Symlink file from " + src + " to " + dest);
		}
		List<String> cmdList = new ArrayList<String> ();
		if (System.getProperty("os.name").startsWith("Windows")) {
			cmdList.add("MKLINK");
			cmdList.add(dest.getPath());
			cmdList.add(src.getPath());
		} else {
			cmdList.add("ln");
			cmdList.add("-s");
			cmdList.add(src.getPath());
			cmdList.add(dest.getPath());
		}
		String[] outputList = new String[3];
		// outputList receives stdout, stderr and the exit code, in that order. ln -s takes the
		// link target first and the new link name second; MKLINK takes the link name first.
		call_command_quietly(outputList, cmdList, "Symlink", ".", null);
		if (outputList[2].equals("0") == false) {
			throw new IOException("copyFile error: " + cmdList.toString() + ": stdout: " + outputList[0] + "; stderr: " + outputList[1]);
		}
	}

	public void copyFile(File src, File dest, boolean showLog) throws IOException, Exception {
		if (showLog) {
			logMessage(LOG_DEBUG, "Copy file from " + src + " to " + dest);
		}
		List<String> cmdList = new ArrayList<String> ();
		if (System.getProperty("os.name").startsWith("Windows")) {
			cmdList.add("COPY");
		} else {
			cmdList.add("cp");
			cmdList.add("-p");
		}
		cmdList.add(src.getPath());
		cmdList.add(dest.getPath());
		String[] outputList = new String[3];
		// The working directory is ".", so relative src and dest resolve against the JVM's current
		// directory. cp -p keeps mode and timestamps.
		call_command_quietly(outputList, cmdList, "Copy", ".", null);
		if (outputList[2].equals("0") == false) {
			throw new IOException("copyFile error: " + cmdList.toString() + ": stdout: " + outputList[0] + "; stderr: " + outputList[1]);
		}
	}

	
	public File getToolDirectory() {
		return tool_directory_path;
	}
	

  /**
   * This recursively removes a directory and its contents.
   *
   * @param path dir to be removed
   * @return true if successful, false otherwise
   */
	public boolean removeDirectory(File path) {
		// A missing path counts as success, while a plain file fails. The first failed delete
		// stops the walk and leaves the rest in place. isDirectory follows symbolic links, so a
		// link to a directory is descended into.
		if(path == null) {
			return false;
		}
		if (!path.exists()){
			return true; //Possibly deleted elsewhere
		}
		if(!path.isDirectory()){
			return false;
		}
		String[] list = path.list();
		// File.list() may return null.
		if(list != null) {
			for(int i = 0; i < list.length; i++) {
				File f = new File(path, list[i]);
				if(f.isDirectory()) {
					if(!removeDirectory(f)) {
						return false;
					}
				} else if (!f.delete()){
					return false;
				}
			}
		}
		return path.delete();
	}
	
	/**
	 * Create temporary directory
	 * @return the temporary directory
	 */
	public File createTemporaryDirectory(){
		final File temp;
		temp = new File(System.getProperty("java.io.tmpdir"));
		String baseName = System.currentTimeMillis() + "-";

		// Names are "<millis>-n" for n from 0 to 9999. mkdir succeeds for only one caller per
		// name, so a returned directory is never shared.
		for (int counter = 0; counter < 10000; counter++) {
			File tempDir = new File(temp, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within"
									+ " 10000 attempts (tried "
									+ baseName + "0 to " + baseName + (10000-1) + ')');
	}
	
	
	/**
	* extract files from the archive and put them into a temporary folder
	*/
	public void initToolDirectory() throws IOException {
		initToolDirectory("/powerflow/resource/tool_directory.zip");
	}
	
	public void initToolDirectory(String path) throws IOException {
		// Walk the class path resources:
		Iterator it = getResources(Pattern.compile(".*")).iterator();
		while (it.hasNext()) {
			it.next();
		}
		try {
			tool_directory_path = createTemporaryDirectory();
			InputStream ins = null;
			// Each later lookup replaces ins, so the stream actually read comes from
			// this.getClass(). A path starting with '/' resolves from the class path root whatever
			// the class.
			ins = PowerFLOWSupport.class.getResourceAsStream(path);
			if (this.getClass() != null) {
				URL url = this.getClass().getResource(path);
				if (url != null) {
					ins = url.openStream();
				}
			}
			if (PowerFLOWSupport.class.getClass() != null) {
				ins = PowerFLOWSupport.class.getClass().getResourceAsStream(path);
			}
			if (this.getClass() != null) {
				ins = this.getClass().getResourceAsStream(path);
			}
			ZipInputStream zin = new ZipInputStream(ins);
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				// Entry names are appended directly under the temporary directory. Directories are
				// made with mkdir, one level at a time, so the archive must list each directory
				// entry before the files inside it.
				String outpath = tool_directory_path + File.separator + entry.getName();
				if (entry.isDirectory()) {
					// If the entry is a directory, create the directory.
					File theDir = new File(outpath);
					theDir.mkdir();
					continue;
				}
				extractFile(zin, outpath);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException("Error initializing tool directory: " + e.getMessage());
		}
	}
	
	private void extractFile(ZipInputStream in, String outdir) throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outdir));
		byte[] buffer = new byte[4096];
		int readBytes = 0;

		while ((readBytes = in.read(buffer)) != -1)
			out.write(buffer, 0, readBytes);

		out.close();
	}
	
	/**
	 * This method removes the entire directory in which we extracted all the
	 * files in the archive.
	 */
	public void destroyToolDirectory() {
		removeDirectory(tool_directory_path);
	}
	
	public Collection<File> listFileTree(File dir, boolean recurse) {
		Set<File> fileTree = new HashSet<File>();
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (!entry.isDirectory()) {
					fileTree.add(entry);
				} else if (recurse) {
					fileTree.addAll(listFileTree(entry, recurse));
				}
			}
		}
		return fileTree;
	}
	
	public Collection<File> listDirTree(File dir, boolean recurse) {
		Set<File> fileTree = new HashSet<File>();
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory()) {
					fileTree.add(entry);
					if (recurse) {
						fileTree.addAll(listDirTree(entry, recurse));
					}
				}
			}
		}
		return fileTree;
	}

	public boolean is_file_in_filepath_list(String filepath, List<String> file_list) {
		boolean found = false;
		for (int i = 0; i < file_list.size(); i++) {
			String file_string = file_list.get(i);
			// Matches either the exact relative path or a suffix on a separator boundary.
			// "a/b.case" matches the entry "b.case", but "ab.case" does not.
			if (file_string.equals(filepath) || filepath.endsWith(File.separator + file_string)) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Compares whole path components: "/m/model2" does not lie in "/m/model".
	public boolean is_directory_in(String directory, String parent_directory) {
		return Paths.get(directory).toAbsolutePath().normalize().startsWith(Paths.get(parent_directory).toAbsolutePath().normalize());
	}
	
	/**
	 * Returns the single match as a path relative to root_directory, or "" when root is not a
	 * directory. It throws when no file or more than one file matches. The extension test ignores
	 * case, so ".case" matches "X.CASE".
	 */
	public String find_file_with_extension(String root_directory
										  ,String extension
										  ,List<String> exclude_list
										  ,boolean recurse) throws Exception {
		String found = new String();
		boolean found_one = false;
		File root = new File(root_directory);
		if (root.isDirectory() == false) {
			return found;
		}
		Collection<File> fileList = listFileTree(root, recurse);
		if (fileList == null) {
			return found;
		}
		Iterator<File> i = fileList.iterator();
		while (i.hasNext()) {
			File entry = i.next();
			String root_directory_length = new String(root.getPath() + File.separator);
			// For root "/run" or "/run/" and entry "/run/sub/x.case", this strips the prefix to leave
			// "sub/x.case".
			String short_file_path = entry.getPath().substring(root_directory_length.length());
			if (short_file_path.toLowerCase().endsWith(extension.toLowerCase())) {
				if (exclude_list == null || is_file_in_filepath_list(short_file_path, exclude_list) == false) {
					// This copy is not among the ones the user wants to exclude
					if (found_one == true) {
						throw new Exception("Expecting one file with suffix " + extension + ", but found more than one.");
					} else {
						found = short_file_path;
						found_one = true;
					}
				}
			}
		}
		if (found_one == false) {
			throw new Exception("Expecting one file with suffix " + extension + ", but found none.");
		}
		return found;
	}

	/**
	 * Take the given string and chop it up into individual strings 
	 * similar to how shells handle quotes.
	 * @param toProcess
	 *            the string to process
	 * @return the list of arguments
	 */
	public List<String> parseArgs(final CharSequence toProcess) {
		// Shell-like splitting. A backslash escapes the next character except inside single
		// quotes, quote characters are removed, and whitespace splits only outside quotes. For
		// example, a "b c" 'd\e' f\ g gives [a, b c, d\e, f g]. A lone "" adds no argument, a
		// trailing backslash is dropped, and an unclosed quote keeps the text read so far.
		List<String> result = new ArrayList<String>();
		boolean escaped = false;
		char masterQuoteCharacter = ' ';
		boolean inQuotes = false;
		StringBuilder field = new StringBuilder();
		for (int pos = 0; pos < toProcess.length(); pos++) {
			final char curChar = toProcess.charAt(pos);
			if (escaped) {
				field.append(curChar);
				escaped = false;
				continue;
			}
			if (curChar == '\\' && (! inQuotes || masterQuoteCharacter != '\'')) {
				escaped = true;
				continue;
			}
			if (inQuotes && curChar == masterQuoteCharacter) {
				inQuotes = false;
				continue;
			}
			// To be here, we aren't handling an escaped char
			// and we aren't closing a quote.
			// So what remains is text for us
			// to traverse or start a new quote state:
			if (!inQuotes && (curChar == '\'' || curChar == '"')) {
				inQuotes = true;
				masterQuoteCharacter = curChar;
				continue;
			}
			if (!inQuotes && Character.isWhitespace(curChar)) {
				if (field.length() > 0) {
					result.add(field.toString());
					field = new StringBuilder();
				}
				continue;
			}
			field.append(curChar);
		}
		if (field.length() > 0) {
			result.add(field.toString());
		}
		return result;
	}
	
	private boolean isDelimeter(char ch) {
		// We will assume a space (' ') or tab('\t') or comma(',') is the delimeter:
		if (ch == ' ' || ch == '\t' || ch == ',') {
			return true;
		}
		return false;
	}
	
	private String readFieldValue(String command_line, StringCharacterIterator iterator) throws Exception {
		StringBuffer token = new StringBuffer("");
		boolean isInQuotes = false;
		// A quoted field starts only with a double quote at the field's first character. A quote
		// later in an unquoted field is kept as literal text.
		if (iterator.current() == '"')  {
			isInQuotes = true;     // We are in a quoted token, i.e. a token that contains spaces
			iterator.next();
		}
		while (iterator.current() != CharacterIterator.DONE) {
			// Inside quotes, a doubled quote yields one literal quote, so "a""b" reads as a"b. A
			// closing quote must be followed by a delimiter or the end of the line, otherwise this
			// throws.
			if (isInQuotes && iterator.current() == '"') {  // ending double quote
				iterator.next();
				if (iterator.current() == CharacterIterator.DONE) {  // quoted token was at end of line
					return new String(token);
				}
				if (iterator.current() != '"') {  // end quote
					if (isDelimeter(iterator.current()) == false) {        // When we are not followed by a delimiter, then error
						throw new Exception("Field delimeter missing after quoted field value on line");
					} else {
						// We have finished a field, and should not continue on endlessly:
						return new String(token);
					}
				}
			}
			if (!isInQuotes && isDelimeter(iterator.current())) {  // end of simple token
				break;
			}
			token.append(iterator.current());
			iterator.next();  // advance to next character in the command line
			if (isInQuotes == false && isDelimeter(iterator.current())) {  // end of simple token
				break;
			}
		}
		if (isInQuotes) {
			throw new Exception ("Missing matching quote for value on line");
		}
		return new String(token);
	}
	
	/**
	* parse a legal values string into tokens
	* 
	* @return an ArrayList of tokens,
	* @throws Exception if a quote is missing.
	*/
	public ArrayList<String> parseLegalValues(String legal_values) throws Exception {
		// Remove the square braces first:
		if (legal_values.length()<2) {
			return new ArrayList<String>();
		} else {
			// The first and last characters are dropped whatever they are, so "[a, b]" gives [a,
			// b]. "[]" and anything shorter give an empty list.
			return parseLine(legal_values.substring(1,legal_values.length()-1));
		}
	}

	/**
	* parse a command line into tokens
	* 
	* @param allowComment - whether a comment character at the beginning should be allowed
	*                       or cause an empty array of tokens to be returned
	* @return an ArrayList of tokens,
	* @throws Exception if a quote is missing.
	*/
	public ArrayList<String> parseLine(String command_line, boolean allowComment) throws Exception {
		ArrayList<String> tokens = new ArrayList<String>();
		StringCharacterIterator iterator = new StringCharacterIterator(command_line);
		// Only a '#' in the very first character counts. With allowComment true it is read as
		// ordinary field text.
		if (allowComment == false && iterator.current() == '#') {
			// This means abandon the line, because it is commented out,
			// return an empty list:
			return tokens; 
		}
		// parseLine skips runs of delimiters after each field, so "a,,b" gives [a, b]. A line that
		// starts with a delimiter yields a leading empty token, so " a" gives ["", "a"]. An empty
		// field only arises from "".
		while (iterator.current() != CharacterIterator.DONE) {
			String new_token = readFieldValue(command_line, iterator);
			tokens.add(new_token);
			while (isDelimeter(iterator.current()) == true) {     // clear any remaining delimeters
				iterator.next();
			}
		}
		return tokens;
	}
	
	/**
	* parse a command line into tokens
	* 
	* @return an ArrayList of tokens,
	* @throws Exception if a quote is missing.
	*/
	public ArrayList<String> parseLine(String command_line) throws Exception {
		return parseLine(command_line, false);
	}

	public Vector<String> get_case_file_list(boolean inserting_fine_case, String run_directory) throws Exception {
		Vector<String> v = new Vector<String>();
		File root = new File(run_directory);
		if (root.isDirectory() == false) {
			throw new Exception("get_case_file_list: no directory named \"" + run_directory + "\"");
		}
		Collection<File> fileList = listFileTree(root, true);
		if (fileList == null) {
			throw new Exception("get_case_file_list: no files in \"" + run_directory + "\"");
		}
		Iterator<File> i = fileList.iterator();
		while (i.hasNext()) {
			File entry = i.next();
			String root_directory_length = new String(root.getPath() + File.separator);
			String short_file_path = entry.getPath().substring(root_directory_length.length());
			if (short_file_path.toLowerCase().endsWith(".case")) {
				v.add(short_file_path);
			}
		}
		int number_of_files = v.size();
		// Insert some text at the beginning of the list if there are 0 files or if there's more than one file:
		if (number_of_files == 0 || number_of_files >= 2) {
			if (inserting_fine_case == true) {
				v.insertElementAt("Same as Fine", 0);
			} else {
				v.insertElementAt("<Select Case File>", 0);
			}
		}
		if (number_of_files == 1 && inserting_fine_case == true) {
			// Replace the name of the one fine case file with "Same as Fine":
			v.set(0, "Same as Fine");
		}
		return v;
	}

	public String getWindowsCommandPath(String command, List<String> extra_path) {
		// copy is a cmd built-in and is returned unchanged. call_command wraps it in "cmd /c".
		if (command.toLowerCase().equals("copy")) {
			return command;
		}
		Map<String, String> env = System.getenv();
		String extensions_string = env.get("PATHEXT");
		// PATHEXT holds the extensions Windows treats as executable, separated like PATH. A name
		// already ending in one is tried as is; otherwise each extension is appended in turn.
		String[] extensions_array = extensions_string.split(File.pathSeparator);		
		ArrayList<String> extensions_list = new ArrayList<String>(Arrays.asList(extensions_array));

		File test = new File(command);
		if (test.isAbsolute()) {
			for (int i = 0; i < extensions_list.size(); i++) {
				// Extensions are matched case insensitively.
				if (command.toLowerCase().endsWith(extensions_list.get(i).toLowerCase()) && test.exists() && test.isDirectory() == false) {
					logDebug("Found Windows command: " + command);
					return command;
				}
			}
			for (int i = 0; i < extensions_list.size(); i++) {
				File dummy = new File(command + extensions_list.get(i));
				if (dummy.exists() && dummy.isDirectory() == false) {
					logDebug("Found Windows command: " + dummy.getPath());
					return dummy.getPath();
				}
			}
		}

		final String key = "PATH";
		String path = "";
		if (env.keySet().contains(key)) {
			path = env.get(key);
		} else if (env.keySet().contains("Path")) {
			path = env.get("Path");
		}
		String file = new String("");
		List<String> dirlist = null;
		String[] path_array = path.split(File.pathSeparator);	
		dirlist = new ArrayList<String>(Arrays.asList(path_array));
		if (extra_path != null) {
			for (int i = 0; i < extra_path.size(); i++) {
				// Inserting at index i keeps extra_path's own order ahead of PATH. extra [x, y]
				// with PATH [p] searches x, y, p.
				dirlist.add(i, extra_path.get(i));   // put this directory at the top, so it is first in the searched path
			}
		}

		for (int i = 0; i < dirlist.size(); i++) {
			String location = dirlist.get(i);
			String filepath = location + File.separator + command;
			test = new File(filepath);
			for (int j = 0; j < extensions_list.size(); j++) {
				// Extensions are matched case insensitively.
				if (filepath.toLowerCase().endsWith(extensions_list.get(j).toLowerCase()) && test.exists() && test.isDirectory() == false) {
					logDebug("Found Windows command: " + filepath);
					return filepath;
				}
			}
			for (int j = 0; j < extensions_list.size(); j++) {
				File dummy = new File(filepath + extensions_list.get(j));
				if (dummy.exists() && dummy.isDirectory() == false) {
					logDebug("Found Windows command: " + dummy.getPath());
					return dummy.getPath();
				}
			}
		}
		logDebug("Didn't find Windows command: " + command);
		// An empty result means not found. massage_command then keeps the name as given.
		return "";
	}

	/**
	 * Rewrites element 0 of the given list in place and returns the same list. The first existing
	 * non-directory in extra_path and then PATH wins. If none matches, the name is left for
	 * ProcessBuilder to resolve.
	 */
	public List<String> massage_command(List<String> cmdList, List<String> extra_path) {
		String command = cmdList.get(0);

		File test = new File(command);
		if (System.getProperty("os.name").startsWith("Windows")) {
			String fileName = getWindowsCommandPath(command, extra_path);
			test = new File(fileName);
			if (test.isAbsolute()) {
				cmdList.set(0, fileName);   // set as full path only if it comes back as a full pathname
			}
			return cmdList;
		}
		if (test.isAbsolute()) {
			cmdList.set(0, command);
			return cmdList;
		}

		// If there is an extra path passed in, look in this path first.
		if (extra_path != null) {
			for (int i = 0; i < extra_path.size(); i++) {
				String location = extra_path.get(i);
				String filepath = new String(location + File.separator + command);
				File dummy = new File(filepath);
				if (dummy.exists() == true && dummy.isDirectory() == false) {
					// We found the file here, so lengthen the pathname and then return the command list:
					cmdList.set(0, filepath);
					return cmdList;
				}
			}
		}
		Map<String, String> env = System.getenv();
		String key = "PATH";
		if (System.getProperty("os.name").startsWith("Windows")) {
			key = "Path";
		}

		String path = "";
		try {
			path = env.get(key);
		} catch (Exception e) {
			logMessage(LOG_DEBUG, "Didn't find path environment variable.");
		}
		String[] dirlist = null;
		dirlist = path.split(File.pathSeparator);	
		for (int i = 0; i < dirlist.length; i++) {
			String location = dirlist[i];
			String filepath = new String(location + File.separator + command);
			File dummy = new File(filepath);
			if (dummy.exists() == true && dummy.isDirectory() == false) {
				// We found the file here, so lengthen the pathname and then return the command list:
				cmdList.set(0, filepath);
				return cmdList;
			}
		}
		return cmdList;
	}

	/**
	 * Returns true while the process runs and false when it is null or exited with 0. A non-zero
	 * exit throws with the collected stderr. The streams are read only after exit.
	 */
	public boolean check_process(Process process, String msg) throws Exception {
		boolean is_running = true;
		if (process == null) {
			return false;
		}
		try {
			// Poll the process; exitValue() throws if it is still running:
			int i = process.exitValue(); 
			// Now that it has become evident that the process has finished, get stdout and stderr
			// and return an exception with the stderr:

			StringBuffer stdout = new StringBuffer();
			BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuffer stdoutline = new StringBuffer();
			String stdoutstr = null;
			// Read stdout stream until EOF, so the whole stream is not left unread
			// by the time we want to spawn the next process:
			while ((stdoutstr = stdoutReader.readLine()) != null) {
				stdoutline.append(stdoutstr + ";\n");
				stdout.append(stdoutstr + "\n");
			}
			BufferedReader stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			StringBuffer stderrline = new StringBuffer();
			String stderrstr = null;
			// Read stderr stream until EOF, so the whole stream is not left unread
			// by the time we want to spawn the next process:
			while ((stderrstr = stderrReader.readLine()) != null) {
				stderrline.append(stderrstr + ";\n");
			}
			if (i != 0) {
				String errmsg = new String(msg + " execution returned with error code " + i + ":" + stderrline.toString());
				logError(errmsg);
				throw new Exception(errmsg);
			} else {
				// We are here if the process is done, without error:
				logDebug("Double checking " + msg + " progress...");
				logDebug("stdout: " + stdoutline.toString());
				logDebug("stderr: " + stderrline.toString());
				is_running = false;
			}
		} catch (java.lang.IllegalThreadStateException e) {
			// The process is still running, so just return is_running, i.e. true:
		} catch (Exception e) {
			throw e;
		}
		return is_running;
	}

	public Process call_non_blocking_command(List<String> cmdList, String msg, String target_dir, boolean check_process_running, List<String> extra_path) throws Exception {
		return call_command(null, cmdList, msg, target_dir, check_process_running, extra_path, true, false);
	}

	public String call_command(String[] info, List<String> cmdList, String msg, String target_dir, List<String> extra_path) throws Exception {
		if (info == null) {
			String[] tmpinfo = new String[3];
			call_command(tmpinfo, cmdList, msg, target_dir, true, extra_path, false, false);
			return tmpinfo[0];
		} else {
			call_command(info, cmdList, msg, target_dir, true, extra_path, false, false);
			return info[0];
		}
	}

	public String call_command_quietly(String[] info, List<String> cmdList, String msg, String target_dir, List<String> extra_path) throws Exception {
		if (info == null) {
			String[] tmpinfo = new String[3];
			call_command(tmpinfo, cmdList, msg, target_dir, false, extra_path, false, false);
			return tmpinfo[0];
		} else {
			call_command(info, cmdList, msg, target_dir, false, extra_path, false, false);
			return info[0];
		}
	}

	public String call_command_quietly_enable_release_message(String[] info, List<String> cmdList, String msg, String target_dir, List<String> extra_path) throws Exception {
		if (info == null) {
			String[] tmpinfo = new String[3];
			call_command(tmpinfo, cmdList, msg, target_dir, false, extra_path, false, true);
			return tmpinfo[0];
		} else {
			call_command(info, cmdList, msg, target_dir, false, extra_path, false, true);
			return info[0];
		}
	}

	public Process call_command(String[] info, List<String> cmdList, String msg, String target_dir, boolean check_process_running, List<String> extra_path, boolean non_blocking, boolean enable_release_message) throws Exception {
		Process process = null;
		// Blocking calls must pass info to receive output, and non-blocking calls must not,
		// because nothing is written back once the process is left running.
		if (info == null && non_blocking == false) {
			throw new Exception("call_command(): info should be defined when non_blocking is false.");
		}
		if (info != null && non_blocking == true) {
			throw new Exception("call_command(): info defined but won't be updated when non_blocking is true.");
		}
		// Work on a copy, because massage_command rewrites element 0 in place and the caller's
		// list must stay unchanged.
		List<String> localCmdList = new ArrayList<String>(cmdList);
		String stdoutstr = "";
		String stderrstr = "";
		String exitvaluestr = new String("0");
		String errorMsg = new String("");
		ProcessBuilder procbuilder = null;
		localCmdList = massage_command(localCmdList, extra_path);
		if (localCmdList.size() > 0 && localCmdList.get(0).equals("")) {
			throw new Exception("Command not found, please update configuration/preferences: \"" + localCmdList.get(0) + "\"");
		}
		// This flag only governs the info line; the choice between polling and waiting is made
		// from non_blocking further down.
		if (check_process_running) {
			logMessage(LOG_INFO, "Executing " + msg + "...");
		}
		// COPY and MKLINK are cmd built-ins with no executable on disk, so they only run through "cmd /c".
		if (System.getProperty("os.name").startsWith("Windows") && (localCmdList.get(0).toLowerCase().equals("copy") || localCmdList.get(0).toLowerCase().equals("mklink"))) {
			localCmdList.add(0, "cmd");
			localCmdList.add(1, "/c");
		}
		StringBuffer logbuf = new StringBuffer();
		for (int k = 0; k < localCmdList.size(); k++) {
			logbuf.append(localCmdList.get(k) + " ");
		}
		logMessage(LOG_DEBUG, logbuf.toString());
		try {
			procbuilder = new ProcessBuilder(localCmdList.toArray(new String[localCmdList.size()]));
			// The procbuilder instance's working directory is also the default
			// working directory for each new process that is created:
			procbuilder.directory(new File(target_dir));
			// Pass environment variables from the current process to any subprocesses we 
			// create and make sure the shell knows where to look for other commands being
			// called:
			Map<String, String> env = procbuilder.environment();
			String key = "PATH";
			String value = "";
			if (env.keySet().contains("PATH")) {
				key = "PATH";
				value = env.get(key);
			} else if (env.keySet().contains("Path")) {
				key = "Path";
				value = env.get(key);
			} else {
				key = "PATH";
				value = "";
				logMessage(LOG_DEBUG, "Didn't find PATH/Path environment, so making a new one.");
			}
			StringBuffer pathBuffer = new StringBuffer();
			if (extra_path != null) {
				for (int i = 0; i < extra_path.size(); i++) {
					String extra = extra_path.get(i);
					pathBuffer.append(extra + File.pathSeparator);
				}
			}
			if (value.startsWith(target_dir + File.pathSeparator) == false) {
				pathBuffer.insert(0, target_dir + File.pathSeparator);
			}
			// The child's PATH becomes target_dir, then each extra_path entry, then the inherited
			// PATH. Every extra entry already ends in a separator, and one more is added here, so
			// the result holds an empty entry. For example, target "/run", extra ["/opt/bin"] and
			// PATH "/usr/bin" give "/run:/opt/bin::/usr/bin". With no extra_path it gives
			// "/run::/usr/bin". target_dir is not prepended again when the inherited PATH already
			// starts with it.
			value = pathBuffer.toString() + File.pathSeparator + value;
			env.put(key, value);
			// Now on to turning on/off the release message flag:
			if (enable_release_message == false) {
				// Both variable spellings are set to suppress the message in the child. When it is
				// enabled they are removed, so values inherited from this process cannot suppress
				// it.
				env.put("EXA_DISABLE_RELEASE_MSG", "1");
				env.put("EXA_DISABLE_RELEASE_MESSAGE", "1");
			} else {
				env.remove("EXA_DISABLE_RELEASE_MSG");
				env.remove("EXA_DISABLE_RELEASE_MESSAGE");
			}
			// Now convert the env map back to an array:
			ArrayList<String> environmentList = new ArrayList<String>();
			Iterator<String> iterator = env.keySet().iterator();
			String k = null;
			while (iterator.hasNext()) {
				k = iterator.next();
				environmentList.add(k + "=" + env.get(k));
			}
			process = procbuilder.start();
			// Every started process is tracked so stop_commands can destroy it. Blocking runs are
			// untracked again once their output has been read.
			process_list.add(process);

			if (non_blocking) {
				// Warning: some programs will not return an error code even when they fail:
				logMessage(LOG_DEBUG, "Not blocking.");
				// check_process_running is overwritten here from non_blocking, so the caller's
				// value only decides whether the "Executing" info line above is logged.
				check_process_running = true;
			} else {
				check_process_running = false;
			}
			if (check_process_running == true) {
				check_process(process, msg);
			} else {
				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				StringBuffer stdoutline = new StringBuffer();
				String stdoutread = null;
				final BufferedReader stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				final StringBuffer stderrline = new StringBuffer();
				final IOException[] stderrFailure = new IOException[1];
				// stderr is read on its own thread while stdout is read here, and the exit code is
				// taken only after both reach EOF, so a full pipe never stalls the process:
				Thread stderrThread = new Thread(new Runnable() {
					public void run() {
						String stderrread = null;
						try {
							// Read stderr stream until EOF, so the whole stream is not left unread
							// by the time we want to spawn the next process:
							while ((stderrread = stderrReader.readLine()) != null) {
								stderrline.append(stderrread + "\n");
							}
						} catch (IOException e) {
							stderrFailure[0] = e;
						}
					}
				});
				stderrThread.start();
				// Read stdout stream until EOF, so the whole stream is not left unread
				// by the time we want to spawn the next process:
				while ((stdoutread = stdoutReader.readLine()) != null) {
					stdoutline.append(stdoutread + "\n");
				}
				stdoutReader.close();
				stderrThread.join();
				if (stderrFailure[0] != null) {
					throw stderrFailure[0];
				}
				int exitValue = process.waitFor();
				// The blocking process has finished, so it no longer needs to be tracked:
				process_list.remove(process);
				process = null;
				exitvaluestr = Integer.toString(exitValue);
				stderrReader.close();
				if (exitValue != 0) {
					errorMsg = new String(msg + " execution returned with error code " + exitValue + ":" + stderrline.toString());
					logMessage(LOG_ERROR, errorMsg);
				}

				stdoutstr = stdoutline.toString();
				stderrstr = stderrline.toString();
				logMessage(LOG_DEBUG, "stdout: " + stdoutstr);
				logMessage(LOG_DEBUG, "stderr: " + stderrstr);
			}
		} catch (Exception e) {
			throw e;
		}
		// Throw the exception now that we have cleaned up the running process (so we don't leave running processes behind):
		if (errorMsg.equals("") == false) {
			throw new Exception(errorMsg);
		}
		// Reached only on exit code 0 or when non-blocking. On a failed blocking run the exception
		// above leaves info unfilled. info holds stdout, stderr and the exit code as a string, at
		// indices 0 to 2.
		if (info != null) {
			info[0] = stdoutstr;
			info[1] = stderrstr;
			info[2] = exitvaluestr;
		}
		// Blocking calls return null because process was cleared above; non-blocking calls return
		// the still-running Process.
		return process;
		
	}

	/**
	 * Walking backwards keeps the indices of unvisited entries valid while entries are removed.
	 * The newest process is stopped first.
	 */
	public void stop_commands() {
		for (int i = process_list.size() - 1; i >= 0; i--) {
			Process p = process_list.get(i);
			try {
				logMessage(LOG_DEBUG, "Stopping: " + p.toString());
				p.destroy();
			} catch (Exception e) {
				logMessage(LOG_DEBUG, "Failed to stop: " + p.toString());
			}
			try {
				process_list.remove(p);
			} catch (Exception e) {
				logMessage(LOG_DEBUG, "Failed to clean up process: " + p.toString());
			}
		}
	}

	public String[] get_case_files(String run_directory, String coarse_case, String fine_case, boolean inserting_fine_case) throws Exception {
		// Find the run's case files, using the coarse_case and fine_case passed in:
		if (inserting_fine_case == true) {
			// If the coarse case value is "Same as Fine" or "Same as Fine Case File" (or empty),
			// the same case file is used in the coarse run and the fine run:
			List<String> location = new ArrayList<String>();
			// Coarse aliases of fine, including empty, take fine_case's value. "none" and "<select
			// case file>" become "".
			if (coarse_case.toLowerCase().equals("same as fine case file") || coarse_case.toLowerCase().equals("same as fine") || coarse_case.equals("")) {
				coarse_case = fine_case;
			} else if (coarse_case.toLowerCase().equals("none") || coarse_case.toLowerCase().equals("<select case file>")) {
				coarse_case = new String("");      // if the coarse case file is "none" we turn it into the empty string
			}
			if (fine_case.toLowerCase().equals("none") || fine_case.toLowerCase().equals("<select case file>")) {
				fine_case = new String("");      // if the fine case file is "none" we turn it into the empty string
			}
			// With no fine case named, the single remaining .case file is searched for, excluding
			// the coarse one.
			if (fine_case.equals("") == true) {
				location.add(coarse_case);
				fine_case = find_file_with_extension(run_directory, ".case", location, true);
			} else {
				// The fine case is already the name of a file in the directory and it is a *.case file, so we don't have
				// to call find_file_with_extension to find the name.
			}
			return new String [] {fine_case, coarse_case};
		} else {
			// Get case file for the coarse case run Note: will fail if there is more than one in the directory!!:
			String want_this_one_case = find_file_with_extension(run_directory, ".case", null, true);   // this is referring to fine
																 // run's directory
			String coarse_copy_file_name = new String("");
	
			return new String [] {want_this_one_case, coarse_copy_file_name};
		}
	}


	public String[] get_case_cdi_names(String run_id, String run_directory, String fine_case, String coarse_case, boolean inserting_fine_case) throws Exception {
		// Find the run's case and cdi files so we can standardize their names:
		String run_id_separator = "_Run_";
		String fine_case_file_name = new String("");
		String fine_cdi_file_name = new String("");
		String fine_case_old_path = new String("");
		String fine_case_new_path = new String("");
		String coarse_case_old_path = new String("");
		String coarse_case_new_path = new String("");
		String fine_cdi_new_path = new String("");
		String coarse_cdi_new_path = new String("");

		File f = null;
		try {
			String file_names[] = get_case_files(run_directory, fine_case, coarse_case, inserting_fine_case);
			fine_case_old_path = file_names[0];
			coarse_case_old_path = file_names[1];

			if (fine_case_old_path.lastIndexOf('.') != -1) {
				String new_cdi_name = fine_case_old_path.substring(0, fine_case_old_path.lastIndexOf('.')) + run_id_separator + run_id + ".cdi";
				f = new File(new_cdi_name);
				fine_cdi_new_path = f.getName();
				fine_case_new_path = fine_case_old_path.substring(0, fine_case_old_path.lastIndexOf('.')) + run_id_separator + run_id + ".case";
			}
			if (coarse_case_old_path.lastIndexOf('.') != -1) {
				String new_cdi_name = coarse_case_old_path.substring(0, coarse_case_old_path.lastIndexOf('.')) + run_id_separator + run_id + "_coarse.cdi";
				f = new File(new_cdi_name);
				coarse_cdi_new_path = f.getName();
				coarse_case_new_path = coarse_case_old_path.substring(0, coarse_case_old_path.lastIndexOf('.')) + run_id_separator + run_id + "_coarse.case";
			}
		} catch (Exception e) {
			throw new Exception("Exception trying to get case and cdi file names: " + e.getMessage());
		}
		// Result order is old fine, old coarse, new fine case, new coarse case, fine cdi, coarse
		// cdi. For "sub/wing.case" and run id 7 this gives "sub/wing_Run_7.case" and the bare name
		// "wing_Run_7.cdi". The coarse names add "_coarse". A path without a dot leaves its new
		// names "".
		return new String [] {fine_case_old_path, coarse_case_old_path, fine_case_new_path, coarse_case_new_path, fine_cdi_new_path, coarse_cdi_new_path};
	}

	public void set_executable(String run_directory, String file_name) {
		// Set needed file(s) as executable:
		File f = new File(run_directory + File.separator + file_name);

		if (f.exists()) {
			// setExecutable(true) sets only the owner's bit. A missing file is skipped without a
			// warning.
			boolean succeeded = f.setExecutable(true);
			if (succeeded == false) {
				logMessage(LOG_WARNING, "Couldn't set executable on " + file_name);
			}
		}
	}

	public String read_file_to_string(String path) throws IOException {
		StringBuilder contents = new StringBuilder();
	  
		String lineSeparator = System.getProperty("line.separator");
		Scanner top_scanner = new Scanner(new FileInputStream(path));
		try {
			while (top_scanner.hasNextLine()){
				// Every line, including the last, ends with the platform separator, so the
				// original line endings are not preserved.
				contents.append(top_scanner.nextLine() + lineSeparator);
			}
		} finally {
			top_scanner.close();
		}
		return contents.toString();
	}

	public String presentableField(String thing, boolean shellEscape) {
		StringBuffer buffer = new StringBuffer("");
		// Text with a space, or empty text, is quoted. shellEscape doubles the quotes, so "a b"
		// becomes ""a b"" and empty text becomes """".
		if (shellEscape) {
			if (thing.contains(" ")) {
				buffer.append("\"\"" + thing + "\"\"");
			} else if (thing.equals("")) {
				buffer.append("\"\"\"\"");
			} else {
				buffer.append(thing);
			}
		} else {
			if (thing.contains(" ")) {
				buffer.append("\"" + thing + "\"");
			} else if (thing.equals("")) {
				buffer.append("\"\"");
			} else {
				buffer.append(thing);
			}
		}
		return buffer.toString();
	}
	/**
	 * Format the contents of the values file into aligned columns
	 */
	
	public String extractColumnsFromValuesFile(boolean commaSeparated, String valuesFile) throws Exception {
		int count = -1;
		FileReader valuesFileReader = new FileReader(valuesFile);
		BufferedReader buffReader = new BufferedReader(valuesFileReader);
		String line = null;
		Vector<String> errorMsgList = new Vector<String>();
		BeautifulColumns beautifulColumns = new BeautifulColumns();
		
		while ((line = buffReader.readLine()) != null) {
			count++;

			if (count > 0 && line.startsWith("#")) {
				beautifulColumns.addLine(line);
				continue;
			}

			try {
				if (commaSeparated) {
					logDebug("Columns parse line: " + line);
					ArrayList<String> fields = parseLine(line, true);
					if (fields.size() == 0) {
						beautifulColumns.addLine("");
					} else {
						for (int i = 0; i < fields.size(); i++) {
							String thing = fields.get(i);
							if (thing.contains(" ") || thing.equals("")) {
								fields.set(i, "\"" + thing + "\"");
							}
						}
						beautifulColumns.addLine(fields);
					}
				} else {
					logDebug("Columns parse line: " + line);
					// Only lines that split into exactly two parts are kept. "a=b=c" and "a=" both
					// become blank lines.
					String[] keyval = line.split("=");

					if (keyval.length != 2) {
						beautifulColumns.addLine("");
					} else {
						String key = keyval[0].trim();
						if (key.contains(" ")) {
							key = "\"" + key + "\"";
						}
						String val = keyval[1].trim();
						if (val.contains(" ")) {
							val = "\"" + val + "\"";
						}
						beautifulColumns.addLine(key, val);
					}
				}
			} catch (Throwable t) {
				logError(t.getMessage());
				errorMsgList.add(t.getMessage());
			}
		}
		valuesFileReader.close();
		
		// Errors are gathered per line and thrown together, so one failure reports every bad line.
		if (errorMsgList.size() > 0) {
			StringBuffer errorMsg = new StringBuffer();
			for (int i = 0; i < errorMsgList.size(); i++) {
				String errorStr = errorMsgList.get(i);
				errorMsg.append(errorStr + "\n");
			}
			throw new Exception(errorMsg.toString());
		}
		if (commaSeparated) {
			beautifulColumns.singleSeparator = ",";
		} else {
			beautifulColumns.singleSeparator = "=";
		}
		return beautifulColumns.toString();
	}
	
	/**
	 * Only files are printed, depth-first in sorted order, so an empty directory prints nothing.
	 */
	public void printFolder(File fromFile, PrintWriter out) throws IOException, Exception {
		if (fromFile.isDirectory()) {
			String files[] = fromFile.list();
			Arrays.sort(files);
			for(String file: files) {
				File srcFile = new File(fromFile, file);
				printFolder(srcFile, out);
			}
		} else {
			if (!fromFile.exists()) {
				throw new IOException("Cannot find source: " + fromFile);
			}
			out.println(fromFile);
		}
	}	
	
	public void createManifest(String run_directory, String manifest_path) throws Exception {
		try {
			// The manifest is opened for append, so repeated calls add to an existing file.
			FileWriter fw = new FileWriter(manifest_path, true);	
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter out = new PrintWriter(bw);
			
			out.println("All run files/sub-directories are stored in the original run directory:");
			out.println(run_directory);
			out.println("\nOriginal run directory contents:");
			File fromFile = new File(run_directory);
			printFolder(fromFile, out);
			
			out.close();
		} catch (IOException e) {}
	}

	private static boolean cli_testing = false; // for CLI testing
	private static boolean debug = false; // for debugging
	
	private static void logFileMessage(String str) {
		if (cli_testing) {
			System.out.println(str);
		}
		// The file is written only when debug is set, appending to as_plugin_log.txt in the
		// current directory.
		if (!debug) {
			return;
		}
		try {
				String filename = new String("as_plugin_log.txt");
				FileWriter fw = new FileWriter(filename, true);				
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw);
				out.println(str);
				out.close();
		} catch (IOException e) {}
	}
	private static void logFileDebug(String str) {
		// Continuation lines get an indented prefix. "a\nb" becomes "DEBUG: a\nDEBUG:     b".
		logFileMessage("DEBUG: "+ str.replace("\n", "\nDEBUG:     "));
	}

	
}
