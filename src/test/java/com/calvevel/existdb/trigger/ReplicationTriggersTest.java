/*
 * Runs both trigger classes through the same two-node setup as the example and checks them from
 * the outside: what the peer ends up holding, the exact lines the triggers log, whether update
 * locks are freed after a refused store, and how the replication switch file is read. start builds
 * the cluster and captures the trigger's log, peerHolds reads the replicated document back, and
 * tearDown detaches the captured appenders.
 */
package com.calvevel.existdb.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.exist.cluster.ClusterComunication;
import org.exist.collections.Collection;
import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.xmldb.XmldbURI;
import org.junit.After;
import org.junit.Test;

public class ReplicationTriggersTest {

    private static final XmldbURI TEST = XmldbURI.create("/db/test");
    /**
     * In the expected logs IGNORED falls between the lock line and the storeDocument line, that
     * is, while the peer is storing the forwarded copy.
     */
    private static final String HANDLED = "Found isCollectionEvent handling update\n";
    private static final String IGNORED = "Found isClusterEvent ignoring update\n";

    private final StringWriter log = new StringWriter();
    /**
     * One peer per test instance; a second start in the same test gets the same peer collection
     * back from getOrCreateCollection and adds another trigger to it.
     */
    private final DBBroker peer = new DBBroker();

    // As the example joins them; the peer refuses documents unless peerHasCollection.
    private Collection start(Class<?> trigger, boolean peerHasCollection) throws Exception {
        // %m%n keeps only the message and a line break, which the exact comparisons rely on; local
        // and peer triggers share this class logger, so both nodes' lines interleave here.
        Logger.getLogger(trigger).addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
        Collection local = new DBBroker().getOrCreateCollection(TEST);
        local.addTrigger(trigger.getName(), new HashMap());
        if (peerHasCollection) {
            peer.getOrCreateCollection(TEST).addTrigger(trigger.getName(), new HashMap());
        }
        // Only the peer is listed, so storeDocument targets the peer alone and never the new local
        // node.
        ClusterComunication.join(peer);
        return local;
    }

    private String peerHolds() throws Exception {
        return peer.getSerializer().serialize(peer.getCollection(TEST).getDocument("a.xml"));
    }

    @After
    public void tearDown() {
        // Removes the appenders that start attached, so class loggers stop writing into writers of
        // finished tests.
        LogManager.resetConfiguration();
    }

    @Test
    public void storedAndUpdatedDocumentReachesPeerUnderLock() throws Exception {
        Collection local = start(RecreateDocOnUpdateTrigger.class, true);
        local.store("a.xml", "<a>1</a>");
        local.store("a.xml", "<a>2</a>");
        // The default JAXP transformer prefixes an XML declaration, hence endsWith rather than
        // equals.
        assertTrue(peerHolds().endsWith("<a>2</a>"));
        // The first store is event 0 and the second is event 1, yet both must log these same five
        // lines.
        String once = HANDLED + "cluster.acquire Lock done\n" + IGNORED + "cluster.storeDocument done\n"
                + "cluster.release Lock done\n";
        assertEquals(once + once, log.toString());
    }

    @Test
    public void worksReplicatesWithTimingLines() throws Exception {
        start(RecreateDocOnUpdateTriggerWorks.class, true).store("a.xml", "<a><b/></a>");
        assertTrue(peerHolds().endsWith("<a><b/></a>"));
        // Digits become N before comparing, so any timing values match; every timing line ends
        // with this tail.
        String times = "(N)ms  Total(N)ms ..../db/test/a.xml N\n";
        assertEquals(HANDLED + "IPVS_TRIGGER:xmlToString" + times + IGNORED
                + "IPVS_TRIGGER:cluster.storeDocument" + times + "IPVS_TRIGGER:DONE" + times,
                log.toString().replaceAll("\\d+", "N"));
    }

    @Test
    public void nodeInNoClusterSendsNothing() throws Exception {
        for (Class<?> trigger : new Class<?>[] {RecreateDocOnUpdateTrigger.class, RecreateDocOnUpdateTriggerWorks.class}) {
            Collection local = start(trigger, true);
            // join with no peers sets the instance to null, so the node leaves the cluster before
            // storing.
            ClusterComunication.join();
            local.store("a.xml", "<a/>");
            assertNull(peer.getCollection(TEST).getDocument("a.xml"));
        }
        // Neither trigger may log anything without a cluster, not even the HANDLED line.
        assertEquals("", log.toString());
    }

    @Test
    public void refusedDocumentIsReportedAndUnlocked() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard error; the finally block restores it even when an assertion fails.
        System.setErr(new PrintStream(printed, true));
        try {
            // The peer has no /db/test here, so StoreClusterEvent throws ClusterException back
            // into each trigger.
            DocumentImpl doc = start(RecreateDocOnUpdateTrigger.class, false).store("a.xml", "<a/>");
            DocumentImpl works = start(RecreateDocOnUpdateTriggerWorks.class, false).store("a.xml", "<a/>");
            // isLocked reports a hold by any thread, so this fails if either trigger kept its lock
            // after the refusal.
            assertFalse(doc.getUpdateLock().isLocked() || works.getUpdateLock().isLocked());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Cluster Error=org.exist.cluster.ClusterException"));
        assertTrue(printed.toString().contains("org.exist.cluster.ClusterException"));
        assertTrue(log.toString().contains("IPVS_TRIGGER:DONE"));
    }

    @Test
    public void replicationSwitchIsReadOnceAndOnlyByTrue() throws Exception {
        File conf = new File(RecreateDocOnUpdateTriggerWorks.HA_CONF_FILE_PATH);
        // Skips the test when a real file is already at that path, so it is neither overwritten
        // nor deleted.
        assumeFalse(conf.exists());
        File dir = conf.getParentFile();
        // Remembered so that finally removes the directory only when this test created it.
        boolean madeDir = dir.mkdirs();
        RecreateDocOnUpdateTriggerWorks trigger = new RecreateDocOnUpdateTriggerWorks();
        try {
            assertEquals(false, readAfterReset(trigger));
            Files.writeString(conf.toPath(), "REPLICATE=true\n");
            assertEquals(true, readAfterReset(trigger));
            Files.writeString(conf.toPath(), "REPLICATE=TRUE\n");
            // No reset here: the previously read true is returned even though the file has
            // changed.
            assertEquals(true, trigger.isReplicationEnabled());
            // After a reset REPLICATE=TRUE reads as false, while REPLICATE=true read as true.
            assertEquals(false, readAfterReset(trigger));
        } finally {
            conf.delete();
            if (madeDir) {
                dir.delete();
            }
            // Leaves the switch uninitialised so the next caller reads the file afresh.
            RecreateDocOnUpdateTriggerWorks.replicationInitialized = false;
        }
    }

    private boolean readAfterReset(RecreateDocOnUpdateTriggerWorks trigger) {
        // Clearing both statics makes isReplicationEnabled read the file again instead of
        // returning its cached value.
        RecreateDocOnUpdateTriggerWorks.replicationInitialized = false;
        RecreateDocOnUpdateTriggerWorks.replicationEnabled = false;
        return trigger.isReplicationEnabled();
    }
}
