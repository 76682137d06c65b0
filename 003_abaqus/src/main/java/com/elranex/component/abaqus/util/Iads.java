/*
 * Computes a token string for an Abaqus input file by hashing that file and every file it
 * includes, then handing the hash to a native library. computeIads loads the library once, creates
 * an Iads and calls hashInputFile. hashInputFile resets the static basePath and recurses through
 * computeCrc32 for each include it finds. Every line, with "**" comments cut off, goes into one
 * shared Crc32 whose register accumulates across all files. The hash plus a random offset goes to
 * the native getIads. computeIads is static synchronized, so calls run one at a time over basePath
 * and isInitialized.
 */
package com.elranex.component.abaqus.util;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.RtException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Iads {

	private static final transient Class<Iads> CLASS = Iads.class;

	/**
	 * Check if the string is Abaqus keyword
	 * @param str - check string
	 * @return - true if string is Abaqus keyword
	 */
	private static boolean isKeyword(String str) {
		// Skips leading whitespace, requires '*', skips optional whitespace, then requires a
		// letter; e.g. '  * Include' is a keyword, while '**note' is not, because the character
		// after the first '*' is another '*'.
		int pos = 0;
		int strlen = str.length();
		for(; pos < strlen; pos++) {
			if(!Character.isWhitespace(str.charAt(pos))) {
				break;
			}
		}
		if(pos < strlen && str.charAt(pos) == '*') {
			pos++;
			for(; pos < strlen; pos++) {
				if(!Character.isWhitespace(str.charAt(pos))) {
					break;
				}
			}
			if(pos < strlen && Character.isLetter(str.charAt(pos))) {
				return true;
			}
		}
		return false;
	}

	/**
     * hashInputFile will read the main file "modelName" and all included
     * files, and compute the crc32 on the files.
     */
	private long hashInputFile(String modelName) throws IOException, IadsHashException {
		// One Crc32 is shared by the whole recursion, so the result depends on the order in which
		// the lines of all files are read.
		Crc32 crc32 = new Crc32(0x04c11db7);
		ArrayList<String> currentFileList = new ArrayList<String>();
		// basePath is static; clearing it makes the first computeCrc32 call take the main file's
		// parent directory as the base for relative include names.
		basePath = null;
		computeCrc32(crc32, modelName, currentFileList);
		return crc32.Done();
	}

	private static String basePath = null;

	@SuppressWarnings("resource")
	private void computeCrc32(Crc32 crc32, String modelName, ArrayList<String> currentFileList)
			throws IOException, IadsHashException {
		File file = null;
		// Let's define the Path of the First file, the basePath, for use later.
		if(basePath == null) {
			file = new File(modelName);
			basePath = file.getParent();
		}
		// Determine if we need to push a possibly relative path onto the basePath.
		else {
			File inputFile = new File(modelName);
			if(inputFile.isAbsolute()) {
				file = inputFile;
			} else {
				// Relative include names resolve against the main file's directory, not the
				// including file's, even for nested includes.
				file = new File(basePath, modelName);
			}
		}
		String absroutePath = file.getAbsolutePath();
		// Paths are added and never removed, so any file reached a second time, by a cycle or by
		// two separate includes, raises this IOException.
		if(currentFileList.contains(absroutePath)) {
			throw new IOException("Circular include reference: " + absroutePath);
		}
		currentFileList.add(absroutePath);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(absroutePath);
		}catch(IOException ioe) {
			// A file that cannot be opened adds nothing to the hash, though its path stays in
			// currentFileList.
			return;
		}

		DataInputStream in = new DataInputStream(fis);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine = null;

		// Set when a keyword line without an include ends in ','; the next line is then scanned as
		// its continuation.
		boolean dataline = false;
		while((strLine = br.readLine()) != null) {
			String line = trimEOL(strLine);
			if(isKeyword(line) || dataline) {
				dataline = false;
				// Case-insensitive match of a line not starting with "**" that has an
				// "i", "in", "inp", "inpu" or "input" parameter followed by "=";
				// group 2 captures the value up to the next comma or space.
				Pattern pattern = Pattern.compile("(?i)^(?!\\*\\*).*i(n|np|npu|nput)?\\s*=\\s*([^, ]+)");
				// matches() must cover the whole line, so the value has to end it; e.g. '*INCLUDE,
				// INPUT=sub/part.inp' yields 'sub/part.inp', but the same line followed by ',
				// PASSWORD=x' does not match.
				Matcher matcher = pattern.matcher(line);
				boolean matchFound = matcher.matches();
				String keyWord = null;
				if(matchFound) {
					keyWord = matcher.group(2);
				}
				if(keyWord != null) {
					// The included file is hashed here, before the keyword line itself, so its
					// content enters the CRC at the point of inclusion.
					computeCrc32(crc32, keyWord, currentFileList);
				} else {
					String tmpLine = line.trim();
					int len = tmpLine.length();
					if(len > 0) {
						if(tmpLine.charAt(len - 1) == ',') {
							dataline = true;
						}
					}
				}
			}
			// Comment text is dropped only after keyword detection, so editing comments leaves the
			// hash unchanged, while leading spaces and trailing spaces or tabs still count.
			int index = line.indexOf("**");
			if(index >= 0) {
				line = line.substring(0, index);
			}

			try {
				// readLine drops line terminators, so line breaks never enter the hash: lines 'ab'
				// and 'c' hash the same as one line 'abc'.
				crc32.ProcessMessage(line);
			}catch(ArrayIndexOutOfBoundsException aioobe) {
				// A byte with the high bit set makes PutByte index outside the 256-entry table;
				// that error becomes IadsHashException naming the file and line.
				throw new IadsHashException(new IString(CLASS, 79870,
						"Possible non-7-bit ASCII character in file \"{0}\" on line \"{1}\". See the Abaqus documentation.",
						new Object[] {modelName, line}));
			}
		}
		in.close();
	}

	/**
	 * Removes trailing whitespace other than spaces and tabs.
	 * Leading whitespace is kept.
	 */
	private String trimEOL(String line) {
		// Walks back past trailing whitespace other than ' ' and '\t'; e.g. 'abc ' followed by a
		// form feed becomes 'abc ', keeping trailing spaces and tabs in the hashed text.
		int i = line.length() - 1;
		if(i >= 0) {
			for(;(Character.isWhitespace(line.charAt(i)) && line.charAt(i) != ' ' && line.charAt(i) != '\t') ; i--) {
				//NOP
			}
			if(i < 0) {
				return "";
			}
			return line.substring(0, i + 1);
		} else {
			return line;
		}
	}
	/**
	* initialize
	*/
	private static native void initialize();

	/**
	 * getIads
	 *
	 *@param keybuf - crc32 checksum of the input file, offset by b
	 *@return string with iads tokens
	 */
	private static native String getIads(String keybuf, int variation, int version, int b, int d);

	/**
	 * Table-driven CRC that shifts bytes in from the top of a 32-bit register held in a long; the
	 * register starts at zero, and Done returns it without any final inversion.
	 */
	private class Crc32 {
	    private long m_register;
	    private Crc32Table m_table;

	    private class Crc32Table {
	        private long[] m_table;
	        private long m_key;

	        public Crc32Table() {
	            m_table = new long[256];
	            m_key = 0;
	        }

	        /**
	         * Entry i is i placed in the top byte, then shifted left eight times, XORing in the
	         * key whenever a 1 bit falls off the top; masking after each shift keeps the value at
	         * 32 bits. Entry 0 is always 0.
	         */
	        public void Init(long key) {
	            m_key = key;
	            long crc;
	            for(int i = 0; i < 256; i++) {
	                crc = (i << 24) & 0xFFFFFFFFL;
	                for(int j = 0; j < 8; j++) {
	                    boolean bit = (crc & 0x80000000L) != 0;
	                    crc <<= 1;
	                    crc &= 0xFFFFFFFFL;
	                    if(bit) {
	                        crc ^= m_key;
	                    }
	                }

	                m_table[i] = crc & 0xFFFFFFFFL;
	            }
	        }

	        public long getEntry(int i) {
	            return m_table[i];
	        }
	    }

	    public Crc32(long key) {
	        m_register = 0x00000000L;
	        m_table = new Crc32Table();
	        m_table.Init(key);
	    }

	    public void ProcessMessage(String msg) {
	        int length = msg.length();

	        // Only the first msg.length() bytes of the default-charset encoding are fed in, so the
	        // hashed bytes match the text only when each char encodes to a single byte.
	        byte[] bytebuf = msg.getBytes();
	        for (int i=0; i < length; i++) {
	        	PutByte(bytebuf[i]);	        	
	        }
	    }

	    /**
	     * Returns the register and clears it, so the same Crc32 could start a new message.
	     */
	    public long Done() {
	        long crc32Val = m_register & 0xFFFFFFFFL;
	        m_register = 0x00000000L;
	        return crc32Val;
	    }

	    private void PutByte(byte b) {
	        // The register's top byte XORed with the incoming byte picks the table entry, which is
	        // XORed into the register shifted left one byte. Casting b to long sign-extends it, so
	        // bytes 0x80 to 0xFF give an index far above 255.
	        long temp1 = (m_register >> 24) & 0xFFFFFFFFL;
	        long temp2 = ((long) b) & 0xFFFFFFFFL;
	        long index = temp1 ^ temp2;
	        m_register = ((m_register << 8) & 0xFFFFFFFFL) ^ m_table.getEntry((int) (index & 0xFFFFFFFFL));
	    }
	}

	/**
	 * computeIads
	 * @param inputFileName
	 * @param variation
	 * @param version
	 * @return
	 * @throws RtException
	 */
	public static synchronized String computeIads(String inputFileName, int variation, int version) throws RtException {
	    
	    // isInitialized is set only after loading and initialize() succeed, so a failed load is
	    // tried again on the next call.
	    if(!isInitialized) {
	        try {
	            System.loadLibrary("SMAFMMabaqus_iads");
	        } catch(UnsatisfiedLinkError ule) {
	            throw new RtException(ule, new IString(CLASS, 99688, "Run-time library SMAFMMabaqus_iads was not found. Please, check Isight installation"));
	        }
	        initialize();
	        isInitialized = true;
	    }

	    try {
	        Iads iads = new Iads();
	        Random random = new Random();
	        // a offsets the hash before it is sent and is also passed separately, together with b,
	        // to getIads.
	        int a = Math.abs(random.nextInt());
	        int b = Math.abs(random.nextInt());
	        long result = iads.hashInputFile(inputFileName);
	        result += a;
	        String iadsStr = Iads.getIads(Long.toString(result), variation, version, a, b);
	        // A null from the native call is reported with the same message as I/O and hashing
	        // failures.
	        if(iadsStr == null) {
	            throw new RtException(new IString(CLASS, 94377, "Unable to validate token reduction information"));
	        }
	        return iadsStr;
	    }catch(IOException ioe) {
            throw new RtException(ioe, new IString(CLASS, 94377, "Unable to validate token reduction information"));
	    }catch(IadsHashException ihe) {
            throw new RtException(ihe, new IString(CLASS, 94377, "Unable to validate token reduction information"));
	    }
	}

	private static boolean isInitialized = false;

	/**
	 * main
	 * @param args
	 */
	public static void main(String[] args) {
	    String iads = null;
	    try {
	        // Reads the input file, variation and version from the first three arguments; on
	        // RtException it prints the trace, then 'iads: null'.
	        iads = computeIads(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	    } catch(RtException e) {
	        e.printStackTrace();
	    }
	    System.out.println("iads: " + iads);
	}
	
}
