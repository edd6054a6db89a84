// Stand-in for eXist-db 1.x: stores a document sent by a cluster node on a peer node.
package org.exist.cluster;

import org.exist.collections.Collection;
import org.exist.storage.DBBroker;
import org.exist.xmldb.XmldbURI;

public class StoreClusterEvent {

    // The peer's own triggers run inside this call, with this class on the call stack.
    public static void execute(DBBroker peer, String collectionName, String documentName, String xml)
            throws ClusterException {
        Collection collection = peer.getCollection(XmldbURI.create(collectionName));
        if (collection == null) {
            throw new ClusterException("No collection " + collectionName);
        }
        try {
            collection.store(documentName, xml);
        } catch (Exception e) {
            throw new ClusterException(e.toString());
        }
    }
}
