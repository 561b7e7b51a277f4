package com.dalvivik.common.firmware;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A firmware image file: the 4 bytes "FWIM", an int count, then count times {UTF name, int offset,
 * int length}, big-endian as DataOutputStream writes it. Offsets count from the start of the file,
 * and the entries' data follow the table.
 */
public class FirmwareImage {

  public static final String MAGIC = "FWIM";

  public static class ImageEntry {
    public String name;
    public int offset;
    public int length;
  }

  private File file;
  private Vector entries = new Vector();

  public FirmwareImage(File file) throws IOException {
    this.file = file;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      if (!MAGIC.equals(new String(in.readNBytes(4), StandardCharsets.ISO_8859_1))) {
        throw new IOException(" Not a firmware image: " + file.getName());
      }
      for (int count = in.readInt(); count > 0; count--) {
        ImageEntry entry = new ImageEntry();
        entry.name = in.readUTF();
        entry.offset = in.readInt();
        entry.length = in.readInt();
        entries.addElement(entry);
      }
    }
  }

  /**
   * The image's entries, in table order.
   */
  public Vector getEntries() {
    return entries;
  }

  public byte[] readData(int offset, int length) throws IOException {
    byte[] data = new byte[length];
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      in.seek(offset);
      in.readFully(data);
    }
    return data;
  }
}
