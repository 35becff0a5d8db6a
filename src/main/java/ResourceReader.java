import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for reading packed resources loaded through the class named "Main". Each packed
 * file has a 2-byte header, then records stored as a 3-byte big-endian length followed by that
 * many data bytes.
 */
public final class ResourceReader {
    
    //read a record from the packed c.pcf resource
    public static final byte[] readPcf(int id) {
        // Only ids 0 to 18 are looked up. Any other non-negative id returns null without opening
        // the resource.
        if (id < 19) {
            return readRecord("c.pcf", id);
        } else {
            return null;
        }
    }
    
    //read a big-endian 16-bit value from the start of a resource
    public static final int readShort(String filename) {
        int result = 0;
        // Any failure, including a missing resource, leaves the result at 0, so 0 cannot be told
        // apart from an error.
        try {
            //read 2-byte int from resource
            InputStream is = Class.forName("Main").getResourceAsStream(filename);
            byte[] buffer = new byte[2];
            readFully(is, buffer, 0, 2);
            // The bytes are masked to undo sign extension. For example, bytes 0x01 and 0xF4 give
            // 500.
            result = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
            is.close();
        } catch (Exception e) {
        }
        return result;
    }
    
    //find single record in var-length packed resource, returns stream positioned at its data
    public static final InputStream findRecord(String fn, int index) {
        InputStream is;
        int ord = 0;
        int size;
        byte[] buffer = new byte[3];

        try {
            is = Class.forName("Main").getResourceAsStream(fn);
            if (is != null) {
                //skip header
                readFully(is, buffer, 0, 2);
            } else {
                return null;
            }

            // The loop ends at end of stream, so an index past the last record returns null.
            while ((size = readFully(is, buffer, 0, 3)) == 3) {
                //read record length as 24-bit int
                size = (buffer[0] & 0xff) << 16 | (buffer[1] & 0xff) << 8 | buffer[2] & 0xff;
                if (index == ord) {
                    // The stream is returned open and positioned at the record's data. The caller
                    // must read the size itself and close the stream.
                    return is;
                }
                //skip record data
                int skipped = 0;
                while (skipped < size) {
                    // skip may move fewer bytes than asked, so it repeats until the whole record
                    // is passed.
                    skipped += is.skip(size - skipped);
                }
                ord++;
            }
            is.close();
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    //read single record from var-length packed resource
    public static final byte[] readRecord(String fn, int index) {
        InputStream is;
        int ord = 0;
        int size;
        byte[] buffer = new byte[3];
        byte[] result = null;

        try {
            is = Class.forName("Main").getResourceAsStream(fn);
            if (is != null) {
                //skip header
                readFully(is, buffer, 0, 2);
            } else {
                return result;
            }

            // Records are scanned in order, so the cost grows with the index.
            while ((size = readFully(is, buffer, 0, 3)) == 3) {
                //read record length as 24-bit int
                size = (buffer[0] & 0xff) << 16 | (buffer[1] & 0xff) << 8 | buffer[2] & 0xff;
                if (index == ord) {
                    //get ready to read data
                    result = new byte[size];
                    // A truncated record yields null instead of a partly filled array.
                    if (size != readFully(is, result, 0, size)) {
                        result = null;
                    }
                    break;
                } else {
                    //skip record data
                    int skipped = 0;
                    while (skipped < size) {
                        skipped += is.skip(size - skipped);
                    }
                    ord++;
                }
            }
            // On an exception the stream is not closed here, and the method returns whatever
            // result holds at that point.
            is.close();
        } catch (Exception e) {
        }

        return result;
    }
    
    //an interface to MIDP InputStream.read(byte[]) that allows using both size
    //and offset input parameters, and returns either count of bytes read, or -1
    public static final int readFully(InputStream is, byte[] buf, int ofs, int len) throws IOException {
        // Returns -1 without reading when buf cannot hold len bytes past ofs.
        if (buf.length - ofs < len) {
            //problem: buffer is not large enough to hold resulting data
            return -1;
        }

        int length = 0;
        int read;
        do {
            // read may return fewer bytes than asked, so the loop continues until len bytes arrive
            // or the stream ends.
            read = is.read(buf, ofs, len - length);
            ofs += read;
            length += read;
        } while (read != -1 && length < len);

        // A short read at end of stream returns -1 instead of a partial count.
        return (length == len) ? length : -1;
    }
}
