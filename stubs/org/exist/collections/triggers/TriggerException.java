// Stand-in for eXist-db 1.x.
package org.exist.collections.triggers;

public class TriggerException extends Exception {
}
