/*
 * An empty package-private class with no fields or methods.
 */
package com.belnovio.cofac.Con.actions5;

class Placeholder3 {
}
