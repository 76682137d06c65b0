package com.elranex.component.abaqus.util;

import java.math.BigDecimal;

public class Formatter {

	/**
	 * Normalizes a numeric string: trims it, drops trailing zeros of the fraction,
	 * inserts "E" before a sign-marked exponent (padding a one-digit exponent with
	 * a leading zero), removes spaces and '+' signs, and drops a zero exponent.
	 */
	public static String convert(String val) {
		String result = "";
		val = val.trim();
		// Only an "E" after the first character counts as an exponent; such values skip the
		// rewriting below but still lose '+' signs, spaces and a zero exponent.
		if(val.indexOf("E") > 0) {
			result = val;
		} else {
			// ".5" becomes "0.5".
			if(val.startsWith(".")) {
				val = "0".concat(val);
			}
	        if(val.indexOf(".") > 0) {
		        // Strips fraction zeros only while no sign appears after the first character, so
		        // exponent digits are kept: "1.500" gives "1.5", "2.0" gives "2.", but "1.50-10"
		        // is left as is.
		        while(val.endsWith("0")) {
		        	if(val.substring(1).indexOf("-") > -1 || val.substring(1).indexOf("+") > -1) {
		        		break;
		        	}
		        	val = val.substring(0, val.length() - 1);
		        }
	        }
			int op_ind = val.indexOf("+");
			int neg_ind = val.indexOf("-");
			// A leading '-' is the mantissa sign; the exponent sign is the next '-', shifted back
			// to an index into the whole string.
			if(neg_ind == 0) {
				neg_ind = val.substring(1).indexOf("-");
				if(neg_ind != -1) {
					neg_ind++;
				}
			}
			int pos_ind = 0;
			int neg_pos_ind = 0;
			if(op_ind > 0) {
				try {
					pos_ind = Integer.parseInt(val.substring(op_ind + 1));
				} catch(NumberFormatException nfe) {}
			}
			if(neg_ind > 0) {
				try {
					neg_pos_ind = Integer.parseInt(val.substring(neg_ind + 1));
				} catch(NumberFormatException nfe) {}
			}
			result = val;
			if(op_ind > 0) {
				// A one-digit exponent gets a leading zero: "1.5-3" becomes "1.5E-03" and "1.5+3"
				// becomes "1.5E+03", later "1.5E03".
				if(pos_ind < 10) {
					result = val.substring(0, op_ind) + "E" + val.substring(op_ind, op_ind + 1) + "0" + val.substring(op_ind + 1);
				} else {
					result = val.substring(0, op_ind) + "E" + val.substring(op_ind);
				}
			}
			if(neg_ind > 0) {
				if(neg_pos_ind < 10) {
					result = val.substring(0, neg_ind) + "E" + val.substring(neg_ind, neg_ind + 1) + "0" + val.substring(neg_ind + 1);
				} else {
					result = val.substring(0, neg_ind) + "E" + val.substring(neg_ind);
				}
			}
		}
		if(result.startsWith("+")) {
			result = result.substring(1);
		}
		result = result.replaceAll(" ", "");// Remove spaces from the value.
		while(result.indexOf('+') != -1)
		{
			String prefix = result.substring(0,result.indexOf('+'));
			String postfix = result.substring(result.indexOf('+')+1);
			result = prefix.concat(postfix);
		}
		// A zero exponent is dropped, so "2.5+0" ends as "2.5". An "E" at the end or a non-numeric
		// exponent is left unchanged.
		if(result.indexOf('E') != -1 )
		{
			try{
				int eIndex = result.indexOf('E');
				if((eIndex != result.length() -1) &&
						Integer.parseInt(result.substring(result.indexOf('E')+1)) == 0)
				{
					result = result.substring(0, result.indexOf('E'));
				}
			}catch(NumberFormatException nfe)
			{
			}
		}
        return result;
	}

	/**
	 *
	 * <P>
	 * Formats double. (Takes number of precision after . as the parameter.)<br>
	 * The fraction is rounded half up and padded with zeros to the given length.
	 * @param rawDouble
	 * @param numOfDigitsAfterDot
	 * @return String
	 */
    public static String format(double rawDouble, int numOfDigitsAfterDot) {

        // Example: format(2.346, 2) gives "2.35", format(1.996, 2) carries to "2.00", and
        // format(1.5, 3) pads to "1.500".
        Double result = new Double(Math.abs(rawDouble));
        String doubleString = result.toString();
        if (doubleString.indexOf('E') != -1) {
            doubleString = new BigDecimal(doubleString).toPlainString();
        }
        StringBuffer buffer = new StringBuffer();
        // intValue truncates toward zero, giving the integer part.
        int bigNumber = result.intValue();

        int fraction[] = null;
        int exponent = 0;

        int beginIndex = doubleString.indexOf('.');
        if (beginIndex != -1) {

        	// Number of digits after the decimal point cannot exceed the specified number
            String d = doubleString.substring(beginIndex + 1, doubleString.length());
            try {
                // When there are fewer digits than requested, substring throws and every available
                // digit is kept.
                fraction = toIntArray(d.substring(0, numOfDigitsAfterDot));
            } catch (Exception npe) {
                fraction = toIntArray(d);
            }

            // round up double
            try {
                // Rounds on the first dropped digit. If there is none, charAt throws and the value
                // is not rounded.
                if (d.charAt(numOfDigitsAfterDot) - 48 >= 5) {
                    if (fraction.length == 0) {
                        bigNumber += 1;
                    }
                    for (int index = fraction.length - 1; index >= 0; index--) // go
                    // backward
                    {
                        fraction[index] += 1;

                        if (fraction[index] < 10) {
                            break;
                        }
                        // A carry out of the first fraction digit goes into the integer part, and
                        // the fraction becomes all zeros.
                        if (index == 0 && fraction[index] >= 10) {
                            bigNumber += 1;
                            fraction = null;
                        } else {
                            fraction[index] = 0;
                        }
                    }
                }

            } catch (Exception npe) {
            }
            if (fraction == null) {
                // Here exponent counts the zeros appended to reach numOfDigitsAfterDot digits.
                exponent = numOfDigitsAfterDot;
            } else if (fraction.length - numOfDigitsAfterDot < 0) {
                exponent = numOfDigitsAfterDot - fraction.length;
            }
        } else {
            exponent = numOfDigitsAfterDot;
        }

        if (rawDouble < 0) {
            buffer.append('-');
        }
        buffer.append(bigNumber);
        buffer.append('.');
        if (fraction != null) {
            for (int i = 0; i < fraction.length; i++) {
                buffer.append(fraction[i]);
            }
        }
        for (int j = 1; j <= exponent; j++) {
            buffer.append(0);
        }
        return buffer.toString();
    }

    /**
     * Convert each digit character of a String to an int
     *
     * @param a
     *            String to be converted
     */
    public static int[] toIntArray(final String a) throws NumberFormatException {
        int array[] = new int[a.length()];

        for (int i = 0; i < array.length; i++) {
            // Each char minus '0'. Characters are not checked, so only digit strings give values 0
            // to 9.
            array[i] = (int) a.charAt(i) - 48;
        }
        return array;
    }

}
