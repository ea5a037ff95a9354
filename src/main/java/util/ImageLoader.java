/*
 * Builds images from length-prefixed entries in a resource. Each entry is a 4-byte big-endian
 * length followed by that many bytes. Those bytes are placed between fixed leading and trailing
 * bytes in a buffer of length plus 32, which is passed to Image.createImage. loadPngStream reads
 * entries one after another from a shared stream. loadPngAt opens the resource, skips to an
 * offset, reads one entry and closes it. Both return null when reading throws.
 */
package util;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    private static ImageLoader instance = new ImageLoader();
    /**
     * Shared across loadPngStream calls. While it is open, fileName is ignored and each call reads
     * the entry after the previous one. Passing close as true ends the run, so the next call
     * reopens the resource at its start.
     */
    static InputStream stream = null;

    public static Image loadPngStream(String fileName, boolean close)
    {
	byte[] imgbuf = null;
	
	try
	{
	    if (stream == null)
		stream = instance.getClass().getResourceAsStream(fileName);
	    
	    // Four bytes with the high byte first, so 00 00 01 2C gives a size of 300.
	    int size = ((stream.read() & 0xff) <<24) | ((stream.read() & 0xff) <<16) | 
		((stream.read() & 0xff) <<8) | (stream.read() & 0xff);

	    
	    // Layout: fixed bytes at 0 to 15, the first 9 entry bytes at 16 to 24, and fixed bytes at
	    // 25 to 28. The remaining size minus 9 entry bytes follow from 29, then 12 fixed bytes at
	    // the end. For size 100 the buffer is 132 long, the entry fills 16 to 24 and 29 to 119,
	    // and the tail fills 120 to 131.
	    imgbuf = new byte[size + 32];

	    imgbuf[0] = (byte)(0x89 & 0xff); imgbuf[1] = 0x50; imgbuf[2] = 0x4e; imgbuf[3] = 0x47; imgbuf[4] = 0x0d;imgbuf[5] = 0x0a;
	    imgbuf[6] = 0x1a;imgbuf[7] = 0x0a;imgbuf[8] = 0x00;imgbuf[9] = 0x00;imgbuf[10] = 0x00;imgbuf[11] = 0x0d;imgbuf[12] = 0x49;
	    imgbuf[13] = 0x48;imgbuf[14] = 0x44; imgbuf[15] = 0x52;imgbuf[25] = (byte) 0x03; imgbuf[26] = 0; imgbuf[27] = 0; imgbuf[28] = 0;

	    imgbuf[imgbuf.length - 12] = 0;imgbuf[imgbuf.length - 11] = 0;imgbuf[imgbuf.length - 10] = 0;imgbuf[imgbuf.length - 9] = 0;
	    imgbuf[imgbuf.length - 8] = 73;imgbuf[imgbuf.length - 7] = 69; imgbuf[imgbuf.length - 6] = 78; imgbuf[imgbuf.length - 5] = 68;
	    imgbuf[imgbuf.length - 4] = (byte) 0xae; imgbuf[imgbuf.length - 3] = 66; imgbuf[imgbuf.length - 2] = (byte) 0x60; imgbuf[imgbuf.length - 1] = (byte) 0x82;

	    // readFully goes on until every byte is in, where one read may return fewer.
	    DataInputStream data = new DataInputStream(stream);
	    data.readFully(imgbuf, 16, 9);
	    data.readFully(imgbuf, 29, size - 9);

	    // With close false the stream is left at the next entry's length bytes.
	    if (close)
	    {
		stream.close();
		stream = null;
	    }
	}
	catch(Exception ex)
	{
	    // Any failure, including a missing resource, returns null and closes and drops the shared
	    // stream so the next call reopens it.
	    try { stream.close(); } catch (Exception e) {}
	    stream = null;
	    imgbuf = null;
	    ex.printStackTrace();
	    return null;
	}
	
        // createImage is outside the try, so an exception it throws is passed to the caller rather
        // than turned into null.
        return Image.createImage(imgbuf, 0, imgbuf.length);
    }
    
    public static Image loadPngAt(String fileName, int location)
    {
	byte[] imgbuf = null;
	// This local stream shadows the shared field, so this method, including its catch block,
	// leaves loadPngStream's sequence untouched.
	InputStream stream = null;
	
	try
	{
	    stream = instance.getClass().getResourceAsStream(fileName);
	    // location is the byte offset in the resource where the entry's length starts. data reads
	    // past it and then the entry in full, where one skip or read may stop short.
	    DataInputStream data = new DataInputStream(stream);
	    data.readFully(new byte[location]);
	    
	    int size = ((stream.read() & 0xff) <<24) | ((stream.read() & 0xff) <<16) | 
		((stream.read() & 0xff) <<8) | (stream.read() & 0xff);

	    
	    imgbuf = new byte[size + 32];

	    imgbuf[0] = (byte)(0x89 & 0xff); imgbuf[1] = 0x50; imgbuf[2] = 0x4e; imgbuf[3] = 0x47; imgbuf[4] = 0x0d;imgbuf[5] = 0x0a;
	    imgbuf[6] = 0x1a;imgbuf[7] = 0x0a;imgbuf[8] = 0x00;imgbuf[9] = 0x00;imgbuf[10] = 0x00;imgbuf[11] = 0x0d;imgbuf[12] = 0x49;
	    imgbuf[13] = 0x48;imgbuf[14] = 0x44; imgbuf[15] = 0x52;imgbuf[25] = (byte) 0x03; imgbuf[26] = 0; imgbuf[27] = 0; imgbuf[28] = 0;

	    imgbuf[imgbuf.length - 12] = 0;imgbuf[imgbuf.length - 11] = 0;imgbuf[imgbuf.length - 10] = 0;imgbuf[imgbuf.length - 9] = 0;
	    imgbuf[imgbuf.length - 8] = 73;imgbuf[imgbuf.length - 7] = 69; imgbuf[imgbuf.length - 6] = 78; imgbuf[imgbuf.length - 5] = 68;
	    imgbuf[imgbuf.length - 4] = (byte) 0xae; imgbuf[imgbuf.length - 3] = 66; imgbuf[imgbuf.length - 2] = (byte) 0x60; imgbuf[imgbuf.length - 1] = (byte) 0x82;

	    data.readFully(imgbuf, 16, 9);
	    data.readFully(imgbuf, 29, size - 9);
	    stream.close();
	}
	catch(Exception ex)
	{
	    try { stream.close(); } catch (Exception e) {}
	    stream = null;
	    imgbuf = null;
	    ex.printStackTrace();
	    return null;
	}
	
        return Image.createImage(imgbuf, 0, imgbuf.length);
    }
}
