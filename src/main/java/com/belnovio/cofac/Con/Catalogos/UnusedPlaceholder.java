/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belnovio.cofac.Con.Catalogos;

class UnusedPlaceholder {

}
