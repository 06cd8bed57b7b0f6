// Stand-in for the host platform: streaming XML writer.
package org.jkiss.utils.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes elements and attributes straight to a writer. Attributes go to the element started last,
 * before any child of it is started.
 */
public class XMLBuilder {

    private final Writer writer;
    private final Deque<Element> elements = new ArrayDeque<>();
    private boolean beautify;

    public XMLBuilder(Writer writer, String encoding) throws IOException {
        this.writer = writer;
        writer.write("<?xml version=\"1.0\" encoding=\"" + escape(encoding) + "\"?>");
    }

    /**
     * Puts each element on its own line, indented by its depth.
     */
    public void setBeautify(boolean beautify) {
        this.beautify = beautify;
    }

    public Element startElement(String name) throws IOException {
        Element parent = elements.peek();
        if (parent != null && parent.tagOpen) {
            writer.write('>');
            parent.tagOpen = false;
        }
        newLine(elements.size());
        writer.write('<');
        writer.write(name);
        Element element = new Element(name);
        elements.push(element);
        return element;
    }

    /**
     * Writes nothing for a null value.
     */
    public void addAttribute(String name, String value) throws IOException {
        if (value == null) {
            return;
        }
        Element element = elements.peek();
        if (element == null || !element.tagOpen) {
            throw new IllegalStateException("No element to add attribute '" + name + "' to");
        }
        writer.write(' ');
        writer.write(name);
        writer.write("=\"");
        writer.write(escape(value));
        writer.write('"');
    }

    public void addAttribute(String name, boolean value) throws IOException {
        addAttribute(name, String.valueOf(value));
    }

    public void flush() throws IOException {
        writer.flush();
    }

    private void newLine(int depth) throws IOException {
        if (beautify) {
            writer.write('\n');
            writer.write("    ".repeat(depth));
        }
    }

    private static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An element being written; closing it ends the element.
     */
    public class Element implements AutoCloseable {
        private final String name;
        private boolean tagOpen = true;

        private Element(String name) {
            this.name = name;
        }

        @Override
        public void close() throws IOException {
            if (elements.peek() != this) {
                throw new IllegalStateException("Element '" + name + "' is not the innermost open element");
            }
            elements.pop();
            if (tagOpen) {
                writer.write("/>");
            } else {
                newLine(elements.size());
                writer.write("</");
                writer.write(name);
                writer.write('>');
            }
        }
    }
}
