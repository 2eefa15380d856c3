/*
 * Rewrites a PNG byte stream while copying it, changing only the colors in the palette chunk and
 * recomputing that chunk's CRC, so indexed images are recolored without decoding pixels.
 * loadRecoloredPng reads a resource, runs recolorPng in blend mode and returns the new bytes.
 * recolorPng copies the signature, then walks the chunks by their length field. Non-palette chunks
 * are copied unchanged; the first palette chunk is rewritten entry by entry, and the rest of the
 * file is then copied as is. The CRC table is built when a palette chunk is found and dropped when
 * recolorPng finishes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PngRecolor extends ImageTables {
   private static int[] pngSignature = {137, 80, 78, 71, 13, 10, 26, 10};
   private static byte[] paletteChunkType = {80, 76, 84, 69};
   /**
    * Lookup table for crc32, present only while recolorPng is rewriting a palette chunk.
    */
   private static int[] crcTable;
   
   
   /**
    * Mode 1 passes fromColor as the blend target and toColor's low byte as the blend weight to
    * blendColor for each palette entry. Any exception is printed, and null is returned if no bytes
    * were produced.
    */
   public static byte[] loadRecoloredPng(String name, int fromColor, int toColor) {
      byte[] newdata = null;
      InputStream stream = null;
      try {
         stream = name.getClass().getResourceAsStream("/" + name + ".png");
         ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream(2048);
         PngRecolor.recolorPng(stream, pngOutputStream, new int[] {fromColor}, new int[] {toColor}, 1);
         
         newdata = pngOutputStream.toByteArray();
         
         pngOutputStream.close();
         
      } catch(Exception e) {
         e.printStackTrace();
         System.out.println("exception aplying alpha");
         
      } finally {
         try {
            if(stream != null) stream.close();
         } catch(IOException e) {
         }
      }
      
      return newdata;
   }
   
   /**
    * A length of 0 or less copies until end of stream; otherwise at most length bytes are copied,
    * stopping early at end of stream.
    */
   public static void copyStream(InputStream stream, OutputStream outputStream, byte[] tempBuffer, int length) throws IOException {
      int read = 0;
      
      if(length <= 0) {
         while((read = stream.read(tempBuffer, 0, tempBuffer.length)) > 0) {
            outputStream.write(tempBuffer, 0, read);
         }
      } else {
         while((read = stream.read(tempBuffer, 0, Math.min(length, tempBuffer.length))) != -1) {
            outputStream.write(tempBuffer, 0, read);
            length -= read;
            if(length <= 0) {
               break;
            }
         }
      }
   }

   
   private static boolean recolorPng(InputStream inputStream, OutputStream outputStream, int[] originalColors, int[] newColors,int mode) throws IOException {
      boolean isPng = true;

      int entry = 0;
      int b = 0;
      int read = 0;
      byte[] tempBuffer = new byte[2048];
      
      // Each signature byte is echoed to the output even on a mismatch (except at end of stream),
      // so non-PNG input comes through unchanged.
      for(read = 0; read < pngSignature.length; read++) {
         if((b = inputStream.read()) != pngSignature[read]) {
            isPng = false;
            if(b != -1) outputStream.write(b);
         } else {
            outputStream.write(b);
         }
      }
      
      byte[] chunkType = new byte[4];
      if(!isPng) {
         System.out.println("no png header!!!");
         copyStream(inputStream, outputStream, tempBuffer, -1);
      } else {
         // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC; the
         // length and type bytes are echoed as they are read.
         while((b = inputStream.read()) != -1) {
            outputStream.write(b);
            long chunkLength = b << 24;
            b = inputStream.read();
            outputStream.write(b);
            chunkLength |= b << 16;
            b = inputStream.read();
            outputStream.write(b);
            chunkLength |= b << 8;
            b = inputStream.read();
            outputStream.write(b);
            chunkLength |= b;
            chunkType[0] = (byte)(255 & inputStream.read());
            chunkType[1] = (byte)(255 & inputStream.read());
            chunkType[2] = (byte)(255 & inputStream.read());
            chunkType[3] = (byte)(255 & inputStream.read());
            
            boolean isPaletteChunk = true;
            for(read = 0; read < chunkType.length; read++) {
               outputStream.write(chunkType[read]);
               if(chunkType[read] != paletteChunkType[read]) {
                  isPaletteChunk = false;
               }
            }
            
            int color;
            if(isPaletteChunk) {
               PngRecolor.buildCrcTable();
               // PNG computes a chunk's CRC over its type plus its data, so the new palette is
               // collected behind the 4 type bytes for crc32.
               byte[] newPalette = new byte[(int)(4L + chunkLength)];
               System.arraycopy(paletteChunkType, 0, newPalette, 0, 4);
               
               // Each entry is three bytes, red, green and blue, packed here as 0xRRGGBB.
               for(entry = 0; entry < chunkLength / 3L; entry++) {
                  read = inputStream.read();
                  color = (read << 8 | inputStream.read()) << 8 | inputStream.read();
                  
                  switch(mode) {
                  case Integer.MIN_VALUE:
                     // replace entries by position; 1638 keeps the original entry
                     if(newColors != null && newColors.length > entry && newColors[entry] != 1638) {
                        color = newColors[entry];
                     }
                     break;
                  case 0:
                     // Replaces the entry with the color paired to the first matching original;
                     // setting i to the array length stops the search.
                     for(int i = 0; i < originalColors.length; i++) {
                        if(originalColors[i] == color) {
                           color = newColors[i];
                           i = originalColors.length;
                        }
                     }
                     break;
                  case 1:
                     color = blendColor(color, originalColors[0], newColors[0]);
                     break;
                  }
                  
                  
                  outputStream.write(255 & color >>> 16);
                  outputStream.write(255 & color >>> 8);
                  outputStream.write(255 & color);
                  newPalette[4 + 3 * entry] = (byte)(255 & color >>> 16);
                  newPalette[4 + 3 * entry + 1] = (byte)(255 & color >>> 8);
                  newPalette[4 + 3 * entry + 2] = (byte)(255 & color);
               }

               // Skips the old CRC and writes the one for the new palette, then copies everything
               // after it unchanged, which also ends the chunk loop.
               inputStream.skip(4L);
               long crc = crc32(newPalette, 0, newPalette.length);
               outputStream.write((int)(crc >>> 24L) & 255);
               outputStream.write((int)(crc >>> 16L) & 255);
               outputStream.write((int)(crc >>> 8L) & 255);
               outputStream.write((int)(crc & 0xFFL));
               copyStream(inputStream, outputStream, tempBuffer, -1);
            } else {
               // Copies the chunk data plus its 4-byte CRC.
               copyStream(inputStream, outputStream, tempBuffer, (int)(chunkLength + 4L));
            }
         }
      }

      crcTable = null;
      return isPng;
   }
   
   /**
    * Builds the 256-entry byte table for a reflected, table-driven CRC-32, shifting each byte
    * value through 8 bit steps.
    */
   private static void buildCrcTable() {
      crcTable = new int[256];

      for(int index = 0; index < 256; ++index) {
         int value = index;

         for(int bit = 8; --bit >= 0; ) {
            if ((value & 1) != 0) {
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crcTable[index] = value;
      }
   }
   
   /**
    * Starts from all ones and inverts at the end; the mask returns the 32 bits as a non-negative
    * long.
    */
   private static long crc32(byte[] data, int offset, int count) {
      int crc = -1;

      while(--count >= 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc & 4294967295L;
   }
   
   /**
    * Moves each channel of color toward target, keeping (255 - weight)/256 of their difference, so
    * weight 255 returns target and weight 0 keeps nearly all of color. Example for blue: color
    * 200, target 100 and weight 128 give 127*100 >> 8 = 49, so the result is 149.
    */
   public static int blendColor(final int color, final int target, final int alpha) {
      final int weight = 0xFF & alpha;
      final int targetBlue = 0xFF & target;
      final int colorBlue = 0xFF & color;
      final int targetGreen = 0xFF & target >>> 8;
      final int colorGreen = 0xFF & color >>> 8;
      final int targetRed = 0xFF & target >>> 16;
      final int colorRed = 0xFF & color >>> 16;
      final int inverse = 255 - weight;
      final int blue = inverse * (colorBlue - targetBlue) >> 8;
      final int green = inverse * (colorGreen - targetGreen) >> 8;
      final int red = inverse * (colorRed - targetRed) >> 8;
      return red + targetRed << 16 | green + targetGreen << 8 | blue + targetBlue;
   }

}
