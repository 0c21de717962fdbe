/*
 * Mutable tree of named XML elements built on DataMap, where each node keeps a name, attributes,
 * optional text and child nodes keyed by tag name, with several allowed per key. load parses text
 * or a file through a DOM, and parseChildren copies attributes and recurses into element children.
 * toXmlString goes the other way, rebuilding a DOM with buildNode and printing it, optionally
 * masking account numbers and restricted fields. put and setName keep a child's name equal to its
 * key in the parent. clone and copy build a deep copy.
 */
package com.solralio.etim.shared;

import com.solralio.etim.common.XmlNodes;
import com.solralio.etim.common.XmlTransformer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlElement extends DataMap<XmlElement> implements Cloneable {
	private static final Logger log=LoggerFactory.getLogger(XmlElement.class);
	
	/**
	 * Returns null for null input, otherwise a deep copy through clone; a
	 * CloneNotSupportedException is logged and turned into null.
	 */
	public static XmlElement copy(XmlElement copy) {
		try {
			return null==copy?null:(XmlElement)copy.clone();
		} catch(CloneNotSupportedException e) {
			log.error("Unexpected error: " + e);
			return null;
		}
	}
	
	public static XmlElement load(File file) throws ETIMException {
		log.trace("parse(File) ENTER.");
		try (BufferedInputStream in=new BufferedInputStream(new FileInputStream(file))) {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			// Copies the bytes the stream reports as available one at a time, repeating while more
			// remain, then decodes them as UTF-8.
			do {
				for(int available=in.available();available>0;available--)
					bytes.write(in.read());
			}while(0<in.available());
			return load(new String(bytes.toByteArray(), StandardCharsets.UTF_8), new XmlElement());
		} catch (IOException exception) {
			throw new ETIMException(exception);
		} finally {
			log.trace("parse(File) EXIT.");
		}
	}
	
	public static XmlElement load(String data) throws ETIMException {
		return load(data, new XmlElement());
	}
	
	/**
	 * Fills the given root in place and returns it. If the document has no root element, the given
	 * root is cleared and null is returned instead.
	 */
	public static XmlElement load(String data, XmlElement rootElement) throws ETIMException {
		log.trace("parse(String) ENTER.");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		try {
			Document document = XmlNodes.loadDOM(data);

			Element documentElement = document.getDocumentElement();
			if(null == documentElement) {
				rootElement.clear();
				return null;
			}
			rootElement.setName(documentElement.getNodeName());
			parseChildren(documentElement, rootElement);
			return rootElement;
		} catch (TransformerException exception) {
			log.error("parse(String) " + exception.getMessage());
			throw new ETIMException(exception);
		} finally {
			log.trace("parse(String) EXIT.");
		}
	}
	
	private static void parseChildren(Element xmlElement, XmlElement target) {
		try {
			log.trace("parseChildren(): ENTER");
			if (null == target || null == xmlElement)
				return;
			
			NamedNodeMap attrNodeMap = xmlElement.getAttributes();
			if (null != attrNodeMap)
	            for (int idx = 0; idx < attrNodeMap.getLength(); ++idx) {
	                org.w3c.dom.Node node = attrNodeMap.item(idx);
	                if (null != node && null != node.getNodeName())
	                        target.attributes.put(node.getNodeName(), null == node.getNodeValue() ? "" : node.getNodeValue());
	            }
			
			NodeList nodeList = xmlElement.getChildNodes();
			for(int i=0; i<nodeList.getLength(); i++) {
				org.w3c.dom.Node node=nodeList.item(i);
				if ((node instanceof Element) && null != node.getNodeName()) {
					XmlElement xmlChild=new XmlElement();
					xmlChild.name=node.getNodeName();
					// Each child first stores the full text content of its subtree; once children
					// are added, output and getInnerXML use those children instead.
					xmlChild.innerXML=null==node.getTextContent()?null:node.getTextContent();
					target.add(xmlChild.name, xmlChild);
					// Recurses only when the child has element descendants or attributes, so a
					// text-only leaf needs nothing more.
					if(0<((Element)node).getElementsByTagName("*").getLength() || node.hasAttributes())
						parseChildren((Element)node, xmlChild);
				}
			}
		} finally {
		log.trace("parseChildren(): EXIT");
		}
	}
	
	/**
	 * Writes the unmasked XML as UTF-8 to the named file, replacing any existing content.
	 */
	public static void store(String fileName, XmlElement rootElement) throws ETIMException {
		try {
			FileOutputStream fileOutputStream=new FileOutputStream(new File(fileName));
			fileOutputStream.write(rootElement.toXmlString(false).getBytes(StandardCharsets.UTF_8));
			fileOutputStream.close();
		} catch (IOException exception) {
			throw new ETIMException(exception);	
		}
	}
	
	/**
	 * Attribute name to value, where a missing DOM value is stored as an empty string; buildNode
	 * writes them in the map's iteration order.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>(0);
	private String name = "";
	/**
	 * Text of a leaf, which is ignored for output once the element has children.
	 */
	private String innerXML;
	/**
	 * Set by put so that setName can re-key this element inside its parent.
	 */
	private XmlElement parentElement;
	
	public XmlElement() {
		super(log);
	}
	
	public XmlElement(String name) {
		this();
		this.name=name;
	}
	
	public XmlElement(String name, String innerXML) {
		this();
		this.name=name;
		this.innerXML=innerXML;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		XmlElement clone=new XmlElement(name, innerXML);
		clone.attributes.putAll(attributes);
		for(Map.Entry<String, List<XmlElement>> entry:entryListSet())
			for(XmlElement child:entry.getValue())
				clone.add(entry.getKey(), copy(child));
		return clone;
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	public String getInnerXML() {
		// Without children, returns the stored text, possibly null. Otherwise it concatenates each
		// child's unmasked XML, so the result is markup.
		if(1>this.size()) return this.innerXML;
		StringBuilder returnValue=new StringBuilder();
		for(XmlElement xe:values())
			returnValue.append(xe.toXmlString(false));
		return returnValue.toString();
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getString(String key, String defaultValue) {
		// Returns defaultValue for a null key or a missing child; otherwise it returns the child's
		// inner XML.
		if(null == key) return defaultValue;
		XmlElement xmlElement=get(key);
		if(null==xmlElement)
			return defaultValue;
		return xmlElement.getInnerXML();
	}
	
	@Override
	public XmlElement put(String key, XmlElement value) {
		// A null value is ignored and null returned; otherwise the value takes this element as
		// parent and the key as its name before being stored.
		if(null == value)
			return null;
		value.parentElement=this;
		value.setName(key);
		return super.put(key, value);
	}
	
	@Override
	public void putString(String key, String value) {
		// A null key or value is ignored; otherwise the text is wrapped in a leaf named by the
		// key.
		if(null == key || null == value)
			return;
		this.put(key, new XmlElement(key, value));
	}
	
	@Override
	public void addString(String key, String value) {
		if(null == key || null == value)
			return;
		this.add(key, new XmlElement(key, value));
	}
	
	/**
	 * Trims the name and text here and in every descendant, and renaming through setName also
	 * re-keys descendants in their parents.
	 */
	public void sanitize() {
		setName(name.trim());
		innerXML=null == innerXML?null:innerXML.trim();
		for(XmlElement xmlElement:values())
			xmlElement.sanitize();
	}
	
	public void setInnerXML(String newValue) {
		// Null or empty text is ignored and leaves existing children in place; otherwise all
		// children are removed so the new text is what gets output.
		if(null == newValue || newValue.isEmpty()) return;
		this.clear();
		this.innerXML=newValue;
	}
	
	public void setName(String newValue) {
		String newName=null == newValue?"":newValue.trim();
		// Null becomes an empty name, and input is trimmed. When attached and the name changes
		// other than by letter case, every element stored under the old key moves to the new key;
		// a case-only change renames without moving the entry.
		if(null != parentElement && !newName.equalsIgnoreCase(name)) {
			List<XmlElement>	oldValues = parentElement.gets(name);
			parentElement.remove(name);
			parentElement.puts(newName, oldValues);
		}
		name=newName;
	}
	
	@Override
	public String toString() {
		// Elements with children print as masked XML, while leaves return their raw, unmasked
		// text.
		return size()>0?toXmlString(true):getInnerXML();
	}
	
	public String toXmlString() {
		return toXmlString(true);
	}
	
	public String toXmlString(boolean mask) {
		return toXmlString(mask, false);
	}
	
	/**
	 * Builds a fresh DOM rooted at this element's name and prints it, logging any exception and
	 * returning null. fullLength only matters when masking is on.
	 */
	public String toXmlString(boolean mask, boolean fullLength) {
		try {
			Document document=XmlNodes.createDOM(name);
			Element documentElement=document.getDocumentElement();
			XmlElement.buildNode(document, documentElement, this, mask, fullLength);
			return XmlTransformer.print(document, true);
		} catch (Exception e) {
			log.error("error building xml document: ", e);
			return null;
		}
	}
	
	private static void buildNode(Document document, Element xmlNode, XmlElement xmlElement, boolean mask, boolean fullLength) {
		if ((xmlElement.attributes != null) && !xmlElement.attributes.isEmpty()) {
			for (Map.Entry<String, String> e : xmlElement.attributes.entrySet()) {
				xmlNode.setAttribute(e.getKey(), e.getValue());
			}
		}

		// An element with children writes only those children, so its own innerXML is dropped.
		if (xmlElement.isEmpty()) {
			if (xmlElement.innerXML == null) {
				xmlNode.setTextContent("");
			} else if (!mask) {
				xmlNode.setTextContent(xmlElement.innerXML);
			} else {
				String fieldName = xmlElement.name.toUpperCase();
				if ("ACCT_NUM".equals(fieldName)) {
						
					StringBuilder sb = new StringBuilder(25);
					for (int i = 0; i < xmlElement.innerXML.length(); i++) {
						// Keeps the first character and the last four, starring the rest:
						// "1234567890123456" becomes "1***********3456", and values of five or
						// fewer characters stay unchanged.
						if (i == 0 || xmlElement.innerXML.length() - i < 5) {
							sb.append(xmlElement.innerXML.charAt(i));
						} else {
							sb.append('*');
						}
					}
			
					xmlNode.setTextContent(sb.toString());
				} else if (ETIMConstants.RESTRICTED_FIELDS.contains(fieldName)){
					int length = xmlElement.innerXML.length();
					// Writes only stars so the real length is hidden: 6 to 10 characters give 8,
					// 11 or more give 10, and 5 or fewer keep their own count.
					if (5 < length && 11 > length) {
						length = 8;
					} else if (10 < length) {
						length = 10;
					} 
					char[] masked = new char[length];
					Arrays.fill(masked, '*');
					xmlNode.setTextContent(new String(masked));
					
				} else {
					// Text over 80 characters is cut to its first 78 followed by " ...more".
					if (fullLength && xmlElement.innerXML.length() > 80) {
						xmlNode.setTextContent(xmlElement.innerXML.subSequence(0, 78) + " ...more");
					} else {
						xmlNode.setTextContent(xmlElement.innerXML);
					}
				}
			}
		} else {
			// Keys are written in sortedKeyList order, and each element under a key becomes its
			// own sibling node tagged with that key.
			for (String k : xmlElement.sortedKeyList()) {
				for (XmlElement xmlChild : xmlElement.gets(k)) {
					Element child = document.createElement(k);
					XmlElement.buildNode(document, child, xmlChild, mask, fullLength);
					xmlNode.appendChild(child);
				}
			}
		}
	}
}
