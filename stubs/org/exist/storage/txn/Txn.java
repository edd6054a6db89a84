// Stand-in for eXist-db 1.x: a transaction, handed to the triggers.
package org.exist.storage.txn;

public class Txn {
}
