/*
 * Sends a serialized copy of each updated document to the other cluster nodes through
 * ClusterComunication once the update has finished; prepare does nothing. finish returns early
 * when no cluster instance exists or when the update is itself a replayed cluster event, found by
 * scanning the current stack trace, so a replicated write is not sent out again. The document's
 * write update lock is held while it is serialized and sent, and any failure is only logged at
 * debug level.
 */
package com.calvevel.existdb.trigger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.exist.cluster.ClusterComunication;
import org.exist.cluster.ClusterException;
import org.exist.collections.Collection;
import org.exist.collections.CollectionConfigurationException;
import org.exist.collections.triggers.FilteringTrigger;
import org.exist.collections.triggers.TriggerException;
import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.storage.lock.Lock;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;

public class RecreateDocOnUpdateTrigger extends FilteringTrigger {

    /**
     * Renders an exception's full stack trace into a string; if printing fails, an empty string
     * comes back instead of an exception.
     */
    private static String stackToString(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e2) {
            return "";
        }
    }

    // An update replayed from another cluster node has StoreClusterEvent on the call stack.
    public boolean isClusterEvent() {
        // The exception is never thrown; it only captures the current call stack, and the check is
        // a plain substring match over the whole printed trace.
        Exception e = new Exception();
        return stackToString(e).indexOf("StoreClusterEvent") != -1;
    }

    public void prepare(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
                        DocumentImpl existingDocument) throws TriggerException {
    }

    @Override
    public void configure(DBBroker broker, Collection parent,  Map parameters) throws CollectionConfigurationException {
        super.configure(broker, parent, parameters);
    }

    public void finish(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
                       DocumentImpl existingDocument) {
        ClusterComunication cluster = ClusterComunication.getInstance();
        // A null instance means no cluster is available, so the update stays local and nothing is
        // sent.
        if (cluster == null) {
            return;
        }
        if (isClusterEvent()) {
            getLogger().debug("Found isClusterEvent ignoring update");
            return;
        }
        getLogger().debug("Found isCollectionEvent handling update");

        try {
            String collection = existingDocument.getCollection().getURI().toString();
            String docUri = existingDocument.getURI().toString();
            // Held across serialization and the send so the document cannot change midway; the
            // inner finally releases it even if serialize or storeDocument throws.
            existingDocument.getUpdateLock().acquire(Lock.WRITE_LOCK);
            getLogger().debug("cluster.acquire Lock done");
            try {
                String xml = broker.getSerializer().serialize(existingDocument);
                // The serialized XML text is stored under the collection URI and the document name
                // passed to the trigger.
                cluster.storeDocument(collection, documentName.toString(), xml);
                getLogger().debug("cluster.storeDocument done");
            } finally {
                existingDocument.getUpdateLock().release(Lock.WRITE_LOCK);
                getLogger().debug("cluster.release Lock done");
            }

        } catch (ClusterException e) {
            // Failures are logged and swallowed, so the local update stands whether or not
            // replication succeeded.
            getLogger().debug("Cluster Error=" + stackToString(e));
        } catch (Exception e) {
            getLogger().debug("System Error=" + stackToString(e));
        }
    }
}
