import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    /**
     * Returns null on any failure, including network errors and undecodable image data, so callers
     * must handle a missing image.
     */
    public static Image load(String url) {
        try {
            HttpConnection c =
                (HttpConnection) Connector.open(url);

            InputStream in = c.openInputStream();
            ByteArrayOutputStream bos =
                new ByteArrayOutputStream();

            int ch;
            while ((ch = in.read()) != -1) {
                bos.write(ch);
            }

            // The stream and connection are closed only on success; an exception before here skips
            // both closes.
            in.close();
            c.close();

            byte[] data = bos.toByteArray();
            return Image.createImage(data, 0, data.length);

        } catch (Exception e) {
            return null;
        }
    }
}
