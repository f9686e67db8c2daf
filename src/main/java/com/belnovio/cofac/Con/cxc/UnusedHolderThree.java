package com.belnovio.cofac.Con.cxc;

/**
 * Declares an empty package-private class that has no fields or methods.
 */
class UnusedHolderThree {
}
