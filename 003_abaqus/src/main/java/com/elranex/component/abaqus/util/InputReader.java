/*
 * Matches the lines of an input deck, whose keywords start with a single '*', against card
 * templates and turns the data lines under each recognised keyword into named parameters. The
 * templates are indexed by setCardsArray, which must run before any deck is read. containsCard
 * picks the template for each keyword header, and cardsTried keeps repeated lookups for one header
 * from returning the same candidate. The main readInputFiles walks the deck, matches data lines to
 * template lines with cardLineMatch, and recurses into included files using the same shared lists.
 * It hands each completed record to addAbaqusParameter, which names the values and parses numbers.
 * With a GUI tab, problems go to dialogs and results go to the tab; with a RuntimeEnv, errors are
 * thrown and whether an include is parsed depends on context variables.
 */
package com.elranex.component.abaqus.util;

import com.elranex.component.abaqus.AbaqusEditor;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.gui.InputTab;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JOptionPane;

public class InputReader
{
    /**
     * Owner class passed to every ResMgr.getMessage lookup for the localized dialog texts.
     */
    private static final transient Class<InputReader> CLASS = InputReader.class;

    /**
     * Each constructor sets only one of two modes: parent and inTab for the GUI, or runEnv for
     * runtime. The code branches on which of them is null.
     */
    private AbaqusEditorInterface parent = null;
    private InputTab inTab = null;
    private RuntimeEnv runEnv = null;
    /**
     * Maps a base card name to the next number to append, so repeated records of one card get
     * distinct names such as Node_1 and Node_2.
     */
    private HashMap<String, Integer> incrementMap = new HashMap<String, Integer>();
    /**
     * Keys of cardsArray that containsCard has already returned for the current header. A repeated
     * lookup with the same header text therefore yields a different candidate.
     */
    private ArrayList<String> cardsTried = new ArrayList<String>();
    /**
     * Card templates keyed by lower-case header text without spaces, with a "|n" suffix on
     * duplicates.
     */
    private HashMap<String, ConfigCard> cardsArray = new HashMap<String, ConfigCard>();
    /**
     * Sorted cardsArray keys grouped into 26 buckets by their second character, so containsCard
     * can binary-search one bucket.
     */
    private String keysArray[][];
    /**
     * Numeric parameters found in the deck; replaced on every top-level read.
     */
    protected List<AbaqusParameter> params;
	/**
	 * Filter strings of the parameters. readInputFiles adds to this set but never clears it.
	 */
	protected Set<String> filters = new HashSet<String>();
    /**
     * One AbqLine per stored record, in deck order. paramExists scans it to detect names already
     * seen.
     */
    private ArrayList<AbqLine> inputLines;

    /**
     * Runtime mode: no dialogs are shown, read errors are rethrown, and include files are parsed
     * only when a matching context variable exists.
     */
    public InputReader(RuntimeEnv runEnv)
    {
    	this.runEnv = runEnv;
    }
    
    /**
     * GUI mode: runEnv stays null, so missing files and read errors are reported through dialogs
     * instead of being thrown.
     */
    public InputReader(AbaqusEditorInterface parent, InputTab inTab)
    {
        this.parent = parent;
        this.inTab = inTab;
    }
    
    /*
     * Builds the cards from the given configuration text, reads the input file
     * and returns the name/value pairs that were extracted from it.
     */
    public HashMap<String, String> readInputFiles(String contents, String file) throws RtException
    {
    	HashMap<String, String> results = new HashMap<String, String>();
    	
    	String head = new String(), body = new String();
    	// Each line of the configuration text is either a card header starting with '*' or part of
    	// that card's body.
    	String buff [] = contents.split("\\n");
    	for (int i = 0; i < buff.length; i++)
    	{
    		// Everything from this marker line onward is not card configuration.
    		if (buff[i].equalsIgnoreCase("OUTPUT EXTRACTIONS")) break;
    		
    		if (buff[i].startsWith("*"))
    		{
    			boolean bodyLen_gt_0 = body.length() > 0;
				boolean headLen_gt_0 = head.length() > 0;
				
				// A card is stored only when both a header and body text exist, so lines before
				// the first header are dropped.
				if (bodyLen_gt_0 && headLen_gt_0)
				{
					addCard(new ConfigCard(head, body));
				}
				
				head = buff[i];
				body = new String();
    		}
    		else
    		{
    			// Blank lines and lines starting with '#' never reach a card body.
    			if (buff[i].length() > 0 && !buff[i].startsWith("#"))
    			{
    				if(body.length() > 0) { body += "\n"; }
    				body += buff[i];
    			}
    		}
    	}
    	
    	// The last header is flushed after the loop, even if its body is empty.
    	if(head.length() > 0)
    	{
    		addCard(new ConfigCard(head, body));
    	}

    	// Builds the sorted key buckets that containsCard needs before the deck is read.
    	setCardsArray(cardsArray);
    	
    	try
    	{
			// Top-level call: resets the shared lists and parses the deck, following any includes.
			readInputFiles(file, false, true, "");
		}
    	catch (IOException e)
    	{
			throw new RtException(e);
		}
    	catch (VariableException e)
		{
			throw new RtException(e);
		}
    	
    	// Each input line is of the form "name@value"
    	for(AbqLine l : inputLines)
    	{
    		String buff2 = l.toString();
    		
    		if(buff2.indexOf("@") != -1)
    		{
    			results.put(buff2.substring(0, buff2.indexOf("@")), buff2.substring(buff2.indexOf("@") + 1));
    		}
    		else
    		{
    			// Lines without a separator are reported on the console and left out of the
    			// result.
    			System.out.println("Error line: " + buff2);
    		}
    	}
    	
    	return results;
    }
    
    // This is just a helper method that is used in conjunction with reading the input file.
    // Duplicate card names get a "|n" suffix so that every card keeps its own key.
	private void addCard(ConfigCard c)
	{
		// Example: "*Elastic" becomes key "*elastic"; a second such card becomes "*elastic|1", a
		// third "*elastic|2", because the loop replaces only the text after the last '|'.
		String key = c.getName().toLowerCase().replaceAll(" ", "");
		
		if(cardsArray.containsKey(key))
		{
			int index = 1;
			key += "|1";
			
			while(cardsArray.containsKey(key))
			{
				index++;
				
				key = key.substring(0, key.lastIndexOf('|')) + "|" + index;
			}
		}
		
		cardsArray.put(key, c);
	}
	
    public void readInputFiles(String fileName, boolean include, boolean parseFile, String lastCardName) throws IOException, VariableException
    {
        File file = new File(fileName);

        // Nested include calls pass include=true so that their results add to the lists of the
        // top-level call instead of replacing them.
        if (!include)
        {
            params = new ArrayList<AbaqusParameter>();
            inputLines = new ArrayList<AbqLine>();
            incrementMap.clear();
        }

        if (inTab != null)
        {
            inTab.addJob(file.getName());
        }

        // In runtime mode a missing file is not caught here; FileReader then throws
        // FileNotFoundException, which is rethrown below.
        if (!file.exists() && inTab != null)
        {
            JOptionPane.showMessageDialog(null,
                    ResMgr.getMessage(CLASS, 52979, "Warning, \"{0}\" does not exist.",
                    fileName), ResMgr.getMessage(CLASS, 10131, "File Does Not Exist"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try
        {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String line;
            ConfigCard card = null;
            int line_count = 0;
            StringBuffer buffer = new StringBuffer();
            // lastCard holds the full header text, including continuation lines. line_count is the
            // index of the template line the next data line must match, and buffer gathers the
            // data lines of the record in progress.
            String lastCard = lastCardName, cardName = "";
            boolean headerContinues = false, inCard = false, generatedCardname = false;
            long lineNumber = 0;
     	   	// Latest full header line for each keyword, used to prefix card names with the name=
     	   	// of an enclosing block.
     	   	HashMap<String, String> blocks = new HashMap<String, String>();
     	   	
            // An include found inside a card resumes that card, so the included data lines keep
            // filling it.
            if (!lastCard.equals(""))
            {
                inCard = true;
                card = containsCard(lastCard);
            }
            
            // In GUI mode the tab's stop flag ends the read early.
            while ((line = in.readLine()) != null && (inTab == null || !inTab.getStopThread()))
            {
            	if (parseFile)
            	{
            		// lineNumber counts only parsed lines, so a file read with parseFile=false
            		// reports 0 lines.
            		lineNumber++;

            		if(line.contains("@"))
            		{
            			// '@' is reserved as the name/value separator split on by the
            			// configuration-driven readInputFiles.
            			line = line.replace("@", "_");
            		}
            		
            		// A single '*' starts a new keyword; "**" lines are comments. Any record still
            		// in progress is discarded.
            		if (line.startsWith("*") && !line.startsWith("**"))
            		{
            			inCard = false;
            			cardsTried.clear();
            			buffer = new StringBuffer();
            			line_count = 0;
            			
            			// remember the latest header line of each keyword
            			String v = ((line.indexOf(',') != -1) ? line.substring(0, line.indexOf(',')).trim().toLowerCase() : line.trim().toLowerCase());

            			if(blocks.containsKey(v))
            			{
            				blocks.remove(v);
            			}
            			blocks.put(v, line);
            		}

            		// Lines outside a card are each tried as a header, and containsCard returns
            		// null for those that match no template.
            		if (!inCard && !headerContinues)
            		{
            			card = containsCard(line);
            			lastCard = line;

            			if (card != null)
            			{
            				// A header ending in ',' continues on the next line, whose text is
            				// appended to lastCard before data starts.
            				if (line.trim().endsWith(","))
            				{
            					headerContinues = true;
            				}
            				else
            				{
            					inCard = true;
            				}
            				
            				generatedCardname = false;
            			}
            		}
            		else if(headerContinues)
            		{
            			lastCard += ' ' + line;
            			headerContinues = line.endsWith(",");
            			inCard = !headerContinues;
            		}
            		else if (inCard)
            		{
            			// Comment lines inside a card are skipped and do not count as data lines.
            			if (!line.trim().startsWith("**"))
            			{
            				if (buffer.length() == 0)
            				{
            					buffer.append(line);
            				}
            				else
            				{
            					buffer.append("\n" + line);
            				}

            				// this loop is for processing multiple lines from the parameter
            				// file at one time. it will stop when the proper card was found
            				// for whatever number of lines starting at the given line in the
            				// file

            				while (true)
            				{
            					boolean stop = false;

            					// Without a card, reading of this file stops here, and the line
            					// count and tab hand-off at the end are skipped.
            					if (card == null)
            					{
            						in.close();
            						return;
            					}

            					String[] cardLine = card.getLine(line_count);

            					if (cardLineMatch(cardLine, line))
            					{
            						// A last element containing both "%%" and 'r' marks a
            						// repeatable template line. It is not advanced, so it absorbs
            						// every further matching data line.
            						String lastElement = cardLine[cardLine.length - 1];

            						// a card-line will be used multiple times if the last element in the
            						// card line is a variable size or indicated as a repeatable set of the
            						// parameter file lines
            						if (lastElement.indexOf("%%") == -1
            								|| (lastElement.indexOf("%%") != -1 && lastElement.indexOf('r') == -1))
            						{
            							line_count++;
            						}
            					}
            					else
            					{
            						// look for another card with enough lines, or else
            						// move on to the next card line

            						if ((cardLine.length > 0 && cardLine[cardLine.length - 1].indexOf("%%") == -1)
            								|| line_count == card.getLineCount())
            						{
            							// The current template line has a fixed size, or every
            							// line was used, so other candidates for the same header
            							// are tried. Each call excludes cards already tried, and
            							// only a card with more lines than line_count is kept.
            							do
            							{
            								card = containsCard(lastCard);

            								if (card == null)
            								{
            									stop = true;
            									break;
            								}
            							}
            							while (card.getLineCount() <= line_count);
            						}
            						else
            						{
            							line_count++;
            						}

            						// A new candidate or the next variable-size template line is
            						// tested again with the same data line.
            						if (!stop)
            							continue;

            						// No candidate fits: the data lines gathered so far are
            						// dropped, and the card stays closed until the next header.
            						buffer = new StringBuffer();
            						line_count = 0;
            						cardsTried.clear();
            						inCard = false;
            					}

            					// here if processed all possible lines for the given card

            					if (card != null && line_count == card.getLineCount())
            					{
            						// store properties
            						String msg = "";
            						// A record is complete when every template line was matched.
            						if (buffer.length() > 0)
            							msg = buffer.toString();

            						// The display name is built once per header, so later records
            						// under the same header share the base name and are told apart
            						// by incrementMap.
            						if(!generatedCardname)
            						{
            							// here we need to check to see if we have a block header
                						// so we can build the unique cardname
            							cardName = getCardDisplayName(lastCard);
            							
            							// generate new cardname
            							generatedCardname = true;
            							
            							// If the card has a block, grab the last block header and update card name
        								String block = card.getBlock();
        								// The lookup only hits when getBlock returns the
        								// lower-case keyword form used as the blocks key. For
        								// block "*part" with header "*Part, name=Beam" and card
        								// name Shell, the result is Beam_Shell.
        								if(block != null && !block.equals("") && blocks.containsKey(block))
        								{
        									String blockName = blocks.get(block);
        									
        									// The text from the first "name" up to the next comma
        									// is taken after its '='.
        									if(blockName.toLowerCase().indexOf("name") != -1)
        									{
        										String bName = blockName.substring(blockName.toLowerCase().indexOf("name"));
        										if(bName.indexOf("=") != -1)
        										{
        											String bName2 = bName.substring(bName.indexOf("=") + 1);
        											
        											if(bName2.indexOf(",") != -1)
        											{
        												bName2 = bName2.substring(0, bName2.indexOf(","));
        											}
        											cardName =  bName2.trim() + '_' + cardName;
        										}
        									}
        								}
            						}

            						// Numbering starts only for records whose data holds no "<<"
            						// or ">>". A new name is seeded with 1, which
            						// addAbaqusParameter uses and then raises to 2.
            						if (msg.indexOf("<<") == -1 && msg.indexOf(">>") == -1)
            						{
            							if (!incrementMap.containsKey(cardName))
            							{
            								incrementMap.put(cardName, new Integer(1));
            							}
            						}

            						addAbaqusParameter(card, cardName, msg, lineNumber,
            								file.getName());

            						// inCard stays true, so the next data lines start another
            						// record of the same card.
            						buffer = new StringBuffer();
            						line_count = 0;
            						cardsTried.clear();
            					}
            					break;
            				}
            			}
            		}
            	}
                
                // Include references are checked on every line, even when this file is not parsed,
                // so nested includes are always followed.
                if (line.toUpperCase().startsWith("*INCLUDE") || ((line
                        .toUpperCase().indexOf("INPUT=") != -1
                        || line.toUpperCase().indexOf("INP=") != -1 || line
                        .toUpperCase().indexOf("INPU=") != -1)
                        && !line.startsWith("**")))
                {
                    /*
                     * Find the file that is included in the line. It is specified
                     * after the equal sign, sometimes a space, sometimes not. The
                     * input could have comma to separate more details about the
                     * file. The input line could end or hit a comma. The file
                     * could have a path attached to it or not
                     */
                	
                	line = line.replaceAll(" ", "");
                	
                    String filename = "";
                    boolean parse = false;
                    
                    // "INPUT=" is tested before the shorter forms. Spaces were removed above, so
                    // "input = a.inp" still matches.
                    if (line.toUpperCase().indexOf("INPUT=") != -1)
                    {
                        filename = line.substring(
                                line.toUpperCase().indexOf("INPUT=") + 6).trim();
                    }
                    else if (line.toUpperCase().indexOf("INP=") != -1)
                    {
                        filename = line.substring(
                                line.toUpperCase().indexOf("INP=") + 4).trim();
                    }
                    else if (line.toUpperCase().indexOf("INPU=") != -1)
                    {
                        filename = line.substring(
                                line.toUpperCase().indexOf("INPU=") + 5).trim();
                    }

                    // Extra options after the file name are cut off at the first comma.
                    if (filename.indexOf(',') != -1)
                    {
                        filename = filename.substring(0, filename.indexOf(','))
                                .trim();
                    }

                    if (!filename.equals(""))
                    {
                    	// Example: "mesh.inp" is looked up as context variable "mesh_inp".
                    	String varName = filename.replace('.','_');
                    	
                        if (parent != null)
                        {
                            String includeOpt = parent.getIncludeOpt();

                            // In GUI mode the editor's include option decides: ask, always parse,
                            // or, for any other value, only scan the file for nested includes.
                            if (includeOpt.equals(AbaqusEditor.PROMPT))
                            {
                                int nVal = JOptionPane.showConfirmDialog(null,
                                        ResMgr.getMessage(CLASS, 29656,
                                                "Would you like to parse {0}?",
                                                filename), "Select an Option",
                                        JOptionPane.YES_NO_OPTION);

                                if (nVal == JOptionPane.YES_OPTION)
                                    parse = true;
                            }
                            else if (includeOpt.equals(AbaqusEditor.INCLUDE))
                            {
                                parse = true;
                            }
                        }
                        else
                        {
                            parse = runEnv.getContext().has(varName);
                        }

                        File testFile = new File(filename);

                        // A name without a path separator, or one that does not exist as given, is
                        // resolved against the including file's directory.
                        if (!testFile.exists()
                                || filename.indexOf(File.separator) == -1)
                        {
                            filename = file.getParent() + File.separator
                                    + filename;
                            testFile = new File(filename);
                        }
                        
                        // In runtime mode a parsed include is read from the local file of the
                        // context variable rather than the path in the deck.
                        if(runEnv != null && parse)
                        {
                        	ScalarVariable var = (ScalarVariable)runEnv.getContext().get(varName);
                        	
                        	filename = ((FileValueType)var.getValueObj()).getLocalFileName();
                        	testFile = new File(filename);
                        }

                        if (testFile.exists())
                        {
                            // The nested read gets its own tried list, and the caller's list is
                            // restored afterwards so its pending lookups are unaffected.
                            ArrayList<String> prevCardsTried = cardsTried;
                            cardsTried = new ArrayList<String>();

                            if(inTab != null)
                            {
                                inTab.addIncludeFile(filename);
                            }

                            // lastCard is passed so that an include inside a card continues that
                            // card.
                            readInputFiles(filename, true, parse, lastCard);

                            cardsTried = prevCardsTried;
                        }
                        else if(runEnv == null)
                        {
                            // Only GUI mode reports a missing include; runtime mode skips it
                            // silently.
                            JOptionPane.showMessageDialog(null, "Included file could not be found.");
                        }
                    }
                }
                // A "*RESTART, WRITE" line with a nonzero FREQUENCY= or FREQ= tells the GUI tab
                // that restart output is requested.
                if (inTab != null && line.toUpperCase().startsWith("*RESTART")
                        && line.toUpperCase().indexOf("WRITE") != -1)
                {
                    if (line.toUpperCase().contains("FREQUENCY=")
                            && !line.toUpperCase().contains("FREQUENCY=0"))
                    {
                        inTab.setRestartFound(true);
                    }
                    else if (line.toUpperCase().contains("FREQ=")
                            && !line.toUpperCase().contains("FREQ=0"))
                    {
                        inTab.setRestartFound(true);
                    }
                }
            }

            in.close();

            // The line count of an include adds to the tab's total, while a top-level read sets
            // the total.
            if (inTab != null)
            {
                if (include)
                {
                    inTab.addIncludeNumLines(lineNumber);
                }
                else
                {
                    inTab.setNumLines(lineNumber);
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            // Runtime callers get the exception; GUI callers get an error dialog and the read
            // ends.
            if (runEnv != null)
            {
                throw ex;
            }
            ExceptionHandler.showSystemError(inTab, ex, ResMgr.getMessage(CLASS, 27418, "Input file not found"));
        }
        catch (IOException ex)
        {
            if (runEnv != null)
            {
                throw ex;
            }

            ExceptionHandler.showSystemError(inTab, ex, ResMgr.getMessage(CLASS, 54268, "Error reading file"));
        }

        // Only the top-level GUI call hands over the results, after all includes have been read
        // into the shared lists.
        if (!include && inTab != null)
        {
            inTab.setParams(params);
            inTab.setFilters(filters);

            inTab.setInputLines(inputLines);
        }
    }

	private ConfigCard containsCard(String cardName)
	{
		// Header text is normalized the same way as the keys in addCard, so "*Elastic, Type=ISO"
		// becomes "*elastic,type=iso".
		cardName = cardName.toLowerCase().replaceAll(" ", "");
		String key = cardName;
		
		// all card keys are of the form '*A,B,...'
		// get index of character after '*'
		if(key.length() < 2 || key.charAt(1) - 'a' < 0
				|| key.charAt(1) - 'a' > 25)
		{
			return null;
		}

		// The bucket is chosen by the character after '*'. Input whose second character is not a-z
		// returned null above.
		String arr[] = keysArray[key.charAt(1) - 'a'];

		int index = java.util.Arrays.binarySearch(arr, key);

		// Options are dropped from the end until a key matches. "*elastic,type=iso,moduli=x" is
		// tried, then "*elastic,type=iso", then "*elastic". Removing text from the end keeps the
		// same bucket.
		while(index < 0 && key.indexOf(',') != -1)
		{
			key = key.substring(0, key.lastIndexOf(','));
			
			// find fails if last is removed leaving '*'
			// and this will check that
			if(key.length() < 2)
			{
				return null;
			}
			else
			{
				arr = keysArray[key.charAt(1) - 'a'];
				index = java.util.Arrays.binarySearch(arr, key);
			}

		}

		if(index < 0)
		{
			return null;
		}
		
		// Starting at the matched key, the loop walks forward through neighbouring sorted keys
		// that contain the search key, looking for one whose parts all appear in the header.
		while(true)
		{
			String entry = arr[index];
			// The "|n" duplicate suffix is ignored when matching.
			if(entry.indexOf('|') != -1)
			{
				entry = entry.substring(0, entry.lastIndexOf('|'));
			}
	        if(entry.indexOf(',') != -1)
	        {
	            String[] str = entry.split(",");
	            boolean match = true;
	
	            for(int i = 0; i < str.length; i++)
	            {
	                if(cardName.indexOf(str[i]) == -1)
	                {
	                    match = false;
	                    break;
	                }
	            }
	            // An entry already tried is passed over, so repeated calls for one header return
	            // successive candidates.
	            if(match && !cardsTried.contains(arr[index]))
	            {
	            	int index2 = index + 1;
	            	int max = index;
	            	int maxCount = 1;
	            	boolean stop = true;

	            	// Later untried keys are checked in turn. All their comma parts must appear in
	            	// the header, and the first one that fails ends the scan. The key with more
	            	// than one part and the most parts wins.
	            	while(stop && index2 < arr.length)
	            	{
	            		if(cardsTried.contains(arr[index2]))
	            		{
	            			index2++;
	            			continue;
	            		}

	            		stop = false;

			            str = arr[index2].replaceAll(" ", "").split(",");

	            		int numMatch = 0;
	            		
	            		for(int i = 0; i < str.length; i++)
	            		{
	            			if(cardName.contains(str[i]))
	            			{
	            				numMatch++;
	            				stop = true;
	            			}
	            			else
	            			{
	            				numMatch = -1;
	            				break;
	            			}
	            		}
	            		
	            		if(numMatch > maxCount)
	            		{
	            			max = index2;
	            			maxCount = numMatch;
	            		}

	            		index2++;
	            	}
	            	// The chosen key is recorded before returning, so the next lookup for this
	            	// header skips it.
	            	cardsTried.add(arr[max]);
	            	return cardsArray.get(arr[max]);
	            }
	        }
	        else if(cardName.indexOf(entry) != -1)
	        {
				// The same look-ahead as above, for a key without options that the header
				// contains.
				if(!cardsTried.contains(arr[index]))
				{
					int index2 = index + 1;
            		int max = index;
            		int maxCount = 1;
            		boolean stop = true;

            		while(stop && index2 < arr.length)
            		{
            			if(cardsTried.contains(arr[index2]))
            			{
            				index2++;
            				continue;
            			}
            			
            			stop = false;
            			
            			String[] str = arr[index2].replaceAll(" ", "").split(",");

            			int numMatch = 0;
            			
            			for(int i = 0; i < str.length; i++)
            			{
            				if(cardName.contains(str[i]))
            				{
            					numMatch++;
            					stop = true;
            				}
            				else
            				{
            					numMatch = -1;
            					break;
            				}
            			}
            			
            			if(numMatch > maxCount)
            			{
            				max = index2;
            				maxCount = numMatch;
            			}

            			index2++;
            		}
            		cardsTried.add(arr[max]);
            		return cardsArray.get(arr[max]);
				}
	        }
	        index++;
	        
	        // The run of sorted keys containing the search key has ended without an untried match.
	        if (!(index < arr.length && arr[index].indexOf(key) != -1))
	        	return null;
		}
	}
	
	private boolean cardLineMatch(String cardLine[], String line)
	{
		// A missing template line matches only an empty line.
		if(cardLine == null)
		{
			if(!line.equals(""))
			{
				return false;
			}
			return true;
		}
		
		// A trailing "%%" element is a marker, not a field. ["a","b","%%r"] therefore accepts at
		// most 2 fields.
		int count = cardLine.length;
		if(cardLine.length > 0 &&
		   cardLine[cardLine.length - 1].indexOf("%%") != -1)
		   {
		       --count;
		   }
		
		// Fewer fields than the template also match. split drops trailing empty strings, so "1,2,"
		// counts as 2 fields.
		if(line.split(",").length <= count)
		{
            return true;
		}
		else
		{
		    return false;
		}
	}
	
	private String getCardDisplayName(String card)
	{
        String cardName = "";
        String cardElements[] = card.split(",");

        // The keyword without '*' starts the name; the first element must be non-empty after
        // trimming.
        String parsedCard = cardElements[0].trim().substring(1);

        if (parsedCard.indexOf(' ') != -1)
            parsedCard = parsedCard.replace(' ', '_');

        for (int j = 1; j < cardElements.length; j++)
        {
            // Only the value after '=' is kept; an element without '=' is kept whole. Example:
            // "*Solid Section, elset=Part 1.a" becomes Solid_Section_Part_1_a.
            String el = cardElements[j].substring(
                    cardElements[j].indexOf("=") + 1).trim();

            if (el.indexOf(' ') != -1)
                el = el.replace(' ', '_');

            parsedCard += "_" + el;
        }

        if(parsedCard.indexOf('.') != -1)
        {
        	parsedCard = parsedCard.replace('.', '_');
        }
        
        cardName = parsedCard;
        
        return cardName;
	}
	
    private void addAbaqusParameter(ConfigCard card, String cardName,
            String nameValue, long lineNumber, String jobName)
    {
		try
		{
			ArrayList<String[]> names = new ArrayList<String[]>();
			
			AbqLine abqLine = null;

            String cardname = cardName;

			// With incrementMap holding Node → 1, the name becomes Node_1 and the map holds 2 for
			// the next record.
			if (incrementMap.containsKey(cardName))
			{
	            int index = incrementMap.get(cardName).intValue();
	
				incrementMap.remove(cardname);
				incrementMap.put(cardname, new Integer(index+1));
				
				cardname += "_" + index;
			}

            String strLines[] = nameValue.split("\n");
	        String[][] splitLines = new String[strLines.length][];

            for(int i = 0; i < splitLines.length; i++)
	        {
	            // Fields are split on both ',' and '=', so "type=iso" takes two template slots.
	            splitLines[i] = strLines[i].split(",|=");
	        }

            int k = 0;

            // Data beyond the template's lines or columns is ignored.
            for(int j = 0; j < splitLines.length && j < card.getLineCount(); j++)
	        {
				for(int i = 0; i < splitLines[j].length && i < card.getLine(j).length; i++)
				{
					card.getLine(j)[i] = card.getLine(j)[i].trim();
					String value = splitLines[j][i];

					// A "<<...>>" template element adds the data value to the name used by all
					// following elements of this record.
					if (card.getLine(j)[i].startsWith("<<") && card.getLine(j)[i]
												  .endsWith(">>"))
					{
						cardname += "_" + value.trim();
					}
					else if (!card.getLine(j)[i].equals(""))
					{
						// Each named template element yields the name cardname_element, e.g.
						// Node_1_x.
						String name = cardname + "_" + card.getLine(j)[i];
						abqLine = paramExists(name);

						if (abqLine == null)
						{
							// The column counts across all lines of the record. For template lines
							// [a,b] and [c] with data "1,2\n3", a gets 0, b gets 1 and c gets 2.
							names.add(new String[]{name, String.valueOf(i+k)});
						
							// Add to list
							String sv = value.trim();
	
							if(sv != null && !sv.trim().equals(""))
							{
								// Signed text goes through Formatter.convert in upper case before
								// the number parse.
								if(sv.indexOf("+") != -1
										|| sv.indexOf("-") != -1)
								{
									sv = Formatter.convert(sv.toUpperCase());
								}
								
								AbaqusInputParameter param = null;
								
								// Text with '.', 'e' or 'E' is parsed as a double, and other text
								// without 'x' as an int. Text that fails to parse creates no
								// parameter but keeps its name in the line.
								if (sv.indexOf(".") != -1 || sv.indexOf("e") != -1 || sv.indexOf("E") != -1)
			        			{
									try
									{
										param = new AbaqusInputParameter(name, Double.parseDouble(sv));
									}
									catch (NumberFormatException ex)
									{
									}
			        			}
			        			else if (sv.indexOf("x") == -1)
			        			{
									try
									{
										param = new AbaqusInputParameter(name, Integer.parseInt(sv));
									}
									catch (NumberFormatException ex)
									{
									}
			        			}
	        		        	if (param != null)
	        					{
	        						params.add(param);
	        						filters.add(param.getFilterString());
	        					}
							}
						}
					}
				}
	
				k += splitLines[j].length;
	        }

            if(names.size() > 0)
	        {
                AbqLine line = new AbqLine(
                        names,
                        nameValue.split(","),
                        lineNumber - splitLines.length + 1, jobName);

                inputLines.add(line);
            }
            else if (abqLine != null)
	        {
				// When every name already existed, the names of the last matching line are reused
				// for this record.
				AbqLine line = new AbqLine(abqLine.getNames(),
						nameValue.split(","), lineNumber - splitLines.length + 1, jobName);

				inputLines.add(line);
            }
        }
		catch(NumberFormatException ex)
		{
            // Runtime callers get the exception; in GUI mode a dialog names the line and reading
            // goes on.
            if (runEnv != null)
            {
                throw ex;
            }
			
			ExceptionHandler.showSystemError(inTab, ex, "Error parsing files.",
				       "Error on line #" + lineNumber + ".");
		}
    }
    
    private AbqLine paramExists(String name)
    {
        // Linear scan over every name of every stored line; the first case-insensitive match wins.
        Iterator<AbqLine> i = inputLines.iterator();
        while (i.hasNext())
        {
        	AbqLine temp = i.next();
        	ListIterator<String[]> iterator = temp.getNames().listIterator();
        	while (iterator.hasNext())
        	{
        		String[] item = iterator.next();
        		if (item[0].equalsIgnoreCase(name))
        		{
        			
        			return temp;
        		}
        	}
        }
        return null;
    }
    
	public void setCardsArray(HashMap<String, ConfigCard> cardsArray) {
		
		this.cardsArray = cardsArray;
		
		// 26 lists for 26 letters(0-25) for fast card searching
		ArrayList <String> arrays[] = new ArrayList[26];
		
		for (int i = 0; i < arrays.length; i++)
			arrays[i] = new ArrayList<String>();
        
        // Every key needs a lower-case letter as its second character, or the bucket index leaves
        // the range 0-25.
        for(String key : cardsArray.keySet())
        {
        	arrays[key.charAt(1) - 'a'].add(key);
        }
        keysArray = new String[26][];
        for (int i = 0; i < keysArray.length; i++)
        {
        	keysArray[i] = new String[arrays[i].size()];
        	if (keysArray[i].length == 0)
        		continue;
        	for (int j = 0; j < keysArray[i].length; j++){
        		keysArray[i][j] = arrays[i].get(j);
        	}
        	// Sorting is required for the binary search in containsCard.
        	java.util.Arrays.sort(keysArray[i]);
        }
        
	}
}
