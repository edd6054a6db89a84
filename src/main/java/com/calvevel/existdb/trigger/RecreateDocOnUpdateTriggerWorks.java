/*
 * Replicates each updated document to the cluster after the update finishes by serializing it and
 * passing it to ClusterComunication, skipping updates that are themselves replayed cluster events
 * found on the call stack. finish holds the document's write lock while serializing and storing,
 * and times the work: t0 and t1 are reset at the start of each call, and log reports the time
 * since each. isReplicationEnabled reads a REPLICATE property from a fixed properties file on its
 * first call and caches the result in static fields shared by all instances. Failures are printed
 * to standard error rather than propagated.
 */
package com.calvevel.existdb.trigger;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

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

public class RecreateDocOnUpdateTriggerWorks extends FilteringTrigger {

    /**
     * Static and set to true before the file is read, so a missing or unreadable file leaves
     * replication off for every later call from any instance.
     */
    public static boolean replicationInitialized = false;
    public static boolean replicationEnabled = false;
    public static final String HA_CONF_FILE_PATH = "/usr/local/exist/deviceapp.ha.conf";
    public static final String HA_CONF_PROPERTY_REPLICATE = "REPLICATE";

    // An update replayed from another cluster node has StoreClusterEvent on the call stack.
    public static boolean isClusterEvent() {
        // If printing the trace fails this returns false, so the update is treated as local and is
        // replicated.
        Exception e = new Exception();
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString().indexOf("StoreClusterEvent") != -1;
        } catch (Exception e2) {
            return false;
        }
    }

    public boolean isReplicationEnabled() {
        if (!replicationInitialized) {
            replicationInitialized = true;
            replicationEnabled = false;
            try (FileInputStream in = new FileInputStream(new File(HA_CONF_FILE_PATH))) {
                Properties props = new Properties();
                props.load(in);
                String replicationStr= props.getProperty(HA_CONF_PROPERTY_REPLICATE);
                // Only the exact text "true" enables replication; "TRUE", "yes" or an absent
                // property all leave it false.
                replicationEnabled = "true".equals(replicationStr);
                getLogger().debug("IPVS_TRIGGER: Read replication file, replication="+replicationEnabled);
            } catch (Exception e) {
                getLogger().debug("IPVS_TRIGGER: Failed to read replication file:"+HA_CONF_FILE_PATH);
            }
        }
        return replicationEnabled;
    }

    public void prepare(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
            DocumentImpl existingDocument) throws TriggerException {
    }

    @Override
    public void configure(DBBroker broker, Collection parent, Map parameters)
            throws CollectionConfigurationException {
        super.configure(broker, parent, parameters);
    }
    /**
     * t0 marks the start of the current finish call and t1 the start of the current step. Both are
     * overwritten on each call.
     */
    private long t0 = System.currentTimeMillis();
    private long t1 = System.currentTimeMillis();
    private int level = 1;

    /**
     * With t0=1000, t1=1030 and a current time of 1042, the output is "(12)ms  Total(42)ms".
     */
    private void log(String action, String docUri, int level) {
        // The trailing number is the current wall-clock time in milliseconds, appended after the
        // document URI.
        getLogger().debug(new StringBuilder().
                append("IPVS_TRIGGER:").append(action).append("(").
                append(System.currentTimeMillis() - t1).append(")ms ").append(" Total(").
                append(System.currentTimeMillis() - t0).append(")ms ").append("....").
                append(docUri).append(" ").append(System.currentTimeMillis()).toString());
    }

    public void finish(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
            DocumentImpl existingDocument) {

        ClusterComunication cluster = ClusterComunication.getInstance();
        if (cluster == null) {
            return;
        }
        if (isClusterEvent()) {
            getLogger().debug("Found isClusterEvent ignoring update");
            return;
        }
        getLogger().debug("Found isCollectionEvent handling update");
        // Reset on every call so the Total figure in log measures only this finish call.
        t0 = System.currentTimeMillis();
        t1 = System.currentTimeMillis();
        try {
            String collection = existingDocument.getCollection().getURI().toString();
            String docUri = existingDocument.getURI().toString();
            existingDocument.getUpdateLock().acquire(Lock.WRITE_LOCK);
            try {
                // Restarted after the lock is acquired, so the xmlToString step excludes any wait
                // for the lock while Total still includes it.
                t1 = System.currentTimeMillis();
                String xml = broker.getSerializer().serialize(existingDocument);

                log("xmlToString", docUri, level);
                cluster.storeDocument(collection, documentName.toString(), xml);
                // t1 is not reset between steps, so this figure also includes serialization time:
                // a 5 ms serialize and a 20 ms store log as xmlToString(5) and
                // cluster.storeDocument(25).
                log("cluster.storeDocument", docUri, level);
            } finally {
                existingDocument.getUpdateLock().release(Lock.WRITE_LOCK);
            }

        } catch (ClusterException e) {
            // Printed to standard error rather than the trigger's logger, and not rethrown.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path past the early returns, including after a caught failure, so the
            // DONE line's Total covers the whole call.
            log("DONE", existingDocument.getURI().toString(), level);
        }
    }
}
