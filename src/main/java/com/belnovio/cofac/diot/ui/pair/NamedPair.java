/*
 * Holds one or two NamedObject values and renders them as text: the first alone, or first and
 * second joined by " - " when a second is present.
 */
package com.belnovio.cofac.diot.ui.pair;

import com.belnovio.common.util.NamedObject;

public class NamedPair
{
    NamedObject first;
    NamedObject second;

    public NamedPair(NamedObject first)
    {
        this(first,null);
    }

    public NamedPair(NamedObject first,NamedObject second)
    {
        this.first=first;
        this.second=second;
    }

    public NamedObject getFirst()
    {
        return this.first;
    }

    public void setFirst(NamedObject first)
    {
        this.first=first;
    }

    public NamedObject getSecond()
    {
        return this.second;
    }

    public void setSecond(NamedObject second)
    {
        this.second=second;
    }

    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        // first must be non-null because toString is called on it directly. second may be null,
        // which the one-argument constructor always sets.
        sb.append(this.first.toString());
        if(this.second!=null)
        {
            sb.append(" - ");
            sb.append(this.second.toString());
        }
        return sb.toString();
    }
}
