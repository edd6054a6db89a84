// Stand-in for eXist-db 1.x: a stored XML document.
package org.exist.dom;

import org.exist.collections.Collection;
import org.exist.storage.lock.Lock;
import org.exist.xmldb.XmldbURI;
import org.w3c.dom.Document;

public class DocumentImpl {

    private final Collection collection;
    private final String name;
    /**
     * This stub wraps a separate parsed DOM, whereas eXist-db's own DocumentImpl itself implements
     * the DOM Document interface.
     */
    private final Document document;
    private final Lock updateLock = new Lock();

    public DocumentImpl(Collection collection, String name, Document document) {
        this.collection = collection;
        this.name = name;
        this.document = document;
    }

    public Collection getCollection() {
        return collection;
    }

    public XmldbURI getURI() {
        return XmldbURI.create(collection.getURI() + "/" + name);
    }

    public Lock getUpdateLock() {
        return updateLock;
    }

    public Document getDocument() {
        return document;
    }
}
