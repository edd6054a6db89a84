// Stand-in for eXist-db 1.x.
package org.exist.collections;

public class CollectionConfigurationException extends Exception {
}
