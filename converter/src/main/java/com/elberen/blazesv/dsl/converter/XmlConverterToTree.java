/*
 * Flattens an XML sample body into a list of SampleBodyTreeNode entries in depth-first document
 * order, each with a sequential id and the id of its parent. traverse parses the string, strips
 * whitespace-only text and emits the root as id 1. processNode and appendNode then recurse through
 * the child elements, and getParentId resolves each parent key against originalList. traverse
 * never resets the id counter or the two lists, so one instance serves one input; a second call
 * appends to the earlier result and continues numbering.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.entity.api.dto.dsl.SampleBodyTreeNode;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlConverterToTree {
    private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(XmlConverterToTree.class);

    /**
     * Last id handed out. It starts at 1 because both root branches in traverse use id 1, so the
     * first appended element gets 2.
     */
    int index = 1;
    /**
     * Returned by traverse; its entries carry the resolved parent id.
     */
    List<SampleBodyTreeNode> finalList;
    /**
     * Lookup list for getParentId; its entries hold the parent key string but no parent id.
     */
    List<SampleBodyTreeNode> originalList;

    public XmlConverterToTree() {
        this.finalList = new LinkedList<>();
        this.originalList = new LinkedList<>();
    }

    public List<SampleBodyTreeNode> traverse(String xmlInput) {

        Document doc;

        try {
            doc = RrPairToGenericConverter.getDocumentBuilder().parse(new InputSource(new StringReader(xmlInput)));

            // Whitespace between tags would otherwise count as child nodes, which would break the
            // single-child test below and the leaf detection in appendNode.
            if (doc != null && doc.getDocumentElement() != null) {
                removeEmptyNodes(doc);
            }

            // A root whose only child is non-empty text or CDATA, for example <msg>hi</msg>,
            // becomes a single LEAF with text "hi". An element child has a null node value, so it
            // falls through to the NODE branch.
            if (doc != null && doc.getDocumentElement() != null && doc.getDocumentElement().getChildNodes() != null && doc.getDocumentElement().getChildNodes().getLength() == 1 && doc.getDocumentElement().getChildNodes().item(0).getNodeValue() != null && doc.getDocumentElement().getChildNodes().item(0).getNodeValue().length() > 0) {
                String leafText = doc.getDocumentElement().getChildNodes().item(0).getNodeValue().trim();
                SampleBodyTreeNode blazeSampleBodyTreeNode = new SampleBodyTreeNode(1, doc.getDocumentElement().getNodeName(), "LEAF", null, leafText, 0, -1);
                originalList.add(blazeSampleBodyTreeNode);
                finalList.add(blazeSampleBodyTreeNode);
            } else if (doc != null && doc.getDocumentElement() != null) {
                String nodeName = "";
                if (doc.getDocumentElement().getNodeName() != null && doc.getDocumentElement().getNodeName().length() > 0) {
                    nodeName = doc.getDocumentElement().getNodeName();
                }
                SampleBodyTreeNode blazeSampleBodyTreeNode = new SampleBodyTreeNode(1, nodeName, "NODE", null, null, 0, -1);
                originalList.add(blazeSampleBodyTreeNode);
                finalList.add(blazeSampleBodyTreeNode);
                // The parent key is the root name followed by its id, for example "order1", the
                // same form getParentId builds from each entry.
                processNode(doc.getDocumentElement(), doc.getDocumentElement().getNodeName() + index);
            }

        } catch (SAXException | ParserConfigurationException | IOException | XPathExpressionException e) {
            logger.debug("Failed to parse sample body xml value or string has non-xml");
            throw new IllegalArgumentException(com.elberen.blazesv.dsl.converter.exception.ExceptionMessages.INVALID_XML);
        }

        return finalList;
    }

    private void removeEmptyNodes(Document doc) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        NodeList emptyTextNodes = (NodeList)
                xpath.evaluate("//text()[normalize-space(.)='']", doc,
                        XPathConstants.NODESET);

        for (int i = 0; i < emptyTextNodes.getLength(); i++) {
            Node emptyTextNode = emptyTextNodes.item(i);
            emptyTextNode.getParentNode().removeChild(emptyTextNode);
        }
    }

    private void processNode(Node node, String parentName) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                appendNode(child, parentName);
            } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                appendNode(child, parentName);
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                appendNode(child, parentName);
            }
        }
    }

    private void appendNode(final Node node, String parentName) {
        String nodeType = "NODE";
        String leafText = null;

        // Elements with no children, such as <a/>, are skipped and use up no id.
        if (node.hasChildNodes()) {

            index++;

            // Only the first child decides the type. In <n>42</n> the first child is text, so the
            // node becomes a LEAF with "42". A first child that is an element has a null node
            // value, so the node stays NODE.
            if (node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null && node.getFirstChild().getNodeValue().trim().length() > 0) {
                nodeType = "LEAF";
                leafText = node.getFirstChild().getNodeValue().trim();
            }

            SampleBodyTreeNode blazeTreeNode = new SampleBodyTreeNode(index, node.getNodeName(), nodeType, parentName, leafText);

            originalList.add(blazeTreeNode);

            // Example: for <order><item>..</item></order>, item gets id 2 and parent key "order1".
            // That matches the root entry ("order" + 1), so parentId becomes 1.
            int parentId = getParentId(originalList, parentName);

            SampleBodyTreeNode blazeTreeNodeFinal = new SampleBodyTreeNode(index, node.getNodeName(), nodeType, parentName, leafText, parentId, -1);

            finalList.add(blazeTreeNodeFinal);

            // index still equals this node's id here, so its children receive this node's key
            // before the recursion advances the counter.
            processNode(node, node.getNodeName() + index);
        }
    }

    /**
     * Scans in insertion order and returns the id of the first entry whose name followed by id
     * equals the key. It returns 0 when nothing matches, the same parent id the root is given.
     */
    private static int getParentId(List<SampleBodyTreeNode> sampleBodyTreeNodes, String parentNodeName) {
        for (SampleBodyTreeNode sampleBodyTreeNode : sampleBodyTreeNodes) {
            final String nameId = sampleBodyTreeNode.getName() + sampleBodyTreeNode.getId();
            if (nameId.equals(parentNodeName)) {
                return sampleBodyTreeNode.getId();
            }
        }
        return 0;
    }
}
