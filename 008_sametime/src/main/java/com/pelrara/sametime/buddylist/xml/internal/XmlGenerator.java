package com.pelrara.sametime.buddylist.xml.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes an XML document element by element. Each nesting level is indented by the given number
 * of spaces (0 writes everything on one line).
 */
public class XmlGenerator
{
  private Writer writer;
  private int indent;
  /**
   * Nesting level. It rises with each element left open and falls in endElement, so calls must
   * balance or indentation goes wrong.
   */
  private int depth;

  /**
   * @param header whether the document starts with the XML declaration
   */
  public XmlGenerator(Writer writer, int indent, boolean header) throws IOException
  {
    this.writer = writer;
    this.indent = indent;
    if (header)
    {
      // The declaration says UTF-8, so the writer must encode as UTF-8.
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      newLine();
    }
  }

  /**
   * Writes a start tag with the attributes; with close set the element is empty and ends here,
   * otherwise endElement ends it.
   */
  public void addElement(String name, Map attribs, boolean close) throws IOException
  {
    startLine();
    writer.write('<');
    writer.write(name);
    if (attribs != null)
    {
      for (Iterator i = attribs.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry e = (Map.Entry) i.next();
        // A null value leaves the attribute out entirely instead of writing it empty.
        if (e.getValue() != null)
        {
          writer.write(' ');
          writer.write((String) e.getKey());
          writer.write("=\"");
          writer.write(escape((String) e.getValue()));
          writer.write('"');
        }
      }
    }
    writer.write(close ? "/>" : ">");
    newLine();
    // With indent 2, an element opened at depth 1 starts with 2 spaces and its children start with
    // 4.
    if (!close)
      depth++;
  }

  /** Writes an element holding the text only. */
  public void addElement(String name, String text) throws IOException
  {
    startLine();
    writer.write('<' + name + '>');
    // text must not be null, since escape reads its length.
    writer.write(escape(text));
    writer.write("</" + name + '>');
    newLine();
  }

  public void endElement(String name) throws IOException
  {
    depth--;
    startLine();
    writer.write("</" + name + '>');
    newLine();
    // Flushed at each end tag, so output reaches the writer as each element closes.
    writer.flush();
  }

  private void startLine() throws IOException
  {
    // depth times indent spaces: depth 3 with indent 2 gives 6.
    for (int i = 0; i < depth * indent; i++)
      writer.write(' ');
  }

  private void newLine() throws IOException
  {
    // Indent 0 writes no newlines, so the whole document is one line.
    if (indent > 0)
      writer.write('\n');
  }

  private static String escape(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Escapes the characters that would end a tag or attribute. Apostrophes are left as they
      // are, so values must stay in double quotes.
      switch (c)
      {
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
