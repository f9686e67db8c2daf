package com.belnovio.cofac.Con.actions6;

// Class without members.
class EmptyMarker
{
}
