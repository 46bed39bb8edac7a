/*
 * Stand-in for the media side of the app's API server: the audio a stream or download URL returns
 * (a short, silent but well-formed MP3 per track for high quality, with an ID3 tag naming the track,
 * and an MP4 of the same length for low quality, as the app's player expects), the
 * photos behind melratix_photo_url (a small solid JPEG whose colour follows the photo's type and id),
 * and the reading of the non-CDN stream URL that DefaultTokenManager builds (AES/CFB8 over
 * "<token> <nonce>" with the app's `secret` resource, IV first, Base64 with + and / swapped).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Media {

    /** Seconds of audio generated per track; enough for the player and the download code. */
    private static final int SECONDS = 4;
    private static final Pattern SECRET = Pattern.compile("<string\\s+name=\"secret\"\\s*>([^<]*)</string>");

    private Media() {
    }

    /**
     * For "high", MPEG-1 Layer III frames at 44.1 kHz and 128 kbit/s with empty side information, so
     * a decoder plays silence, after an ID3v2.3 tag with title and artist. Otherwise an MP4: ftyp,
     * moov with an mvhd that gives the duration, and an mdat of 64 kbit/s of zeros.
     */
    static byte[] audio(String title, String artist, boolean high) {
        if (!high) return mp4();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frames = concat(id3Frame("TIT2", title), id3Frame("TPE1", artist));
        int size = frames.length;
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        out.write(frames, 0, size);
        byte[] frame = new byte[144 * 128000 / 44100];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc4;
        for (int i = 0; i < SECONDS * 44100 / 1152; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static byte[] mp4() {
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 116 + 8 + SECONDS * 8000);
        mp4.putInt(24).put(ascii("ftyp")).put(ascii("M4A ")).putInt(0).put(ascii("M4A ")).put(ascii("isom"));
        // mvhd, version 0: times, timescale (ms), duration, rate, volume, reserved, matrix, pre-defined, next track.
        mp4.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(SECONDS * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int i : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) mp4.putInt(i);
        mp4.put(new byte[24]).putInt(1);
        mp4.putInt(8 + SECONDS * 8000).put(ascii("mdat"));
        return mp4.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] id3Frame(String id, String text) {
        byte[] value = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[11 + value.length];
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
        int size = value.length + 1;
        frame[4] = (byte) (size >> 24);
        frame[5] = (byte) (size >> 16);
        frame[6] = (byte) (size >> 8);
        frame[7] = (byte) size;
        System.arraycopy(value, 0, frame, 11, value.length);
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** A JPEG of width x height, at most 640 each way, in a colour taken from the key. */
    static byte[] photo(String key, int width, int height) throws IOException {
        width = Math.max(1, Math.min(640, width));
        height = Math.max(1, Math.min(640, height));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The `secret` string resource of the app, or null when src/main/res/values has none. */
    static String readSecret(File valuesDir) throws IOException {
        File[] files = valuesDir.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) return null;
        for (File file : files) {
            Matcher m = SECRET.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (m.find()) return m.group(1).trim();
        }
        return null;
    }

    /** The track token inside a signed stream URL's path segment, or null when it does not decrypt. */
    static String tokenFromSignedPath(String segment, String secret) {
        try {
            byte[] data = Base64.getDecoder().decode(segment.replace('-', '+').replace('_', '/'));
            if (data.length <= 16) return null;
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            int space = plain.indexOf(' ');
            return space > 0 ? plain.substring(0, space) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
