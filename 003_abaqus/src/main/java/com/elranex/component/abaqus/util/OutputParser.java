package com.elranex.component.abaqus.util;

import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RuntimeEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class OutputParser {
	private static final transient Class CLASS = OutputParser.class;
	
	public static AbaqusExtraction parseOutput(InputStream in, BufferedReader configFile, RuntimeEnv sdkHooks) {
		return parseOutput(in, sdkHooks, readConfigFile(configFile));
	}
		
	public static AbaqusExtraction parseOutput(InputStream in, RuntimeEnv sdkHooks, Map<String, ConfigEntry> configMap) {
		//Create lists to store the parameter data and filter strings of the output
		List paramList = new ArrayList();
		Set filterStringSet = new HashSet();
		
		//Use readers to read the output file
		InputStreamReader fileReader = new InputStreamReader(in);
		BufferedReader data = new BufferedReader(fileReader);
		
		//Read in the file line by line
		try {
			String line;
			String paramName;
			String paramBase="";
			AbaqusParameter param;
			Map nameDuplicateMap = new HashMap();
			ConfigEntry config=null;
			String[] naming=null;
			String[] format=null;
			String[] maxNaming=null;
			String[] minNaming=null;
			List header=new ArrayList();
			boolean body=false;
			boolean maxMinBody=false;
			int newlineCount=0;
			boolean loading=false;
			boolean set=false;
			int tablesPerRow=1;
			int lastTable=0;
			int lineNum=0;
			String extra=null;
			boolean minMaxTotalsOnly = false;
			
			//Read the first line of the file
			line = data.readLine();
			
			//Read the rest of the lines until end of file
			while(line!=null) {
								
				//Reset line and attempt to find a matching config header from config file
				if(!body&&!maxMinBody) {																					
					if(configMap.containsKey(line.trim().replaceAll("\\s+"," "))) {
						
						//If a match is found...
						config = configMap.get(line.trim().replaceAll("\\s+"," "));
						
						//Store config options
						maxNaming = config.getMaxProperties();
						minNaming = config.getMinProperties();
						header = config.getTableHeader();				
						minMaxTotalsOnly=config.getMinMaxOnly();

					//If no matching header is found, but a header is still being checked (header via last read line)...
					} else {
						if(!header.isEmpty() && !line.trim().equals(((String)header.get(0)))) {
							//...clear the header list and wait for the next config header							
							header = new ArrayList(); 
						}										
					}
					
					//If a header is being checked...
					if(header.size()>=1) {
						//...then remove the first line.  If there are no lines left in the header, then we're in the body of a table.
						header.remove(0); 
						if(header.isEmpty()) {
							body=true;
							set=false;
						}
					}
				
				} else {
					//Body/maxMinBody case
					if(line.trim().equals("")) {
						//If line is blank then increment empty line hit counter.  Two empty lines in a row indicates the end of the table; reset flags
						newlineCount++;						
						if (newlineCount > 1) 
							if(lastTable==lineNum-1)
								newlineCount--;
							else if(!loading || (loading && !set)) {
								newlineCount=0;
								body=false;
								loading=false;
								if(minNaming!=null || maxNaming!=null)
									maxMinBody=true;
							}
						
						//Remember the last blank line that was not preceded by newly added parameters
						if(!set) lastTable=lineNum;
						set=false;
						
					} else {
						// body case						
						format=config.getFormatProperties();
						naming=config.getNamingProperties();
						tablesPerRow=config.getTablesPerRow();
						if("@@\\n".equals(naming[naming.length-1]))					
							loading=true;
						paramBase="";
						
						//Detect special cases
						if(line.trim().startsWith("MAXIMUM") || line.trim().startsWith("MINIMUM")) {
							//Begin max / min case
							if(loading)
								maxMinBody=true;
						}
						if(line.toUpperCase().indexOf("ALL VALUES IN THIS TABLE ARE ZERO")==-1) {
							//Break up line in contents based on format specifier
							if(!maxMinBody) {
								//Table body case
								for(int i=0; i<tablesPerRow; i++) {
									for(int k=0; k<format.length ; k++) {
										String lineStr="";
										naming[k] = naming[k].trim();
										format[k] = format[k].trim();
										char formatChar=format[k].charAt(0);
										int formatNum=-1;
										if(format[k].length()>1) //-1 is for 1.arrays 2.Non-numbers/non-formating chars('i','s','r')
											formatNum=Integer.parseInt(format[k].substring(1));

										if(line.length() > formatNum) {
											//String recognized by presence of space instead of by a set # of characters
											if (formatNum==-1) {
												String newLine = line.trim();
												int space = newLine.indexOf(' ');
												if(space != -1) {													
													lineStr = newLine.substring(0,space);
													line = newLine.substring(space);
												} else {
													lineStr = newLine.trim();
													line = "";
												}
											} else {
												lineStr = line.substring(0, formatNum);
												line = line.substring(formatNum);
											}
										} else {
											lineStr = line.trim();
										}
										
										if (naming[k].startsWith("<<") && naming[k].endsWith(">>")) {
											//Indicate array header
											paramBase = paramBase + "_" + lineStr.trim();
										} else 
											if (!naming[k].equals("") && !(lineStr.trim().equals("")) && !lineStr.trim().equalsIgnoreCase("E")){
												String backOn="";
												backOn = config.getName() + paramBase;
												if (!backOn.equals(""))
													backOn = backOn + "_";
												if(lineStr.indexOf('e')!=-1 || lineStr.indexOf('E')!=-1) {													
													lineStr = Formatter.convert(lineStr);
												}
												
												param=null;
												paramName = backOn + naming[k];
												if(nameDuplicateMap.get(paramName)==null) {
													nameDuplicateMap.put(paramName,new Integer(1));
												} else {
													int nameCounter = ((Integer)nameDuplicateMap.get(paramName)).intValue();
													nameDuplicateMap.put(paramName,new Integer(nameCounter+1));
													paramName = paramName+"_"+nameCounter;
												}
												
												if (formatChar == 'i') {
													param = new AbaqusParameter(paramName,Integer.parseInt(lineStr.trim()));
												} else if (formatChar == 'r') {
													param = new AbaqusParameter(paramName,Double.parseDouble(lineStr));
												} else if (formatChar == 's') {
													param = new AbaqusParameter(paramName,lineStr);									 
												}												
												set=true; //Indicate param list has been added to this iteration
												
												if (!minMaxTotalsOnly ||
														(paramName.indexOf("TOTAL") != -1 || paramName.indexOf("total")!=-1 || paramName.indexOf("Total")!=-1))
												{
													paramList.add(param);
													filterStringSet.add(param.getFilterString());
												}
											}
									}
									if(line.length() > config.getTableSpace()) {
										paramBase = "";
										line = line.substring(config.getTableSpace());
									}
								}
							} else {
								//minMax Case
								String maxMin="";								
								String[] headerNames=null;
								if(line.trim().startsWith("MAXIMUM")) {
									maxMin="MAX";
									headerNames=maxNaming;
									maxNaming=null;
								} if(line.trim().startsWith("MINIMUM")) {
									maxMin="MIN";
									headerNames=minNaming;
									minNaming=null;
									maxMinBody=false;
									newlineCount=0;
								}

								//Break up line into contents based on format specifier; Strip returned contents of spaces
								if(headerNames!=null) {
									for(int j=0; j<2; j++) {
										String storeLine =null;										
										if(extra==null)
											extra = line;
										line = extra;
										for(int i=0; i<format.length ; i++) {
											char formatChar=format[i].charAt(0);
											int formatNum=-1;
											if(format[i].length()>1) //-1 is for 1.arrays 2.Non-numbers/non-formating chars('i','s','r')
												formatNum=Integer.parseInt(format[i].substring(1));
											if(line.length() > formatNum) {
												//String recognized by presence of space instead of by a set # of characters
												if (formatNum==-1) {
													line = line.trim();
													if(!line.startsWith("AT NODE")) {
														int space = line.indexOf(' ');
														if(space != -1) {													
															storeLine = line.substring(0,space);
															line = line.substring(space);
														} else {
															storeLine = line.trim();
														}
													} else {
														storeLine = "AT NODE";
														line=line.substring(7);														
													}
												} else {
													storeLine = line.substring(0, formatNum);
													line = line.substring(formatNum);
												}
											} else {
												storeLine = line.trim();
											}
											String num2="";
											if(j>0) num2="_NUMBER";
											if(!(headerNames[i].trim().equals(""))) {
												param=null;		
												paramName = config.getName() + "_" + headerNames[i] + "_" + maxMin + num2;
												if(nameDuplicateMap.get(paramName)==null) {
													nameDuplicateMap.put(paramName,new Integer(1));
												} else {
													int nameCounter = ((Integer)nameDuplicateMap.get(paramName)).intValue();												
													nameDuplicateMap.put(paramName,new Integer(nameCounter+1));
													paramName = paramName+"_"+nameCounter;
												}

												if (formatChar == 'i' || j > 0) {
													param = new AbaqusParameter(paramName,Integer.parseInt(storeLine.trim()));
												} else if (formatChar == 'r') {
													param = new AbaqusParameter(paramName,Double.parseDouble(storeLine));
												} else if (formatChar == 's') {
													param = new AbaqusParameter(paramName,storeLine.trim());
												}								
												
												paramList.add(param);
												filterStringSet.add(param.getFilterString());
											}
										}										
										set=true;
										if(j==0) {
											line = data.readLine();	
											lineNum++;
											if(line != null && !line.trim().equals("")) {
												extra = line;	
											}
											else {
												//Keep the blank line so it is processed again
												extra = line;
												break;
											}
										} else
											extra=null;
									}
								}
							}//End maxMin case
						}//end availability check
					}//end body/blank detection
				}//end main line case					
				//Reset save line and read next line
				if(extra==null) {
					line = data.readLine();							
					lineNum++;
				} else {
					line=extra;
					extra=null;
					lineNum--;
				}
				
			}//End while loop (read of file)
			
		//If an IOException occurs, log error message
		} catch (IOException ioException){
			
			SysLog.log(3,ioException,
				   ResMgr.getMessage(CLASS, 0x6A7B, "Error parsing output file"));
		}
		
		return new AbaqusExtraction(paramList, filterStringSet);
	}

	private static Map<String, ConfigEntry> readConfigFile(BufferedReader configReader) {
		Map configMap = new HashMap();				
		String line;
		String header="";
		ConfigEntry entry;
		List headerList=new ArrayList();
		String[] naming=null;
		String[] format=null;
		String[] maxNaming=null;
		String[] minNaming=null;
		boolean startParsing=false;
		boolean readingHeader=false;
		boolean minMaxTotalsOnly=false;
		int tables = 1;
		int space = 0;
		if(configReader==null) {
			configReader = new BufferedReader(new StringReader(DefaultConfig.getDefaultConfig()));
		}
		
		
		
		try {
			//Read in all lines of the configuration file
			line = configReader.readLine();
			while(line!=null) {
				//If I find the beginning of the OUTPUT EXTRACTIONS section go; break at end of section
				if(line.toUpperCase().trim().equals("OUTPUT EXTRACTIONS"))
					startParsing = true;
				if(line.toUpperCase().trim().equals("ODB EXTRACTIONS"))
					break;
				
				if(startParsing&&!line.startsWith("#")) {
					if(line.trim().startsWith("HEADER:")) {
						headerList = new ArrayList();
						tables = 1;
						space = 0;
						header = line.trim().substring(line.trim().indexOf("HEADER:") + 7).trim();												
						
						if(header.indexOf("TABLES:") != -1 && header.indexOf("SPACE:") != -1) {
							header = header.trim();
							String[] headerTokens = header.split(" +");
							header = headerTokens[0];
							String storeTables = line.trim().substring(line.trim().indexOf("TABLES:")+7,line.trim().indexOf("SPACE:")).trim();
							tables  = Integer.parseInt(storeTables);
							String storeSpace = line.trim().substring(line.trim().indexOf("SPACE:")+6).trim();
							space = Integer.parseInt(storeSpace);							
						}
						readingHeader = true;
					} else if(line.trim().startsWith("NAMING:")) {
						readingHeader = false;
						naming = line.substring(line.indexOf("NAMING:") + 7).split(",");
					} else if(line.trim().startsWith("MAXIMUM:")) {						
						maxNaming = line.substring(line.indexOf("MAXIMUM:") + 8).split(",");
					} else if(line.trim().startsWith("MINIMUM:")) {						
						minNaming = line.substring(line.indexOf("MINIMUM:") + 8).split(",");
					} else if(line.trim().startsWith("MINMAXTOTALSONLY")) {
						minMaxTotalsOnly=true;
					} else if(line.trim().startsWith("FORMAT:")) {
						format = line.substring(line.indexOf("FORMAT:") + 7).split(",");
						// Check that naming.size() == format.size() or naming.size() == (format.size() + 1 && naming[naming.size-1] == "@@\\n")
						if ((format.length != naming.length) && 
						    (naming.length != format.length + 1 || !"@@\\n".equals(naming[naming.length - 1]))){
							String fullHeader = "";
							for (int i = 0; i < headerList.size(); i++ ){
								fullHeader += (String)headerList.get(i) + "\n";
							}
							JOptionPane.showMessageDialog(null,
			    					"Discrepancy between naming and formatting options " + 
			    					"\nin Abaqus Configuration File under table header: \n\n" 
			    						+ fullHeader + 
			    					"\nNAMING size: " + naming.length + 
			    					"\nFORMAT size: " + format.length,
			    					ResMgr.getMessage(CLASS, 0x170, "Parsing Error"),
			    					JOptionPane.WARNING_MESSAGE);
						}
						else {
							entry = new ConfigEntry(header, headerList, naming, format, maxNaming, minNaming, tables, space, minMaxTotalsOnly);
							String configKey = ((String)headerList.get(0)).trim().replaceAll("\\s+", " ");
							configMap.put(configKey, entry);
							format=null;
							maxNaming=null;
							minNaming=null;
							minMaxTotalsOnly=false;
						}
					} else if(readingHeader) {
						headerList.add(line.trim());
					}
				}				
				
				line = configReader.readLine();							
			}
			
		//If an IOException occurs, log error message
		} catch (IOException ioException){
			SysLog.log(3,ioException,
					   ResMgr.getMessage(CLASS, 0xA2B1, "Error reading config file"));
		}
		
		return configMap;
	}
}
