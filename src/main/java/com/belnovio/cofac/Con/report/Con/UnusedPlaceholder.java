/*
 * Declares an empty package-private class with no declared members or behaviour.
 */
package com.belnovio.cofac.Con.report.Con;

class UnusedPlaceholder {
}
