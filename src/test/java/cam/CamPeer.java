package cam;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.imageio.ImageIO;

/** The test's own camera: a UDP socket on 127.0.0.1 that answers each request with what the test gives. */
class CamPeer implements AutoCloseable {
    final DatagramSocket socket;
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    volatile Function<String, List<String>> answer;

    CamPeer(Function<String, List<String>> answer) throws Exception {
        this.answer = answer;
        // Port 0 lets the system pick a free loopback port, read back by port().
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve);
        // Daemon, so the thread blocked in receive never keeps the JVM alive; close() makes
        // receive throw, which ends serve().
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    /** Replies carry the request's stream number in front of each body given by the test. */
    private void serve() {
        byte[] buf = new byte[1500];
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                // ISO-8859-1 maps each byte to one char and back, so char offsets equal byte
                // offsets.
                String req = new String(buf, 0, in.getLength(), StandardCharsets.ISO_8859_1);
                requests.add(req);
                for (String body : answer.apply(req)) {
                    byte[] out = (req.substring(0, 2) + body).getBytes(StandardCharsets.ISO_8859_1);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            }
        } catch (Exception closed) {
        }
    }

    /** The next request whose code (bytes 2-5) is the given one, or null after the wait. */
    String next(String code, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The wait never drops below 1 ms; requests with other codes are taken from the queue and
        // dropped.
        for (String r; (r = requests.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
            if (r.startsWith(code, 2)) return r;
        return null;
    }

    public void close() { socket.close(); }

    /** A frame as the camera sends it: a header packet, then data packets of at most 1500 bytes. */
    static List<String> frame(String jpeg, int sizeType, long seconds) {
        List<String> out = new ArrayList<>();
        // Offset "000000", the length as 8 decimal digits, the seconds as 8 hex digits (100 gives
        // "00000064"), then one size-type digit: 23 chars.
        String head = "000000" + String.format("%08d%08x%d", jpeg.length(), seconds, sizeType);
        // serve() adds 2 stream chars, so the first packet is at most 1500 bytes; a 23-char head
        // leaves room for 1475 JPEG bytes.
        int off = Math.min(jpeg.length(), 1498 - head.length());
        out.add(head + jpeg.substring(0, off));
        for (int len; off < jpeg.length(); off += len) {
            // 1492 = 1500 minus 2 stream chars and 6 offset digits.
            len = Math.min(jpeg.length() - off, 1492);
            out.add(String.format("%06d", off) + jpeg.substring(off, off + len));
        }
        return out;
    }

    static String jpeg(Color color) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
