// Stands in for the native library msgps (MStar GPS reader, absent): reads the records from the video's
// top-level `msgp` box, whose payload is ASCII `lat,lon,angle,speed|lat,lon,angle,speed|...` (one a second).
package standin.natives;

import com.renvofen.gps.core.MsGpsParser;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MsGpsParser.class, isInAndroidSdk = false)
public class ShadowMsGpsParser {
    @Implementation
    protected void nativeParserInit() {
    }

    @Implementation
    protected boolean nativeHasGps(String path) {
        byte[] data = Boxes.payload(path, "msgp");
        return data != null && data.length > 0;
    }

    @Implementation
    protected String nativeParse(String path) {
        byte[] data = Boxes.payload(path, "msgp");
        return data == null ? "" : new String(data, StandardCharsets.US_ASCII).trim();
    }
}
