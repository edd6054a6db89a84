/*
 * Builds two in-memory nodes, each with a /db/test collection, and installs the trigger class
 * named by the first argument on both. The second node is made the first node's only cluster peer.
 * Each further argument is a file stored on the first node, and after each store the peer's copy
 * is printed.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.log4j.BasicConfigurator;
import org.exist.cluster.ClusterComunication;
import org.exist.collections.Collection;
import org.exist.storage.DBBroker;
import org.exist.xmldb.XmldbURI;

// Plays eXist-db's part: the first node stores each file, its cluster peer receives it.
public class Example {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        DBBroker node = new DBBroker();
        DBBroker peer = new DBBroker();
        XmldbURI uri = XmldbURI.create("/db/test");
        Collection local = node.getOrCreateCollection(uri);
        Collection remote = peer.getOrCreateCollection(uri);
        local.addTrigger(args[0], new HashMap());
        remote.addTrigger(args[0], new HashMap());
        ClusterComunication.join(peer);
        // Starts at 1 because args[0] is the trigger class name; a repeated file name reaches the
        // triggers as an update (event 1).
        for (int i = 1; i < args.length; i++) {
            Path file = Path.of(args[i]);
            String name = file.getFileName().toString();
            local.store(name, Files.readString(file));
            System.out.println("Peer holds " + name + ": "
                    + peer.getSerializer().serialize(remote.getDocument(name)));
        }
    }
}
