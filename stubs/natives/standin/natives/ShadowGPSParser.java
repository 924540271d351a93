// Stands in for the native library mp4Parser-lib (GPS reader, absent): reads the records from the video's
// top-level `gpsr` box, whose payload is ASCII 12-field records
// (id,hour,minute,second,year,month,day,status,latitude,longitude,knots,course) joined by `|`.
package standin.natives;

import com.solnevo.camera.gpsparser.GPSParser;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GPSParser.class, isInAndroidSdk = false)
public class ShadowGPSParser {
    @Implementation
    protected int hasGPS(String path) {
        byte[] data = Boxes.payload(path, "gpsr");
        return data != null && data.length > 0 ? 1 : 0;
    }

    @Implementation
    protected String parserGPS(String path, int type) {
        byte[] data = Boxes.payload(path, "gpsr");
        return data == null ? null : new String(data, StandardCharsets.US_ASCII).trim();
    }
}
