// Stand-in for eXist-db 1.x: a collection of XML documents and the triggers configured on it.
package org.exist.collections;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.exist.collections.triggers.FilteringTrigger;
import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Collection {

    private final DBBroker broker;
    private final XmldbURI uri;
    private final List<FilteringTrigger> triggers = new ArrayList<>();
    private final Map<String, DocumentImpl> documents = new HashMap<>();

    public Collection(DBBroker broker, XmldbURI uri) {
        this.broker = broker;
        this.uri = uri;
    }

    public XmldbURI getURI() {
        return uri;
    }

    public DocumentImpl getDocument(String name) {
        return documents.get(name);
    }

    // As a collection's configuration does: loads the trigger class by its name and configures it.
    public void addTrigger(String className, Map parameters) throws Exception {
        FilteringTrigger trigger = (FilteringTrigger) Class.forName(className).getDeclaredConstructor().newInstance();
        trigger.configure(broker, this, parameters);
        triggers.add(trigger);
    }

    // A new name is a store (event 0), a known name an update (event 1).
    public DocumentImpl store(String name, String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        DocumentImpl existing = documents.get(name);
        int event = existing == null ? 0 : 1;
        Txn transaction = new Txn();
        XmldbURI documentName = XmldbURI.create(name);
        for (FilteringTrigger trigger : triggers) {
            trigger.prepare(event, broker, transaction, documentName, existing);
        }
        DocumentImpl doc = new DocumentImpl(this, name, document);
        documents.put(name, doc);
        for (FilteringTrigger trigger : triggers) {
            trigger.finish(event, broker, transaction, documentName, doc);
        }
        return doc;
    }
}
