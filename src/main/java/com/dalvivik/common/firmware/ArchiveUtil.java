/*
 * Sorts a file into one of the TYPE_ codes by its first four bytes, and unpacks a zip or gzip
 * archive into temporary files. listArchiveContent hands each entry's stream to extract, which
 * runs getFileType on the copied file. An entry that is itself an archive therefore comes back
 * typed ZIP or GZIP and is not opened further here.
 */
package com.dalvivik.common.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tells firmware files and archives apart by their content, and unpacks archives.
 */
public class ArchiveUtil {

  public static final int TYPE_UNREADABLE = 0;
  public static final int TYPE_UNKNOWN = 1;
  public static final int TYPE_FIRMWARE_IMAGE = 2;
  public static final int TYPE_ZIP = 9;
  public static final int TYPE_GZIP = 10;
  public static final int TYPE_EMPTY = 13;

  public static int getFileType(String path) {
    String head;
    try (InputStream in = new FileInputStream(path)) {
      // readNBytes stops early at end of file, so a file shorter than four bytes gives a shorter
      // string. ISO-8859-1 maps each byte to one char, so the comparisons below are byte for byte.
      // A file that cannot be opened gives TYPE_UNREADABLE.
      head = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      return TYPE_UNREADABLE;
    }
    if (head.isEmpty()) {
      return TYPE_EMPTY;
    } else if (head.equals("PK\3\4")) {
      return TYPE_ZIP;
    } else if (head.startsWith("\u001f\u008b")) {
      return TYPE_GZIP;
    } else if (head.equals(FirmwareImage.MAGIC)) {
      return TYPE_FIRMWARE_IMAGE;
    }
    return TYPE_UNKNOWN;
  }

  /**
   * One row per file in the archive, in archive order: {Integer type of its data, File holding the
   * data}. The files are deleted on exit. An archive that cannot be read gives no rows.
   */
  public static Object[][] listArchiveContent(String path, int type) {
    Vector rows = new Vector();
    try {
      if (type == TYPE_ZIP) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
          for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
              rows.addElement(extract(zip));
            }
          }
        }
      } else if (type == TYPE_GZIP) {
        try (InputStream gzip = new GZIPInputStream(new FileInputStream(path))) {
          rows.addElement(extract(gzip));
        }
      }
    } catch (IOException e) {
      // A failure part way through drops every row, even entries already extracted, and their
      // temporary files stay until exit.
      return new Object[0][];
    }
    return (Object[][]) rows.toArray(new Object[rows.size()][]);
  }

  private static Object[] extract(InputStream in) throws IOException {
    File data = File.createTempFile("fdu", ".bin");
    data.deleteOnExit();
    // REPLACE_EXISTING is needed because createTempFile has already made the file; without it
    // Files.copy throws.
    Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return new Object[] {Integer.valueOf(getFileType(data.getPath())), data};
  }
}
