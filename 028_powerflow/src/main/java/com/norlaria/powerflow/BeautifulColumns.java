/*
 * Lays out rows of text cells as aligned columns: addLine stores each row as strings and raises
 * the per-column maximum length, and toString pads every cell but a row's last so the next column
 * starts at one offset in every row, joining cells with singleSeparator.
 */
package com.norlaria.powerflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeautifulColumns
{
	ArrayList<ArrayList<String>>			lines 				=	new ArrayList<ArrayList<String>>();
	List<Integer>							maxLengths 			=	new ArrayList<Integer>();
	int										maxColumns			=	-1;
	public String							singleSeparator		=	",";

	public BeautifulColumns()
	{
	}

	public BeautifulColumns addLine(String... columns)
	{
		// Update max column data
		if (columns.length > maxColumns)
		{
			// Add new rows
			for (int i = maxColumns; i < columns.length; i++)
				maxLengths.add(0);
			maxColumns = columns.length;
		}
		for (int i = 0; i < columns.length; i++)
			maxLengths.set(i, Math.max(maxLengths.get(i), columns[i].length()));

		// The varargs array is copied into a new list, unlike the ArrayList overload, which stores
		// the caller's own list.
		lines.add(new ArrayList<String>(Arrays.asList(columns)));
		return this;
	}

	public BeautifulColumns addLine(ArrayList<String> columns)
	{
		// Update max column data
		if (columns.size() > maxColumns)
		{
			// Add new rows
			for (int i = maxColumns; i < columns.size(); i++)
				maxLengths.add(0);
			maxColumns = columns.size();
		}
		for (int i = 0; i < columns.size(); i++)
			maxLengths.set(i, Math.max(maxLengths.get(i), columns.get(i).length()));

		lines.add(columns);
		return this;
	}

	public BeautifulColumns addLine(double[] values)
	{
		// Update max column data
		if (values.length > maxColumns)
		{
			// Add new rows
			for (int i = maxColumns; i < values.length; i++)
				maxLengths.add(0);
			maxColumns = values.length;
		}

		ArrayList<String> stringArray =	new ArrayList<String>();

		for (int i = 0; i < values.length; i++)
		{
			String value = Double.toString( values[i] );
			maxLengths.set(i, Math.max(maxLengths.get(i), value.length()));
			stringArray.add(value);
		}

		lines.add(stringArray);
		return this;
		}

	public void print()
	{
		System.out.println(toString());
	}

	public String toString()
	{
		StringBuilder sb   = new StringBuilder(65535);

		for (List<String> list : lines)
		{
			for (int i = 0; i < list.size(); i++)
			if (i < list.size() - 1)
			{
				sb.append(list.get(i));
				sb.append(singleSeparator);
				// Pad width is max minus length plus one: with max 5, "abc" gets 3 spaces after
				// the separator and the longest cell gets 1, so the next cells line up.
				sb.append(String.format( "%1$" + (maxLengths.get(i) -(list.get(i).length()-1))  + "s", ""));
			}
			else
			{
				sb.append(list.get(i));
			}
			sb.append(String.format("%n"));
		}

		return sb.toString();
	}


	private String pad(String fill,int length)
	{
		String result = fill;

		while (result.length() < length)
			result = result + " ";

		return result;
	}
}
