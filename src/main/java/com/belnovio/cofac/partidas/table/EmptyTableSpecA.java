/*
 * Declares an empty package-private class that has no members and no behaviour.
 */
package com.belnovio.cofac.partidas.table;

class EmptyTableSpecA {

}
