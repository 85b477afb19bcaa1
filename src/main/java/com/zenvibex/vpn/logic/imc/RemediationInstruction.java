/*
 * Parses one XML string into instructions in a single forward pass, looking only at start tags.
 * Each instruction tag opens a new object that the following title, description, header and item
 * tags fill. Tags are matched by name alone, wherever they are nested, so an item outside an items
 * element is still collected.
 */
package com.zenvibex.vpn.logic.imc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One remediation instruction from the endpoint assessment, as charon hands it over:
 * <pre>
 * &lt;remediationinstructions&gt;
 *   &lt;instruction&gt;
 *     &lt;title&gt;..&lt;/title&gt; &lt;description&gt;..&lt;/description&gt; &lt;header&gt;..&lt;/header&gt;
 *     &lt;items&gt;&lt;item&gt;..&lt;/item&gt;...&lt;/items&gt;
 *   &lt;/instruction&gt;...
 * &lt;/remediationinstructions&gt;
 * </pre>
 */
public class RemediationInstruction {
    private String mTitle;
    private String mDescription;
    private String mHeader;
    private final List<String> mItems = new ArrayList<>();

    /**
     * Malformed XML gives the instructions read before the fault.
     */
    public static List<RemediationInstruction> fromXml(String xml) {
        List<RemediationInstruction> instructions = new ArrayList<>();
        // Stays null until the first instruction tag, so title, description, header or item tags
        // before it are ignored.
        RemediationInstruction current = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("instruction".equals(name)) {
                    current = new RemediationInstruction();
                    // Each instruction is added as soon as its tag is seen, so one that is only
                    // partly filled stays in the result if parsing stops inside it.
                    instructions.add(current);
                } else if (current != null && "title".equals(name)) {
                    // nextText reads the element's text and moves the parser to its end tag. A
                    // repeated title overwrites the earlier one, and nextText throws if the
                    // element contains child elements.
                    current.mTitle = parser.nextText();
                } else if (current != null && "description".equals(name)) {
                    current.mDescription = parser.nextText();
                } else if (current != null && "header".equals(name)) {
                    current.mHeader = parser.nextText();
                } else if (current != null && "item".equals(name)) {
                    // Items are appended in document order, and duplicates are kept.
                    current.mItems.add(parser.nextText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instructions;
    }
}
