/*
 * Finds the text of one child element in dom4j nodes, answering null instead of failing when the
 * node or the child is missing.
 */
package com.bravelin.client.util2;

import org.dom4j.Node;

/**
 * Reads values out of the dom4j nodes of the XML replies.
 */
public class XmlNodeUtils {

    /**
     * The text of the child element called name, or null when the node is null or has no such
     * child.
     */
    public static String childText(Node node, String name) {
        if (node == null) {
            return null;
        }
        // selectSingleNode reads name as an XPath expression relative to node, so a path such as
        // a/b also works, and the first match is taken.
        Node child = node.selectSingleNode(name);
        return child == null ? null : child.getText();
    }
}
