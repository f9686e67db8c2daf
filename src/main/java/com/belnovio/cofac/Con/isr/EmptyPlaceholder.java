/*
 * Declares a package-private class with no members and no behaviour.
 */
package com.belnovio.cofac.Con.isr;

class EmptyPlaceholder
{
}
