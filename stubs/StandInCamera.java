// Stand-in for the network camera device; it is not part of the viewer.
// It plays the camera for a run by hand: over HTTP it serves the JNLP page and the applet's jar,
// over UDP on the same port it answers the requests of cam.LoadImageData. Every field is ASCII
// decimal text at a fixed offset, bytes 0-1 the stream number echoed from the request.
//
//   java stubs/StandInCamera.java [--port 9001] [--jnlp single_cam.jnlp] [--jar target/single_cam.jar]
//        [--ids id1,id2] [--max-viewers 4] [--config 000] [--location TEXT] [--size-type 2]
//        [frame.jpg ...]

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandInCamera {
    static final int PACKET = 1500;

    int port = 9001;
    String jnlp = "single_cam.jnlp", jar = "target/single_cam.jar";
    Set<String> ids = new HashSet<>();
    int maxViewers = 4;
    String config = "000", location = "Stand-in camera";
    int sizeType = 2;
    List<byte[]> frames = new ArrayList<>();
    int nextFrame = 0, autoScan = 0;
    Set<SocketAddress> viewers = new HashSet<>();
    DatagramSocket udp;

    public static void main(String[] args) throws Exception {
        StandInCamera cam = new StandInCamera();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": cam.port = Integer.parseInt(args[++i]); break;
                case "--jnlp": cam.jnlp = args[++i]; break;
                case "--jar": cam.jar = args[++i]; break;
                case "--ids": cam.ids.addAll(Arrays.asList(args[++i].split(","))); break;
                case "--max-viewers": cam.maxViewers = Integer.parseInt(args[++i]); break;
                case "--config": cam.config = args[++i]; break;
                case "--location": cam.location = args[++i]; break;
                case "--size-type": cam.sizeType = Integer.parseInt(args[++i]); break;
                default: cam.frames.add(Files.readAllBytes(new File(args[i]).toPath()));
            }
        }
        cam.serveHttp();
        cam.serveUdp();
    }

    void serveHttp() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 0);
        for (String path : new String[] {jnlp, jar}) {
            File file = new File(path);
            String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/java-archive";
            http.createContext("/" + file.getName(), exchange -> {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { if (!head) out.write(body); }
            });
        }
        http.start();
        System.out.println("stand-in camera on 127.0.0.1:" + port + " (HTTP and UDP), "
                + frames.size() + " frame file(s)");
    }

    void serveUdp() throws Exception {
        udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        byte[] buf = new byte[PACKET];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            udp.receive(in);
            answer(in.getSocketAddress(), new String(buf, 0, in.getLength(), StandardCharsets.ISO_8859_1));
        }
    }

    void answer(SocketAddress from, String req) throws Exception {
        if (req.length() < 6) return;
        String stream = req.substring(0, 2), code = req.substring(2, 6);
        if (req.length() == 24 && !code.equals("5006")) {
            // CheckId writes no code of its own: bytes 2-5 hold the previous request's.
            String id = zeroEnded(req, 8);
            System.out.println("id check: " + id);
            send(from, stream + (ids.contains(id) ? "0201" : "0203"));
            return;
        }
        switch (code) {
            case "4321": login(from, stream, req); break;
            case "5002": send(from, stream + "5001" + "01" + config); break;
            case "5102":
                send(from, stream + "5101" + "01" + String.format("%02d", viewers.size()) + autoScan
                        + String.format("%-32.32s", location));
                break;
            case "3002": sendFrame(from, stream); break;
            case "5004": System.out.println("config: " + req.substring(6, 8)); break;
            case "5005":
                String move = req.substring(6, 8);
                if (move.equals("31")) autoScan = 1;
                if (move.equals("30")) autoScan = 0;
                System.out.println("move: " + move);
                break;
            case "5006":
                System.out.println("clip: size type " + req.substring(6, 8) + ", x " + req.substring(8, 12)
                        + ", y " + req.substring(12, 16) + ", width " + req.substring(16, 20)
                        + ", height " + req.substring(20, 24));
                break;
            case "0011":
                viewers.remove(from);
                System.out.println("disconnect: " + from + ", viewers " + viewers.size());
                break;
            default: System.out.println("unknown request " + code);
        }
    }

    void login(SocketAddress from, String stream, String req) throws Exception {
        String channel = req.substring(6, 8), id = zeroEnded(req, 8);
        System.out.println("login: id " + id + ", channel " + channel);
        if (!channel.equals("01")) send(from, stream + "0104");
        else if (!ids.isEmpty() && !ids.contains(id)) send(from, stream + "0105");
        else if (!viewers.contains(from) && viewers.size() >= maxViewers) send(from, stream + "0103");
        else {
            viewers.add(from);
            send(from, stream + "0100"); // any code other than the three refusals lets the viewer in
        }
    }

    void sendFrame(SocketAddress from, String stream) throws Exception {
        byte[] jpeg = frames.isEmpty() ? new byte[0] : frames.get(nextFrame++ % frames.size());
        String time = String.format("%08x", System.currentTimeMillis() / 1000);
        byte[] head = (stream + "000000" + String.format("%08d", jpeg.length) + time + sizeType)
                .getBytes(StandardCharsets.ISO_8859_1);
        int off = Math.min(jpeg.length, PACKET - head.length);
        send(from, concat(head, jpeg, 0, off));
        while (off < jpeg.length) {
            byte[] dataHead = (stream + String.format("%06d", off)).getBytes(StandardCharsets.ISO_8859_1);
            int len = Math.min(jpeg.length - off, PACKET - dataHead.length);
            send(from, concat(dataHead, jpeg, off, len));
            off += len;
        }
    }

    static String zeroEnded(String req, int from) {
        int end = req.indexOf('\0', from);
        return req.substring(from, end < 0 ? req.length() : end);
    }

    static byte[] concat(byte[] head, byte[] data, int off, int len) {
        byte[] out = Arrays.copyOf(head, head.length + len);
        System.arraycopy(data, off, out, head.length, len);
        return out;
    }

    void send(SocketAddress to, String text) throws Exception {
        send(to, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(SocketAddress to, byte[] data) throws Exception {
        udp.send(new DatagramPacket(data, data.length, to));
    }
}
