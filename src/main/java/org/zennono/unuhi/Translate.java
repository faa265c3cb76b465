/*
 * Reads an RTF file from a fixed path into a styled document, converts it with ToWiki and prints
 * the wiki text.
 */
package org.zennono.unuhi;

import java.io.FileInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class Translate {

  /**
   * Main entry point
   */
  public static void main(String[] args) {
    try {
      RTFEditorKit rtf = new RTFEditorKit();
      StyledDocument doc = new DefaultStyledDocument();
      FileInputStream rtfFile = new FileInputStream("C:\\src\\src\\RTFTest1.rtf");
      rtf.read(rtfFile, doc, 0);
      String output = new ToWiki(doc).makeWikiText();
      System.out.println("output:\n" + output);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Exits with status 0 even after a failure, because exceptions are only printed.
    System.exit(0);
  }

}
