// Stand-in for eXist-db 1.x: this node's link to the other nodes of its cluster.
package org.exist.cluster;

import org.exist.storage.DBBroker;

public class ClusterComunication {

    private static ClusterComunication instance;

    private final DBBroker[] peers;

    private ClusterComunication(DBBroker[] peers) {
        this.peers = peers;
    }

    // Null until this node joins a cluster.
    public static ClusterComunication getInstance() {
        return instance;
    }

    // Joining with no peers leaves the cluster.
    public static void join(DBBroker... peers) {
        instance = peers.length == 0 ? null : new ClusterComunication(peers);
    }

    public void storeDocument(String collection, String documentName, String xml) throws ClusterException {
        for (DBBroker peer : peers) {
            StoreClusterEvent.execute(peer, collection, documentName, xml);
        }
    }
}
