/*
 * Downloads an image over HTTP and decodes it into an lcdui Image in one blocking call. The
 * screens call it from their loading threads, and null stands for any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    public static Image load(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);

            in = c.openInputStream();
            ByteArrayOutputStream bos =
                new ByteArrayOutputStream();

            int ch;
            while ((ch = in.read()) != -1) {
                bos.write(ch);
            }

            in.close();
            c.close();

            byte[] data = bos.toByteArray();
            // The whole body is decoded at once, and if it is not a decodable image this throws
            // and the method returns null, just as it does for a network failure.
            return Image.createImage(data, 0, data.length);

        } catch (Exception e) {
            // An exception before the closes above closes the stream and connection here.
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (c != null) c.close(); } catch (Exception ignore) {}
            return null;
        }
    }
}
