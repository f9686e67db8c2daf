/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belnovio.cofac.Con.actions2;

class Placeholder {
}
