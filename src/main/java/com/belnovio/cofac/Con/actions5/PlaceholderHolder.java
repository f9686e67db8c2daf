/*
 * Declares an empty package-private class that has no fields and no methods.
 */
package com.belnovio.cofac.Con.actions5;

class PlaceholderHolder {}
