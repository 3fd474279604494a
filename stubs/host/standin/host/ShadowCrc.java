// Stand-in for the native CRC16 library ("hello-jni") behind com.dradania.uart.Crc: a Robolectric shadow that
// copies the serial message and writes its CRC16 (the one the projector link stand-in checks) into bytes 4 and 5.
package standin.host;

import com.dradania.uart.Crc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.receiver.ProjectorLink;

@Implements(Crc.class)
public class ShadowCrc {

    @Implementation
    protected static void encryptionNativeCRC16(byte[] schSrc, int schSrcBegin, byte[] schSrcDest,
            int schSrcOffset, int validLen) {
        System.arraycopy(schSrc, schSrcBegin, schSrcDest, schSrcOffset, validLen);
        ProjectorLink.putCrc(schSrcDest, schSrcOffset, validLen);
    }
}
