// Stand-in for eXist-db 1.x: one database node, holding its collections.
package org.exist.storage;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.exist.collections.Collection;
import org.exist.dom.DocumentImpl;
import org.exist.xmldb.XmldbURI;

public class DBBroker {

    private final Map<String, Collection> collections = new HashMap<>();

    public Collection getOrCreateCollection(XmldbURI uri) {
        // The collection is created only in memory and takes no transaction, unlike eXist-db,
        // whose version of this call also takes a Txn.
        return collections.computeIfAbsent(uri.toString(), u -> new Collection(this, uri));
    }

    // Returns null if this node has no such collection.
    public Collection getCollection(XmldbURI uri) {
        return collections.get(uri.toString());
    }

    public Serializer getSerializer() {
        return new Serializer();
    }

    public static class Serializer {

        public String serialize(DocumentImpl doc) throws TransformerException {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(doc.getDocument()), new StreamResult(out));
            return out.toString();
        }
    }
}
