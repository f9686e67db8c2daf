package com.belnovio.cofac.util.sort;

import java.util.Comparator;

/**
 * <p>Comparator that compares Objects as String in so-called "natural" order. It
 * is suitable for list and array display when numbers embedded in text should
 * be in numeric order.
 *
 * <p>example: Given a list in "natural" order of:
 * <pre>
 * Test 1
 * Test 2
 * Test 12
 * Test 13
 * Test 14
 * Test 15
 * </pre>
 *
 * <p>Note: Sorting a list may require numerous iterations. Boosting performance can be
 * achieved by making the <code>toText</code> method as efficient as possible.
 *
 * @param <T> The Object parameter to compare as String.
 */
public class NaturalOrderComparator<T> implements Comparator<T>
{

    /**
     * Only ASCII 0 to 9 count as digits; other Unicode digits compare as text.
     */
    private final boolean isDigit(char ch)
    {
        return ch >= 48 && ch <= 57;
    }

    /**
     * Returns the longest run of only digits or only non-digits starting at i. i must be below
     * length, so the run is never empty.
     */
    private final String readChunk(String val, int length, int i)
    {
        StringBuilder sb = new StringBuilder();
        char ch = val.charAt(i);

        sb.append(ch);
        i++;

        if (isDigit(ch))
        {
            for ( ; i < length; i++)
            {
                ch = val.charAt(i);
                if (!isDigit(ch))
                {
                    break;
                }
                sb.append(ch);
            }
        }
        else
        {
            for ( ; i < length; i++)
            {
                ch = val.charAt(i);
                if (isDigit(ch))
                {
                    break;
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Compares the result of the <code>toText(Object)</code> method for both Objects
     * @param o1 an Object to compare
     * @param o2 the other Object to compare against o1
     * @return less-than 0 if o1 is less than o2. greater than 0 if o1 is greater than o2. If o1 and o2
     * are equal in value then 0 is returned.
     */
    @Override
    public int compare(T o1, T o2)
    {
        String s1, s2;
        s1 = toText(o1);
        s2 = toText(o2);

        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();

        while (thisMarker < s1Length && thatMarker < s2Length)
        {

            String thisChunk = readChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = readChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them
            // numerically
            int result = 0;
            // Digit runs compare by length first, then by the first differing digit. "Test 12"
            // follows "Test 2", and "007" follows "12" because leading zeros add length.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0)))
            {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0)
                {
                    for (int i = 0; i < thisChunkLength; i++)
                    {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            }
            else
            {
                // Text runs, and a digit run against text, use String.compareTo, which is
                // case-sensitive and sorts digits before letters.
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // All shared chunks matched, so the shorter string sorts first, for example "a" before
        // "a1".
        return s1Length - s2Length;
    }

    /**
     * Retrieves the String representation of Object <code>o</code> for use in the comparison of
     * this class' overriden <code>compare(T o1, T o2)</code> method. Override this method to achieve any
     * sorting priority of natural order types other than text.
     * @param o Object to retrieve String representation from. The default method returns <code>o.toString()</code>
     * @return the String representation of <code>o</code> otherwise <code>o.toString()</code>.
     */
    public String toText(T o)
    {
        // A null element throws NullPointerException here.
        return o.toString();
    }
}
