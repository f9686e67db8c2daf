/*
 * Declares an empty package-private class that has no members.
 */
package com.belnovio.cofac.nomina.ui;

class UnusedHolder
{
}
