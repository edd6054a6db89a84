// Stand-in for eXist-db 1.x: a database path.
package org.exist.xmldb;

public class XmldbURI {

    private final String uri;

    private XmldbURI(String uri) {
        this.uri = uri;
    }

    public static XmldbURI create(String uri) {
        return new XmldbURI(uri);
    }

    @Override
    public String toString() {
        return uri;
    }
}
