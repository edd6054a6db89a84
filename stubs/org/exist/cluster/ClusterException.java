// Stand-in for eXist-db 1.x: a document that a cluster node refused.
package org.exist.cluster;

public class ClusterException extends Exception {

    public ClusterException(String message) {
        super(message);
    }
}
