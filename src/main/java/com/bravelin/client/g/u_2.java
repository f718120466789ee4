package com.bravelin.client.g;

import org.dom4j.Node;

/**
 * Reads values out of the dom4j nodes of the XML replies.
 */
public class u_2 {

    /**
     * The text of the child element called name, or null when the node is null or has no such
     * child.
     */
    public static String a(Node node, String name) {
        if (node == null) {
            return null;
        }
        Node child = node.selectSingleNode(name);
        return child == null ? null : child.getText();
    }
}
