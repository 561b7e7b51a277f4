/*
 * Shows an undecorated window with the product's splash image above a black text area listing the
 * context's about lines. The constructor builds, sizes and centers the window, then attaches one
 * shared mouse listener and one key listener to both the window and the text area. It closes on a
 * mouse press, on Escape or Enter, or when a background thread finishes its sleep and hides and
 * disposes it on the event thread.
 */
package com.dalvivik.product;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.dalvivik.window.WindowLocator;

 /**
 * Display a window containing the product splash image and product information.
 * It closes on a mouse click, Escape or Enter, or after a delay.
 */

public class AboutDialog extends JWindow {
  final int splashDelayMs = 15000;

  MouseListener mouseListener = new MouseAdapter() {
    public void mousePressed(MouseEvent e) {
      setVisible(false);
      dispose();
      e.consume();
    }
  };

  KeyListener keyListener = new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE  || e.getKeyCode() == KeyEvent.VK_ENTER){
        setVisible(false);
        dispose();
      }
      e.consume();
    }
  };


  public AboutDialog(Frame parent, AppContext context){
    super(parent);
    Container contentPane = getContentPane();
    // The splash path is looked up as a class resource, so a path starting with a slash, as the
    // product classes set, is resolved from the classpath root.
    Image splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
        context.getSplashImage()));
    JLabel splashLabel = new JLabel(new ImageIcon(splashImage));
    contentPane.add(splashLabel, BorderLayout.NORTH);
    JTextArea infoText = new JTextArea();
    String[] aboutDialogInfo = context.getAboutLines();
    contentPane.add(infoText, BorderLayout.SOUTH);
    infoText.setForeground(Color.white);
    infoText.setBackground(Color.black);
    infoText.setFont(new Font("Dialog", Font.BOLD, 13));
    infoText.setEditable(false);
	infoText.append("\n");
    for (int i=0;i < aboutDialogInfo.length; i++){
		// Null entries, such as lines a product leaves unset, are skipped.
		if (aboutDialogInfo[i] != null) {
      infoText.append("   " + aboutDialogInfo[i] + "\n");  //add spaces to separate from left border
		}
	}
    // Packing first gives the window its real size, which both centering methods read.
    this.pack();
    if (parent != null) {
      WindowLocator.centerOnFrame(parent, this);
    }
    else {
      WindowLocator.centerOnScreen(this);
    }
    this.addKeyListener(keyListener);
    this.addMouseListener(mouseListener);
    // The text area fills the lower region and receives its own input events, so it needs the
    // listeners too.
    infoText.addKeyListener(keyListener);
    infoText.addMouseListener(mouseListener);

    // schedule destruction of my self
    final Runnable hideAction = new Runnable() {
      public void run() {
        AboutDialog.this.setVisible(false);
        AboutDialog.this.dispose();
      }
    };
    // Runs off the event thread so the sleep does not freeze the interface; the countdown starts
    // at construction, not when the window is shown.
    Runnable delayTask = new Runnable() {
      public void run() {
        try {
          Thread.sleep(splashDelayMs);
          SwingUtilities.invokeAndWait(hideAction);
        }
        catch (Exception ex) {
          // An interrupted sleep or a failed invocation only prints the trace, and the window then
          // stays until clicked or closed by key.
          ex.printStackTrace();
        }
      }
    };
    new Thread(delayTask, "SplashThread").start();
  }
}
