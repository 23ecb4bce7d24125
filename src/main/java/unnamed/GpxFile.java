/*
 * Stores and reloads GPS tracks as GPX files under the tracks folder of the application storage
 * root, and keeps the loaded points in memory. Points pass through addPoint into the chunk arrays
 * of a TrackData, which also records their bounding box, and endSegment closes a chunk when a
 * segment ends. readTrack streams the XML, detects its text encoding, and converts each lat and
 * lon pair to a map point through Mercator before adding it. writeHeader and appendTrkpt build GPX
 * text, readBytes loads a whole file only if it ends with the closing gpx tag, and rename moves
 * the file and updates fileName. endSegment needs track to be set beforehand, by addPoint or by
 * readTrack with points loaded.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import yandexmaps.YandexMapsMidlet;

public final class GpxFile implements IndexResolver {
   /**
    * Base name with no folder or extension; trackPath adds both, and rename replaces it only after
    * the file has been moved.
    */
   public String fileName;
   /**
    * Stays null until addPoint runs or readTrack loads points.
    */
   public TrackData track;
   /**
    * Written into the gpx header by writeHeader; readTrack sets it from the header attribute when
    * called without loading points.
    */
   public boolean uploaded;

   public GpxFile(String fileName) {
      this.fileName = fileName;
   }

   /**
    * Builds a name-safe stamp from the current local time: year, month, day, then an underscore,
    * then hour and minute, each value below 10 padded with a zero, so hour 9 and minute 5 end the
    * string with _0905.
    */
   public static String currentTimestamp() {
      StringBuffer buffer = new StringBuffer();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(System.currentTimeMillis()));
      // Calendar months count from zero, hence the added 1.
      int[] fields = new int[]{calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12)};
      int index = 0;

      while(index < fields.length) {
         if(index == 3) {
            buffer.append('_');
         }

         if(fields[index] < 10) {
            buffer.append('0');
         }

         buffer.append(fields[index]);
         ++index;
      }

      return buffer.toString();
   }

   // Writes the float stored in the int bits with six rounded decimal places.
   private static void appendCoordinate(int bits, StringBuffer buffer) {
      float value = Float.intBitsToFloat(bits);
      if(value < 0.0F) {
         buffer.append('-');
         value = Math.abs(value);
      }

      int integerPart = (int)value;
      buffer.append(integerPart);
      buffer.append('.');
      float fraction = value - (float)integerPart;
      // Takes one more digit than needed to round the sixth decimal by hand: a fraction of about
      // 0.2345678 gives 2345678 and 234567, the difference 8 is at least 5, so 234568 is written.
      int sevenDigits = (int)(fraction * 1.0E7F);
      int sixDigits = (int)(fraction * 1000000.0F);
      if(sevenDigits - sixDigits * 10 >= 5) {
         ++sixDigits;
      }

      String digits = Integer.toString(sixDigits);
      int length = digits.length();

      // Leading zeros keep the decimal position, so a fraction of 0.05 becomes 50000 and is
      // written as 050000.
      while(length < 6) {
         buffer.append('0');
         ++length;
      }

      buffer.append(digits);
   }

   /**
    * Appends the point to the open chunk, creating the track and a 50-slot chunk on first use.
    */
   public final void addPoint(Point point) {
      if(this.track == null) {
         this.track = new TrackData();
      }

      TrackData data = this.track;
      if(data.current == null) {
         data.reset(50);
      }

      // When the open chunk is full it is copied into an array 50 slots larger; the open array is
      // held as the last element of chunks, so the copy must replace it there too.
      if(data.current.length == data.currentCount) {
         Point[] grown = new Point[data.current.length + 50];
         System.arraycopy(data.current, 0, grown, 0, data.current.length);
         data.current = grown;
         data.chunks.setElementAt(data.current, data.chunks.size() - 1);
      }

      data.current[data.currentCount++] = point;
      // Widens the bounding box to include the point.
      if(point.x < data.minX) {
         data.minX = point.x;
      }

      if(point.x > data.maxX) {
         data.maxX = point.x;
      }

      if(point.y < data.minY) {
         data.minY = point.y;
      }

      if(point.y > data.maxY) {
         data.maxY = point.y;
      }
   }

   /**
    * Appends one trkpt element with six-decimal coordinates, speed and course children, and a time
    * child.
    */
   static void appendTrkpt(int latBits, int lonBits, long time, int speed, int course, StringBuffer buffer) {
      buffer.append("\n\t<trkpt lat=\"");
      appendCoordinate(latBits, buffer);
      buffer.append("\" lon=\"");
      appendCoordinate(lonBits, buffer);
      buffer.append("\">");
      String[] tags = new String[]{"speed", "course"};
      String[] values = new String[]{Integer.toString(speed), Integer.toString(course)};
      int index = 0;

      while(index < tags.length) {
         buffer.append("\n\t\t<").append(tags[index]).append('>').append(values[index]).append("</").append(tags[index]).append('>');
         ++index;
      }

      buffer.append("\n\t\t<time>");
      StringBuffer timeBuffer = buffer;
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      // The time is written as year-month-dayThour:minute:second in the calendar's default zone
      // with no zone suffix; every field after the year is padded to two digits.
      int[] fields = new int[]{calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13)};
      char[] separators = new char[]{'-', '-', 'T', ':', ':'};
      int field = 0;

      while(field < fields.length) {
         if(field > 0) {
            timeBuffer.append(separators[field - 1]);
            if(fields[field] < 10) {
               timeBuffer.append('0');
            }
         }

         timeBuffer.append(fields[field]);
         ++field;
      }

      buffer.append("</time>");
      buffer.append("\n\t</trkpt>");
   }

   public static final String gpxFileName(String name) {
      return name + ".gpx";
   }

   /**
    * Joins the storage root URI, the tracks folder and the name with .gpx added.
    */
   public static final String trackPath(String name) {
      return AppStorage.getInstance().rootUri + "tracks/" + gpxFileName(name);
   }

   public GpxFile() {
   }

   /**
    * Reads the whole track file into one array sized from the file length.
    */
   public final byte[] readBytes() throws IOException {
      FileConnection connection = null;
      InputStream stream = null;
      byte[] data;

      try {
         connection = (FileConnection)Connector.open(trackPath(this.fileName));
         int size = (int)connection.fileSize();
         data = new byte[size];
         stream = connection.openInputStream();

         // Keeps reading until size bytes have arrived, since one read may return fewer.
         for(int offset = 0; offset < size; offset += stream.read(data, offset, size - offset)) {
         }

         // Rejects a file shorter than ten bytes or whose last ten bytes do not contain the
         // closing gpx tag.
         if(data.length < 10 || (new String(data, data.length - 10, 10)).indexOf("</gpx>") == -1) {
            throw new IOException();
         }
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

         if(connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

      return data;
   }

   public final void writeHeader(OutputStream out) throws IOException {
      String creator = YandexMapsMidlet.midlet.getAppProperty("MIDlet-Jar-URL");

      int firstDash;
      try {
         // The creator is the jar URL cut at its last dash, or at its last dot when there is at
         // most one dash, so a-b-c.jar gives a-b; a null property or a failed cut falls back to
         // the fixed name.
         firstDash = creator.indexOf(45);
         int end = creator.lastIndexOf(45);
         if(end == firstDash) {
            end = creator.lastIndexOf(46);
         }

         creator = creator.substring(0, end);
      } catch (Exception e) {
         creator = "yandexmaps-j2me";
      }

      // Writes only the XML declaration and the opening gpx tag, encoded with the platform default
      // charset.
      StringBuffer header = (new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>")).append("\n<gpx");
      header.append(" creator=\"").append(creator).append("\"");
      header.append(" version=\"").append("1.1").append("\"");
      header.append(" uploaded=\"").append(this.uploaded).append("\"");
      header.append(">");
      out.write(header.toString().getBytes());
   }

   /**
    * Closes the open chunk when a segment ends; with no points in it nothing changes.
    */
   public final void endSegment() {
      // A lone point is dropped: the chunk is swapped for an empty 50-slot array and the count
      // goes back to zero.
      if(this.track.currentCount == 1) {
         this.track.current = new Point[50];
         this.track.chunks.setElementAt(this.track.current, this.track.chunks.size() - 1);
         this.track.currentCount = 0;
      } else if(this.track.currentCount > 1 && this.track.chunks.size() > 0) {
         // The chunk is trimmed to its exact point count, then a fresh 50-slot chunk is appended
         // for the next segment.
         Point[] points = this.track.current;
         int count = this.track.currentCount;
         Point[] trimmed = new Point[count];
         System.arraycopy(points, 0, trimmed, 0, count);
         this.track.current = trimmed;
         this.track.chunks.setElementAt(this.track.current, this.track.chunks.size() - 1);
         this.track.current = new Point[50];
         this.track.chunks.addElement(this.track.current);
         this.track.currentCount = 0;
      }

   }

   /**
    * Parses the track file; with loadPoints false it only reads the uploaded flag from the gpx
    * tag, otherwise it rebuilds track from every trkpt and demands a closing gpx tag.
    */
   public final void readTrack(boolean loadPoints) throws IOException {
      boolean finished = false;
      FileConnection connection = (FileConnection)Connector.open(trackPath(this.fileName), Connector.READ);
      InputStream stream = null;

      try {
         XmlParser parser = new XmlParser();
         stream = connection.openInputStream();
         parser.bufferPos = 0;
         parser.bufferLength = 0;
         String encoding = null;
         if(stream == null) {
            throw new IllegalArgumentException();
         }

         // Detect the encoding from the first bytes, keeping them buffered for the parser.
         try {
            // Up to four bytes are packed into one int and also kept as characters in the parser
            // buffer.
            int signature = 0;
            int read;
            while(parser.bufferLength < 4 && (read = stream.read()) != -1) {
               signature = signature << 8 | read;
               parser.buffer[parser.bufferLength++] = (char)read;
            }

            if(parser.bufferLength == 4) {
               switch(signature) {
                  case 3932223:
                     encoding = "UTF-16BE";
                     // Here the parser buffer is rewritten to hold the two characters already
                     // consumed, in place of the four raw bytes.
                     parser.buffer[0] = '<';
                     parser.buffer[1] = '?';
                     parser.bufferLength = 2;
                     break;
                  case 1006649088:
                     encoding = "UTF-16LE";
                     parser.buffer[0] = '<';
                     parser.buffer[1] = '?';
                     parser.bufferLength = 2;
                     break;
                  case 1010792557:
                     int ch;
                     // The rest of the XML declaration is buffered up to its closing angle bracket
                     // and searched for an encoding attribute.
                     while((ch = stream.read()) != -1) {
                        parser.buffer[parser.bufferLength++] = (char)ch;
                        if(ch == '>') {
                           String declaration = new String(parser.buffer, 0, parser.bufferLength);
                           int start = declaration.indexOf("encoding");
                           if(start != -1) {
                              while(declaration.charAt(start) != '"' && declaration.charAt(start) != '\'') {
                                 ++start;
                              }

                              // The value ends at the next copy of whichever quote character
                              // opened it, single or double.
                              int end = declaration.indexOf(declaration.charAt(start++), start);
                              encoding = declaration.substring(start, end);
                           }
                           break;
                        }
                     }
                     break;
                  default:
                     // Byte order marks
                     if((signature & ~0xffff) == -16842752) {
                        encoding = "UTF-16BE";
                        // Only the character after the byte order mark is kept in the buffer.
                        parser.buffer[0] = (char)(parser.buffer[2] << 8 | parser.buffer[3]);
                        parser.bufferLength = 1;
                     } else if((signature & ~0xffff) == -131072) {
                        encoding = "UTF-16LE";
                        parser.buffer[0] = (char)(parser.buffer[3] << 8 | parser.buffer[2]);
                        parser.bufferLength = 1;
                     } else if((signature & ~0xff) == -272908544) {
                        encoding = "UTF-8";
                        parser.buffer[0] = parser.buffer[3];
                        parser.bufferLength = 1;
                     }
                     break;
               }
            }

            // With no signature or declared encoding, UTF-8 is assumed.
            if(encoding == null) {
               encoding = "UTF-8";
            }

            // The count of pre-read characters is saved and restored around setInput, so the
            // parser reads those buffered characters before the stream.
            int bufferedCount = parser.bufferLength;
            parser.setInput(new InputStreamReader(stream, encoding));
            parser.bufferLength = bufferedCount;
         } catch (Exception e) {
            // Any detection failure becomes a RuntimeException, which the outer handler turns into
            // an IOException.
            throw new RuntimeException();
         }

         int eventType = parser.type;
         GeoPoint geoPoint = new GeoPoint();
         boolean segmentEnded = false;

         // Events of type 1 end the loop; type 2 events carry the gpx and trkpt tags read here,
         // type 3 events the trkseg and gpx names that set the flags.
         while(eventType != 1) {
            String name;
            if(eventType == 2) {
               name = parser.name;
               if(name.equals("gpx")) {
                  // Returns right after the header, so finished is not checked; the finally block
                  // still closes the stream and connection.
                  if(!loadPoints) {
                     this.uploaded = parser.getAttributeValueByName("uploaded").toLowerCase().equals("true");
                     return;
                  }

                  // Sizes the first chunk at one slot per 100 bytes of file, so a 25000 byte file
                  // starts with 250 slots.
                  int capacity = (int)connection.fileSize() / 100;
                  if(this.track == null) {
                     this.track = new TrackData();
                  }

                  this.track.reset(capacity);
               } else if(name.equals("trkpt") && loadPoints) {
                  // The segment is closed only when another trkpt follows a trkseg end, so the
                  // last segment never leaves an empty chunk behind.
                  if(segmentEnded) {
                     segmentEnded = false;
                     this.endSegment();
                  }

                  // One GeoPoint is reused for every point, so Mercator.toPoint is given the
                  // current lat and lon each time.
                  geoPoint.lat = Float.parseFloat(parser.getAttributeValueByName("lat"));
                  geoPoint.lon = Float.parseFloat(parser.getAttributeValueByName("lon"));
                  this.addPoint(Mercator.toPoint(geoPoint));
               }
            } else if(eventType == 3) {
               name = parser.name;
               if(name.equals("trkseg")) {
                  segmentEnded = true;
               } else if(name.equals("gpx")) {
                  finished = true;
               }
            }

            eventType = parser.next();
         }

         // Reaching the end without a closing gpx tag means the file is incomplete.
         if(!finished) {
            throw new IOException();
         }
      } catch (SecurityException e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

         try {
            connection.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Renames the track file; fileName changes only once no exception has been thrown, and also
    * when no file exists.
    */
   public final void rename(String newName) throws IOException {
      FileConnection connection = null;

      try {
         connection = (FileConnection)Connector.open(trackPath(this.fileName));
         if(connection.exists()) {
            try {
               // The file system rename takes only the new file name, with no folder.
               connection.rename(gpxFileName(newName));
            } catch (IOException renameError) {
               // Renaming failed, so copy the file under the new name and delete the old one.
               connection.close();
               // The fallback copies the file in 4 KB blocks to the new path and deletes the
               // source after the last block.
               String sourceName = this.fileName;
               String targetName = newName;
               FileConnection source = null;
               FileConnection target = null;
               InputStream in = null;
               OutputStream out = null;

               try {
                  source = (FileConnection)Connector.open(trackPath(sourceName));
                  target = (FileConnection)Connector.open(trackPath(targetName));
                  // An existing target stops the copy, and the outer handler reports it as an
                  // IOException.
                  if(target.exists()) {
                     throw new IllegalArgumentException();
                  }

                  target.create();
                  out = target.openOutputStream();
                  in = source.openInputStream();
                  byte[] buffer = new byte[4096];

                  while(true) {
                     int read = in.read(buffer);
                     if(read == -1) {
                        source.delete();
                        break;
                     }

                     out.write(buffer, 0, read);
                  }
               } finally {
                  if(in != null) {
                     try {
                        in.close();
                     } catch (Exception e) {
                        ;
                     }
                  }

                  if(out != null) {
                     try {
                        out.close();
                     } catch (Exception e) {
                        ;
                     }
                  }

                  if(source != null) {
                     try {
                        source.close();
                     } catch (Exception e) {
                        ;
                     }
                  }

                  if(target != null) {
                     try {
                        target.close();
                     } catch (Exception e) {
                        ;
                     }
                  }

               }
            }
         }

         this.fileName = newName;
      } catch (Exception e) {
         // Every failure, including runtime ones, reaches the caller as an IOException carrying
         // the exception text.
         throw new IOException(e.toString());
      } finally {
         if(connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * Returns -1 whatever the argument.
    */
   public final int compareTo(Object other) {
      return -1;
   }

   /**
    * Sorts in place by compareTo; an empty vector gives high = -1, and nothing happens.
    */
   public static void sort(Vector items) {
      quickSort(items, 0, items.size() - 1);
   }

   /**
    * Quicksort that recurses on the left part and loops on the right part, with -1 or 0 from
    * compareTo meaning the pair is already in order.
    */
   private static void quickSort(Vector items, int low, int high) {
      int pivot;
      for(; low < high; low = pivot + 1) {
         int left = low;
         int right = high;
         // Equal to the midpoint rounded down: low 2 and high 7 give 2 - (-5 / 2) = 2 + 2 = 4.
         pivot = low - (low - high) / 2;

         while(left < right) {
            // left moves right past elements ordered before or equal to the pivot element, and
            // right moves left past elements the pivot is ordered before or equal to.
            while(left < pivot && (((IndexResolver)items.elementAt(left)).compareTo(items.elementAt(pivot)) == -1
                  || ((IndexResolver)items.elementAt(left)).compareTo(items.elementAt(pivot)) == 0)) {
               ++left;
            }

            while(right > pivot && (((IndexResolver)items.elementAt(pivot)).compareTo(items.elementAt(right)) == -1
                  || ((IndexResolver)items.elementAt(pivot)).compareTo(items.elementAt(right)) == 0)) {
               --right;
            }

            if(left < right) {
               Object swapped = items.elementAt(left);
               items.setElementAt(items.elementAt(right), left);
               items.setElementAt(swapped, right);
               // When a swap moves the pivot element, pivot follows it to its new index so later
               // comparisons use the same element.
               if(left == pivot) {
                  pivot = right;
               } else if(right == pivot) {
                  pivot = left;
               }
            }
         }

         // Sorts the part up to and including the pivot; the loop then continues with the part
         // after it.
         quickSort(items, low, pivot);
      }

   }
}
