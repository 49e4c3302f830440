/*
 * Reads an update XML stream into a map from the name of each direct child element of the root to
 * that element's trimmed text.
 */
package app.core.common.update;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析更新XML：根元素下的子元素（version, name, url）
 */
public class UpdateParser {
    public HashMap<String, String> parse(InputStream inputStream) throws Exception {
        HashMap<String, String> info = new HashMap<>();
        // Malformed XML throws out of parse to the caller, and no partial map is returned.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only element children count, so whitespace text and comments are skipped. A
                // repeated name keeps the last value, and a nested element's text is joined into
                // its parent's value.
                info.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        return info;
    }
}
