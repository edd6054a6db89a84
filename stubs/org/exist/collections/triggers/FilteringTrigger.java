// Stand-in for eXist-db 1.x: the base of a trigger that a collection's configuration names.
package org.exist.collections.triggers;

import java.util.Map;

import org.apache.log4j.Logger;
import org.exist.collections.Collection;
import org.exist.collections.CollectionConfigurationException;
import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;

public abstract class FilteringTrigger {

    /**
     * Empty in this stub; eXist's FilteringTrigger.configure keeps the parent collection.
     */
    public void configure(DBBroker broker, Collection parent, Map parameters)
            throws CollectionConfigurationException {
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass());
    }

    public abstract void prepare(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
            DocumentImpl existingDocument) throws TriggerException;

    public abstract void finish(int event, DBBroker broker, Txn transaction, XmldbURI documentName,
            DocumentImpl existingDocument);
}
