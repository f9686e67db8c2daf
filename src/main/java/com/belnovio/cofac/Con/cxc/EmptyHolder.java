/*
 * Declares a package-private class with no members or behavior.
 */
package com.belnovio.cofac.Con.cxc;

class EmptyHolder {}
