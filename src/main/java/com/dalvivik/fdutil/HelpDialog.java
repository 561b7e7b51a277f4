/*
 * Reads the whole text at the URL as UTF-8 into a read-only text area inside a scroll pane, and
 * places the modeless dialog over its owner with WindowLocator. If reading fails, the exception's
 * message is shown in place of the text.
 */
package com.dalvivik.fdutil;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.dalvivik.window.WindowLocator;

/**
 * Shows the text at a URL over the frame, scrollable and read-only.
 */
public class HelpDialog extends JDialog {

  public HelpDialog(Frame owner, URL helpURL) {
    super(owner, "Help");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    JTextArea helpText = new JTextArea();
    helpText.setEditable(false);
    try (InputStreamReader reader = new InputStreamReader(helpURL.openStream(), StandardCharsets.UTF_8)) {
      helpText.read(reader, helpURL);
    } catch (IOException e) {
      helpText.setText(e.getMessage());
    }
    getContentPane().add(new JScrollPane(helpText));
    WindowLocator.placeWindow(owner, this);
  }
}
