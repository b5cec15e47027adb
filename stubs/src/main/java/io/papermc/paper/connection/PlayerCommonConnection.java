// Stand-in for Paper's PlayerCommonConnection (not Paper's code).
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
