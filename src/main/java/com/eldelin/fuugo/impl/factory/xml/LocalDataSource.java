package com.eldelin.fuugo.impl.factory.xml;

import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.HomeScreenValidator;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML form of the home-screen feed, read as the JSON feed it mirrors: each element is the
 * JSON key it is named after, its attributes are string fields, and elements named after the
 * feed's arrays (pages, sections, content, txt, img, ...) add one entry each, a text-only one as
 * a string. For example {@code <feed update_interval="300"><pages type="page:generic" uid="page-1">
 * <txt title="Home"/></pages></feed>}.
 */
public class LocalDataSource implements HomeScreenValidator {

    private static final List<String> ARRAYS = Arrays.asList(
            "pages", "sections", "content", "txt", "img", "tags", "sub", "clips", "seasons", "related", "contents");

    private final FeedJsonParser feed = new FeedJsonParser();

    @Override
    public boolean isValid(String source) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(source))).getDocumentElement();
            return feed.isValid(toJson(root).toString());
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public void accept(HomeScreen screen) {
        feed.accept(screen);
    }

    private static JSONObject toJson(Element element) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            object.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                Object value = child.hasAttributes() || hasElements(child) ? toJson(child) : child.getTextContent().trim();
                if (ARRAYS.contains(child.getTagName())) {
                    if (!object.has(child.getTagName())) {
                        object.put(child.getTagName(), new JSONArray());
                    }
                    object.getJSONArray(child.getTagName()).put(value);
                } else {
                    object.put(child.getTagName(), value);
                }
            }
        }
        return object;
    }

    private static boolean hasElements(Element element) {
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            if (element.getChildNodes().item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }
}
