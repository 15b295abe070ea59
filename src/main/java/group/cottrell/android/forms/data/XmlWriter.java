package group.cottrell.android.forms.data;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

/**
 * A simple XML serialiser.
 */
public final class XmlWriter {
    /**
     * A stack of the open XML elements.
     */
    private Stack<String> openElements = new Stack<String>();

    /**
     * The stream being written to.
     */
    private OutputStream outputStream;

    /**
     * The writer being written to.
     */
    private Writer writer;

    /**
     * Creates a new instance of the XmlWriter class.
     *
     * @param file The file to be written
     * @throws IOException An error occurred while creating the file
     */
    public XmlWriter(@NonNull File file) throws IOException {
        // The writer and the Base64 stream in writeBase64Element both write into this one buffered
        // stream. Bytes therefore land in call order, as long as the writer is flushed before the
        // stream is used directly.
        this.outputStream = new BufferedOutputStream(new FileOutputStream(file));
        this.writer = new OutputStreamWriter(this.outputStream);
    }

    /**
     * Closes the file.
     *
     * @throws IOException An error occurred while closing the file
     */
    public void close() throws IOException {
        // A second call does nothing. Closing the writer also closes the buffered stream and the
        // file beneath it.
        if (this.writer != null) {
            this.writer.close();
            // With both fields null, checkWritable rejects every later write with an IOException.
            this.outputStream = null;
            this.writer = null;
        }
    }

    /**
     * Starts a new element.
     *
     * @param elementName The name of the new element
     * @throws IOException An error occurred while writing to the file
     */
    public void startElement(String elementName) throws IOException {
        this.startElement(elementName, null);
    }

    /**
     * Starts a new element.
     *
     * @param elementName The name of the new element
     * @param attributes  The new element's attributes
     * @throws IOException An error occurred while writing to the file
     */
    public void startElement(
            String elementName,
            HashMap<String, String> attributes)
            throws IOException {
        this.checkWritable();
        this.validateElementName(elementName);
        this.writer.append('<').append(elementName);
        this.appendAttributes(attributes);
        this.writer.append('>');
        // The name is pushed only after the whole start tag has been written. endElement pops
        // names in reverse order, so calls must nest.
        this.openElements.push(elementName);
    }

    /**
     * Ends the current element.
     *
     * @throws IOException An error occurred while writing to the file
     */
    public void endElement() throws IOException {
        this.checkWritable();
        // Stack.pop throws EmptyStackException when more elements are ended than were started.
        String elementName = this.openElements.pop();
        this.writer.append("</").append(elementName).append('>');
    }

    /**
     * Writes an element with text content.
     *
     * @param elementName The name of the new element
     * @param attributes  The new element's attributes
     * @param content     The content of the new element
     * @throws IOException An error occurred while writing to the file
     */
    public void writeElement(
            String elementName,
            HashMap<String, String> attributes,
            String content)
            throws IOException {
        this.validateElementContent(content);
        // A null content still produces a start and end tag pair, not a self-closing element.
        this.startElement(elementName, attributes);
        if (content != null) {
            this.writer.append(this.escape(content));
        }

        this.endElement();
    }

    /**
     * Writes an element with base 64 data content, streaming the encoded data
     * directly to the output stream.
     *
     * @param elementName The name of the new element
     * @param attributes  The new element's attributes
     * @param content     The content of the new element
     * @throws IOException An error occurred while writing to the file
     */
    public void writeBase64Element(
            String elementName,
            HashMap<String, String> attributes,
            byte[] content)
            throws IOException {
        this.startElement(elementName, attributes);
        // A null or empty array gives an element with no content, written as an open and close tag
        // pair.
        if (content != null && content.length > 0) {
            // flush writer before passing output stream to base 64 output stream
            this.writer.flush();

            // write base 64 encoded data to output stream, leaving the underlying stream open
            Base64OutputStream base64OutputStream =
                    new Base64OutputStream(this.outputStream, Base64.NO_WRAP | Base64.NO_CLOSE);
            // Closing the Base64 stream writes the final partial group with padding. For example,
            // 4 bytes become 8 characters ending in "==". NO_CLOSE keeps the file stream open, and
            // NO_WRAP adds no line breaks.
            try {
                base64OutputStream.write(content);
            } finally {
                base64OutputStream.close();
            }
        }

        // The closing tag goes through the writer again. This is ordered correctly because the
        // encoded bytes went straight into the shared buffered stream after the flush.
        this.endElement();
    }

    /**
     * Writes an empty element.
     *
     * @param elementName The name of the new element
     * @throws IOException An error occurred while writing to the file
     */
    public void writeEmptyElement(String elementName) throws IOException {
        // Empty elements are never pushed, so they need no matching endElement.
        this.checkWritable();
        this.validateElementName(elementName);
        this.writer.append('<').append(elementName).append("/>");
    }

    /**
     * Writes an empty element with attributes.
     *
     * @param elementName The name of the new element
     * @param attributes  The new element's attributes
     * @throws IOException An error occurred while writing to the file
     */
    public void writeEmptyElement(
            String elementName,
            HashMap<String, String> attributes)
            throws IOException {
        this.checkWritable();
        this.validateElementName(elementName);
        this.writer.append('<').append(elementName);
        this.appendAttributes(attributes);
        this.writer.append("/>");
    }

    /**
     * Throws an exception if there is currently no file open.
     *
     * @throws IOException The writer has been closed
     */
    private void checkWritable() throws IOException {
        if (this.writer == null) {
            throw new IOException("Cannot write to a close XmlWriter");
        }
    }

    /**
     * Throws an exception if the element name is empty.
     *
     * @param elementName The name of the new element
     * @throws IllegalArgumentException The element name is null or empty
     */
    private void validateElementName(String elementName) {
        if (elementName == null || elementName.length() == 0) {
            throw new IllegalArgumentException("XmlWriter cannot write empty element name");
        }
    }

    /**
     * Hook for validating element content; currently performs no checks.
     *
     * @param content The content of the element
     */
    private void validateElementContent(String content) {
    }

    /**
     * Hook for validating an attribute; currently performs no checks.
     *
     * @param name  The attributes name
     * @param value The attributes value
     */
    private void validateAttribute(String name, String value) {
    }

    /**
     * Appends the specified list of attributes to the end of the current XML declaration.
     *
     * @param attributes The attributes to append to the current XML declaration
     * @throws IOException An error occurred while writing to the file
     */
    private void appendAttributes(HashMap<String, String> attributes) throws IOException {
        // HashMap gives no fixed order, so the attribute order in the output can vary between
        // runs.
        if (attributes != null && attributes.size() > 0) {
            Set<String> keys = attributes.keySet();
            for (String key : keys) {
                String value = attributes.get(key);
                this.validateAttribute(key, value);
                this.writer.append(' ')
                        .append(key)
                        .append("=\"")
                        .append(this.escape(value))
                        .append('"');
            }
        }
    }

    /**
     * Escapes invalid characters.
     *
     * @param input The source string
     * @return A representation of the source based that avoids invalid characters
     */
    private String escape(String input) {
        // Null input returns null and empty input returns "". For example, a<b & "c" becomes
        // a&lt;b &amp; &quot;c&quot;.
        String result = null;
        if (input == null) {
            result = null;
        } else if (input.length() == 0) {
            result = "";
        } else {
            // The initial capacity is only a starting size. The builder grows when an entity
            // replaces a single character.
            StringBuilder builder = new StringBuilder(input.length());
            for (int i = 0; i < input.length(); i++) {
                char ch = input.charAt(i);
                switch (ch) {
                    case '"':
                        builder.append("&quot;");
                        break;
                    case '\'':
                        builder.append("&apos;");
                        break;
                    case '<':
                        builder.append("&lt;");
                        break;
                    case '>':
                        builder.append("&gt;");
                        break;
                    case '&':
                        builder.append("&amp;");
                        break;
                    default:
                        builder.append(ch);
                        break;
                }
            }

            result = builder.toString();
        }

        return result;
    }
}
