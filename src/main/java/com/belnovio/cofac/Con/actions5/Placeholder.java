/*
 * Declares an empty package-private class with no members.
 */
package com.belnovio.cofac.Con.actions5;

class Placeholder {
}
