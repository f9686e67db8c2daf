/*
 * Empty package-private class with no members and no behaviour.
 */
package com.belnovio.cofac.config.dialogs;

class Placeholder {
}
