package com.belnovio.cofac.Con.cxc;

/**
 * Empty class with no members.
 */
class PlaceholderHolder {
}
