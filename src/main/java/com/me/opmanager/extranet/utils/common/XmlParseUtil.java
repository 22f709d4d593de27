/*
 * Builds small DOM elements, either from a Properties object or as a standalone copy of an
 * existing element. Each call makes a fresh empty document, so returned elements never share an
 * owner document.
 */
package com.me.opmanager.extranet.utils.common;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlParseUtil {

    /**
     * An element named tag with an attribute for each property.
     */
    public static Element createNodeFromProperties(Properties properties, String tag) {
        // The element is created but not appended, so its owner document has no root element.
        Element element = newDocument().createElement(tag);
        // Keys and values are cast to String, so a Properties holding other object types throws
        // ClassCastException.
        properties.forEach((key, value) -> element.setAttribute((String) key, (String) value));
        return element;
    }

    /**
     * A copy of the element as the root element of a document of its own.
     */
    public static Element createDocElement(Element element) {
        Document document = newDocument();
        // importNode with deep set to true copies the whole subtree into the new document and
        // leaves the original element unchanged.
        document.appendChild(document.importNode(element, true));
        return document.getDocumentElement();
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
