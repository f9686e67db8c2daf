/*
 * Mutable holder for a database server, port and password, bound to one DatabaseOwnerCheckAction.
 */
package com.belnovio.cofac.Con.actions7;

final class DatabaseParams {
    String dbServer;
    String dbPort;
    String dbPassword;
    final DatabaseOwnerCheckAction owner;

    DatabaseParams(DatabaseOwnerCheckAction owner) {
        this.owner = owner;
    }
}
