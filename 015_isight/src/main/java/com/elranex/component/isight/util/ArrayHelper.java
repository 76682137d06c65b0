package com.elranex.component.isight.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class will be used by other isight components classes
 * to manage the creating, sorting, and displaying of arrays.
 */

public class ArrayHelper 
{

  /* ---------------------------------------------------------------------
      Name:       	sortParameters
      Parameters:	ArrayList pList, a list of parameter names
      Description:	sorts parameters into scalars and arrays and maps
      each array name to its dimension.
    --------------------------------------------------------------------- */  
  public static final ArrayList sortParameters(ArrayList pList)
  {
    // ArrayList to hold final sorted objects.
    ArrayList sortedList = new ArrayList();
    // Scalars keep their input order; only the array components are sorted.
    ArrayList sortedScalars = new ArrayList();
    ArrayList sortedArrays = new ArrayList();

    String currName = null;
    
    for (int i = 0; i < pList.size(); i++)
    {
      currName = (String) pList.get(i);
      if (ArrayHelper.isArrayVar(currName))
      {
        sortedArrays.add(currName);
      }
      else
        sortedScalars.add(currName);
    }
    
    Collections.sort(sortedArrays);
    
    // Create a HashMap that holds each array name and its corresponding dimension.
    HashMap dimArrayHTable = saggrigateArray(sortedArrays);
    
    // The result is always two elements: index 0 is the scalar name list, index 1 is a HashMap
    // from array name to int[] sizes. For example, "x", "a[0][1]" and "a[2][0]" give [x] and
    // {a=[3,2]}.
    sortedList.add(sortedScalars);
    sortedList.add(dimArrayHTable);
    
    return sortedList;
  }
  
  /* ---------------------------------------------------------------------
        Name:       	saggrigateArray
        Parameters:	ArrayList arrays, a list of array component names
        Description:	groups the components by array name and creates a
                HashMap table with the array name as key and its
                dimension as the entry
    --------------------------------------------------------------------- */  
  public static final HashMap saggrigateArray(ArrayList arrays)
  {
    HashMap result = new HashMap();
    ArrayList currList = null;
    
    String currName = null;
    String startingName = null;
    
    // Group the components of each array name into one list,
    // i.e array1[0][2][4],array1[0][2][3]  will be one list 
    // and array3[0][1][0],array3[0][1][1] will be another list.
    for (int i = 0; i < arrays.size(); i++)
    {
      currName = (String) arrays.get(i);
      
      // Names are matched without regard to case, so "A[0]" and "a[1]" fall into one group.
      startingName = getArrayName(currName);
      
      // On a match, the key already stored is returned, so the group keeps the spelling seen first
      // after sorting.
      if ( (startingName = ArrayHelper.checkExistenseInHashMap(result, startingName)) != null)
      {
        currList = (ArrayList) result.get(startingName);
        currList.add(currName);
      }
      else
      {
        currList = new ArrayList();
        currList.add(currName);
        // Recomputed because the failed lookup above set startingName to null.
        startingName = getArrayName(currName);
        result.put(startingName, currList);
      }
    }
    
    // Now create HashMap that holds the array name and it's corresponding dimension,
    // created from its array value list.
    HashMap dimArrayHTable = new HashMap();
    ArrayList tempList = new ArrayList(result.keySet());
    for (int i = 0; i < tempList.size(); i++)
    {
      currName = (String) tempList.get(i);
      dimArrayHTable.put(currName, ArrayHelper.getArrayDimension((ArrayList) result.get(currName)));
    }
    
    return dimArrayHTable;
  }
  
  /* ---------------------------------------------------------------------
    Name:       	getArrayName
    Parameters:	arrayValue - a string value of the array value
    Description:	gets the name of the array
  --------------------------------------------------------------------- */    
  public static final String getArrayName(String arrayValue)
  {
    // Callers pass only names that passed isArrayVar; with no '[' this is -1 and substring throws.
    int pos = arrayValue.indexOf('[');
    
    // just get the part before the first '[' of the array value.
    return new String(arrayValue.substring(0, pos));
  }
  
  
  /* ---------------------------------------------------------------------
      Name:       	isArrayVar
      Parameters:	String var, a variable name
      Description:	determines if the variable name is a scalar
        or an array.
    --------------------------------------------------------------------- */  
  public static final boolean isArrayVar(String var)
  {
    char buffer[] = var.toCharArray();
    String intValue = "";
    boolean lookForEnd = false;
    boolean signCount = false;
    
    // Rejects names that start with '[' or ']' or end with '['.
    if (( var.indexOf("[") == 0) || 
      (var.indexOf("]") == 0) ||
      (var.lastIndexOf("[") == (var.length() - 1)))
    {
      return false;
    }
    
    for (int i = 0; i < buffer.length; i++)
    {
      if (lookForEnd)
      {
        // Reaching the end before ']' means an unclosed bracket, so the name is not an array.
        while (buffer[i] != ']')
        {
          intValue += buffer[i];
          
          i++;
          if (i >= buffer.length)
            return false;
        }
        
        try
        {
          // Each index must parse as a non-negative int: "a[2][3]" is accepted, while "a[-1]" and
          // "a[x]" are rejected.
          if (Integer.parseInt(intValue) < 0)
            return false;
        }
        catch (Exception e)
        {
          return false;
        }
        intValue = "";
        lookForEnd = false;
      }
      
      if (buffer[i] == '[')
      {
        lookForEnd = true;
        signCount = true;
      }
    }
    
    // A name with no '[' at all is a scalar.
    if (!signCount) return false;
    
    return true;
  }
  
  
   
  /* ---------------------------------------------------------------------
      Name:       	getArrayDimension
      Parameters:	ArrayList eList, an List of array names
      Description:	finds the size of an array by finding the maximum
        dimension size of each group of array components.
    --------------------------------------------------------------------- */  
  public static final int[] getArrayDimension(ArrayList eList)
  {
    // Sorts eList in place, so the caller's list is reordered.
    int[] resultArray = null;
    
    // sort the array list first.
    Collections.sort(eList);
    
    // Create a copy of the array list and select sort it based on 
    // length.
    ArrayList tempCopy = new ArrayList(eList);
    // After the length sort the last entry is one of the longest, and it decides the number of
    // dimensions.
    ArrayHelper.selectSortLength(tempCopy);
    
    String currArrayToken = null;
    StringTokenizer st = null;
    
    boolean foundSign = false;
    String intValue = "";
    
    int charPos = -1;
    
    for (int i = 0; i < eList.size(); i++)
    {
      currArrayToken = (String) eList.get(i);
      
      // Now tokenize (use '[' as delimited )the longest array on the list 
      // so we know how many dimensions.
      st = new StringTokenizer((String) tempCopy.get(tempCopy.size() - 1), "[");
      
      // The token count by '[' minus one is the dimension count: "a[1][2]" splits into "a", "1]",
      // "2]", giving 2.
      if (resultArray == null)
      {
        // Create the resultArray (size == no. of tokens -1).
        resultArray = new int[st.countTokens() - 1];
        
        for (int j = 0; j < resultArray.length; j++)
          resultArray[j] = 0;
      }
      
      char buffer[] = currArrayToken.toCharArray();
      
      // go through the dimensions and find the maximum of 
      // each one.
      for (int j = 0; j < buffer.length; j++)
      {
        // This is what you encounter when buffer[j] is a number.
        if (foundSign)
        {         
          while (buffer[j] != ']')
          {
            intValue += buffer[j];
            j++;
          }
          
          // Keeps the largest index seen for each dimension across all components.
          if (resultArray[charPos] < Integer.parseInt(intValue))
            resultArray[charPos] = Integer.parseInt(intValue);
            
          intValue = "";
          foundSign = false;
        }
        
        // This is when '[' is encountered.
        if ( (buffer[j] == '['))
        {
          foundSign = true;
          charPos++;
        }
      }
      // The dimension counter restarts for each component.
      charPos = -1;
    }
    
    // increment array values.
    for (int j = 0; j < resultArray.length; j++)
      resultArray[j] = resultArray[j] + 1;
      
    return (resultArray);
  }
   

  /* ---------------------------------------------------------------------
      Name:       	getArrayDimension
      Parameters:	elist, an array name
      Description:	gets the dimension of the components of the array
    --------------------------------------------------------------------- */  
  public static final int[] getArrayDimension(String eList)
  {
    int[] resultArray = null;
    
    String currArrayToken = eList;
    StringTokenizer st = null;
    
    boolean foundSign = false;
    String intValue = "";
    
    int charPos = -1;
    
    // Now tokenize (use '[' as delimited ) the array name
      // so we know how many dimensions.
      st = new StringTokenizer(eList, "[");
      
      if (resultArray == null)
      {
        // Create the resultArray (size == no. of tokens -1).
        resultArray = new int[st.countTokens() - 1];
        
        for (int j = 0; j < resultArray.length; j++)
          resultArray[j] = 0;
      }
      
      char buffer[] = currArrayToken.toCharArray();
      
      // go through the dimensions and find the maximum of 
      // each one.
      for (int j = 0; j < buffer.length; j++)
      {
        // This is what you encounter when buffer[j] is a number.
        if (foundSign)
        {         
          while (buffer[j] != ']')
          {
            intValue += buffer[j];
            j++;
          }
          
          if (resultArray[charPos] < Integer.parseInt(intValue))
            resultArray[charPos] = Integer.parseInt(intValue);
            
          intValue = "";
          foundSign = false;
        }
        
        // This is when '[' is encountered.
        if ( (buffer[j] == '['))
        {
          foundSign = true;
          charPos++;
        }
      }
      
    return (resultArray);
    
  }
  
  /* ---------------------------------------------------------------------
      Name:       	checkExistenseInHashMap
      Parameters:	hTable - HashMap,
              eList - array name
      Description:	checks if this array name is already a key in the
        HashMap, ignoring case, and returns the matching key.
    --------------------------------------------------------------------- */  
  public static final String checkExistenseInHashMap(HashMap hTable, String eList)
  {
    // A null or empty map always gives null.
    if ( (hTable != null) &&
      (hTable.size() > 0))
    {
      String tempEntry = null;
      ArrayList hList = new ArrayList(hTable.keySet());
      
      for (int i = 0; i < hList.size(); i++)
      {
        tempEntry = (String) hList.get(i);
        if ((eList.equalsIgnoreCase(tempEntry)))
          return tempEntry;
      }
      
      return null;
    }
    else
      return null;
  }
  
  /* ---------------------------------------------------------------------
      Name:       	selectSortLength
      Parameters:	pList - List
      Description:	sorts (in place) the array based on length of string
    --------------------------------------------------------------------- */  
  public static final void selectSortLength(ArrayList pList)
  {
    // Selection sort by string length, shortest first. Entries of equal length may be reordered,
    // so only the lengths at each end can be relied on.
    String temp;
    int minindex;
    
    for (int i = 0; i < (pList.size() - 1); i++)
    {
      minindex = i;
      
      for (int j = (i + 1); j < pList.size(); j++)
      {
        if (((String)(pList.get(j))).length() < ((String)(pList.get(minindex))).length())
        {
          minindex = j;
        }
      }
      
      temp = (String) pList.get(minindex);
      pList.set(minindex, pList.get(i));
      pList.set(i, temp);
    }
  }
}
