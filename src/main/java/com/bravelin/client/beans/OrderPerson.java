/*
 * Describes one rider of an order and builds riders from dom4j XML nodes. parseXmlToList makes a
 * new rider for each node, reads its username, usercard and eTicket children through
 * XmlNodeUtils.childText, and keeps the order of the nodes.
 */
package com.bravelin.client.beans;

import com.bravelin.client.util2.XmlNodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * One rider of an order: name, ID card number and the code of the electronic ticket. The
 * eTicket accessors are spelled geteTicket/seteTicket so that fastjson maps them to "eTicket".
 */
public class OrderPerson implements Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from computing one from the class's
     * members, so riders stored earlier still read back as long as the fields match.
     */
    private static final long serialVersionUID = 1L;

    private String username;
    private String usercard;
    private String eTicket;

    /**
     * One rider for each orderperson node, read from its child elements. A null list gives an
     * empty list.
     */
    public static List<OrderPerson> parseXmlToList(List<Node> nodes) {
        // Created even when the input is null or empty, so callers always get a list they can
        // iterate without a null check.
        List<OrderPerson> persons = new ArrayList<OrderPerson>();
        if (nodes != null) {
            for (Node node : nodes) {
                OrderPerson person = new OrderPerson();
                // Whatever childText returns for a missing child is stored as it is; this method
                // adds no default.
                person.setUsername(XmlNodeUtils.childText(node, "username"));
                person.setUsercard(XmlNodeUtils.childText(node, "usercard"));
                person.seteTicket(XmlNodeUtils.childText(node, "eTicket"));
                persons.add(person);
            }
        }
        return persons;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsercard() {
        return usercard;
    }

    public void setUsercard(String usercard) {
        this.usercard = usercard;
    }

    public String geteTicket() {
        return eTicket;
    }

    public void seteTicket(String eTicket) {
        this.eTicket = eTicket;
    }
}
