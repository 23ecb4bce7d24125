/*
 * Static helpers: a colour lightener, a pixel-width truncation that adds an ellipsis, and a UTF-8
 * encoder with fallbacks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public final class TextUtil{
	double lat, lon;
	TextUtil(double lat, double lon){ this.lat=lat; this.lon=lon; }
	public TextUtil(){}
	 /**
	  * Returns 127 + c/2: 0 becomes 127, 255 becomes 254, and each channel ends up about halfway
	  * to full.
	  */
	 private static int expandChannel(int c){ return 127+((c&0xFE)>>1); }
	 /**
	  * Applies expandChannel to each of the three low bytes and ignores any bits above them; e.g.
	  * 0x000000 gives 0x7F7F7F.
	  */
	 public static int expandColor(int i){
	  int r = expandChannel((i>>16)&0xFF);
	  int g = expandChannel((i>>8)&0xFF);
	  int b = expandChannel(i&0xFF);
	  return (r<<16)+(g<<8)+b;
	 }
	/**
	 * Grows a prefix while it plus "..." fits in width pixels. At the first prefix that does not
	 * fit, it returns value unchanged if the whole string fits without the ellipsis. Otherwise it
	 * returns the fitting prefix plus "...", or "..." alone when no character fits; an empty value
	 * comes back as is.
	 */
	public static String truncateWithEllipsis(String value, int width, byte font){
		int ellipsisWidth = ImageCache.stringWidth("...", font);
		int i = 0;
		while(i < value.length()){
			int currentWidth = ImageCache.stringWidth(value.substring(0,i+1), font);
			if(currentWidth + ellipsisWidth <= width)
				i++;
			else{
				int nextWidth = currentWidth;
				int j = i+1;
				while(j < value.length() &&
						nextWidth + ImageCache.stringWidth(value.substring(i+1, j+1), font) <= width)
					j++;
				if(j >= value.length())
					return value;
				else
					if(i == 0)
						return "...";
					else
						return value.substring(0,i) + "...";
			}
		}
		return value;
	}
	/**
	 * Tries the "UTF-8" name, then "UTF8". The last fallback uses writeUTF, which writes modified
	 * UTF-8 behind a two-byte length, and drops those two bytes. If that also fails, the result is
	 * null.
	 */
	public static byte[] encodeUtf8(String value) {
		byte[] bytes = null;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
				bytes = value.getBytes("UTF8");
			} catch (UnsupportedEncodingException uex) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeUTF(value);
					dos.flush();
					byte[] tmp = bos.toByteArray();
					bytes = new byte[tmp.length - 2];
					System.arraycopy(tmp, 2, bytes, 0, bytes.length);
					dos.close();
				} catch (Exception exx) {
				}
			}
		}
		return bytes;
	}	 
}
