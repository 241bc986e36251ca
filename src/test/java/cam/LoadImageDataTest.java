/*
 * Drives LoadImageData against a CamPeer on the loopback address and checks its public fields. It
 * covers how the client logs in, reassembles frames, reads config and status replies, and reports
 * failures as negative errorNo values. Most tests go through connected(), which does an accepted
 * login first, so the scripted exchange starts on a live client. Between calls a test swaps the
 * peer's answer function to script different replies on the same connection.
 */
package cam;

import static org.junit.Assert.*;

import java.awt.Color;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class LoadImageDataTest {
    private CamPeer peer;

    @After
    public void closePeer() { if (peer != null) peer.close(); }

    /** A client logged in to a peer that answers the login (72 bytes) with "0100" and the rest as given. */
    private LoadImageData connected(java.util.function.Function<String, List<String>> rest) throws Exception {
        // Logins are recognised by their 72-character length, not by their code, and every other
        // request goes to rest. Clearing the queue afterwards drops the login, so a later
        // peer.next sees only requests from the call under test.
        peer = new CamPeer(req -> req.length() == 72 ? List.of("0100") : rest.apply(req));
        LoadImageData client = new LoadImageData(new URL("http://127.0.0.1/"), peer.port(), "guest", "pw", "");
        assertTrue(client.Connecting(1, 7));
        peer.requests.clear();
        return client;
    }

    @Test
    public void loginRepliesMapToErrorNumbers() throws Exception {
        // Codes and expected errors pair up by index; for example, a peer answering "0103" must
        // leave errorNo at -305.
        String[] codes = {"0103", "0104", "0105"};
        int[] errors = {-305, -303, -105};
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            peer = new CamPeer(req -> List.of(code));
            LoadImageData client = new LoadImageData(new URL("http://127.0.0.1/"), peer.port(), "guest", "pw", "");
            assertFalse(client.Connecting(1, 7));
            assertEquals(errors[i], client.errorNo);
            // The login must start with "07432101guest\0". That is the stream, code 4321, "01" and
            // the user id ended by a zero byte; the password follows from offset 40, zero-ended,
            // for 72 characters in all.
            String login = peer.next("4321", 1000);
            assertEquals(72, login.length());
            assertEquals("07432101guest\0", login.substring(0, 14));
            assertEquals("pw\0", login.substring(40, 43));
            peer.close();
        }
        // After the three refusals, a fresh client against a peer that accepts must still log in.
        connected(req -> List.of());
    }

    @Test
    public void loginWithoutAnswerIsNoResponse() throws Exception {
        // A peer that never replies makes Connecting return false with -300.
        peer = new CamPeer(req -> List.of());
        LoadImageData client = new LoadImageData(new URL("http://127.0.0.1/"), peer.port(), "guest", "pw", "");
        assertFalse(client.Connecting(1, 7));
        assertEquals(-300, client.errorNo);
    }

    @Test
    public void frameFragmentsAreJoinedAfterTheHeader() throws Exception {
        String jpeg = CamPeer.jpeg(Color.red);
        // With seconds 100 the header carries "00000064" in hex, and the client is expected to
        // hold 100000 in g_datetime. The 320x240 JPEG is asserted to need more than one packet.
        List<String> packets = CamPeer.frame(jpeg, 6, 100);
        assertTrue(packets.size() > 1);
        LoadImageData client = connected(req -> packets);
        assertTrue(client.LoadCamImageData(12));
        assertEquals(jpeg.length(), client.rcv_size);
        assertArrayEquals(jpeg.getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOf(client.image_byte, jpeg.length()));
        assertEquals(100000L, client.g_datetime);
        assertEquals(6, client.g_sizetype);
        // The frame request is exactly six characters: the echoed stream "12" and code 3002.
        assertEquals("123002", peer.next("3002", 1000));
    }

    @Test
    public void fragmentsArePlacedByTheirOffset() throws Exception {
        // CamPeer's header takes 23 characters, so the first packet holds 1475 data bytes and each
        // later one 1492. (95000 - 1475) / 1492 rounds up to 63 data packets, 64 in all, past the
        // 60 asserted.
        byte[] bytes = new byte[95000];
        new Random(1).nextBytes(bytes);
        String big = new String(bytes, StandardCharsets.ISO_8859_1);
        List<String> packets = CamPeer.frame(big, 2, 0);
        assertTrue("more than 60 packets", packets.size() > 60);
        LoadImageData client = connected(req -> packets);
        assertTrue(client.LoadCamImageData(12));
        assertArrayEquals(bytes, Arrays.copyOf(client.image_byte, bytes.length));

        // The same packets are sent in reverse, header last, into a zeroed buffer. The data can
        // only come out right if each fragment lands at the offset in its six-digit prefix rather
        // than in arrival order.
        List<String> reversed = new ArrayList<>(packets);
        Collections.reverse(reversed);
        peer.answer = req -> reversed;
        Arrays.fill(client.image_byte, (byte) 0);
        assertTrue(client.LoadCamImageData(13));
        assertArrayEquals(bytes, Arrays.copyOf(client.image_byte, bytes.length));
    }

    @Test
    public void frameHeaderSizeRules() throws Exception {
        // An empty JPEG gives a lone header announcing length 0, which must succeed with rcv_size
        // 0.
        LoadImageData client = connected(req -> CamPeer.frame("", 2, 0));
        assertTrue(client.LoadCamImageData(12));
        assertEquals(0, client.rcv_size);

        // A header announcing 100001 bytes, with no data packets after it, must fail with -100.
        peer.answer = req -> List.of("000000" + "00100001" + "00000000" + "2");
        assertFalse(client.LoadCamImageData(13));
        assertEquals(-100, client.errorNo);
    }

    @Test
    public void configIsStoredForTypesOneAndTwoOnly() throws Exception {
        // The reply is "5001", a type, then a three-digit config. Type "01" stores 110 in ca_cfg,
        // type "03" must leave it unchanged, and code "9999" fails with -106.
        LoadImageData client = connected(req -> List.of("5001" + "01" + "110"));
        assertTrue(client.requestM_V(3));
        assertEquals(110, client.ca_cfg);
        peer.answer = req -> List.of("5001" + "03" + "101");
        assertTrue(client.requestM_V(4));
        assertEquals(110, client.ca_cfg);
        peer.answer = req -> List.of("9999");
        assertFalse(client.requestM_V(5));
        assertEquals(-106, client.errorNo);
    }

    @Test
    public void statusGivesViewersScanAndLocation() throws Exception {
        // The status layout is "5101", type "01", two-digit viewer count, one-digit auto scan,
        // then the location padded to 32 characters, hence the trim.
        LoadImageData client = connected(req -> List.of("5101" + "01" + "03" + "1" + String.format("%-32s", "Hall")));
        assertTrue(client.requestOtherInfo(3));
        assertEquals(3, client.g_online);
        assertEquals(1, client.g_autoscan);
        assertEquals("Hall", client.g_location.trim());
    }

    @Test
    public void unusedClientCalls() throws Exception {
        // The 24-character requests are the id checks. The peer answers "0201" when bytes 6-7 are
        // "01" and "0203" otherwise, so CheckId(1, ...) succeeds and CheckId(2, ...) fails with
        // -501.
        LoadImageData client = connected(req -> req.length() == 24 ? List.of(req.startsWith("01", 6) ? "0201" : "0203") : List.of());
        assertTrue(client.CheckId(1, 21));
        assertEquals(24, peer.next("4321", 1000).length());
        assertFalse(client.CheckId(2, 22));
        assertEquals(-501, client.errorNo);

        // The config request is exactly "09500411": stream 09, code 5004, value 11.
        client.setConfig(9, 11);
        assertEquals("09500411", peer.next("5004", 1000));

        // A client that never logged in (port 9 is never contacted) must report -401 on
        // Disconnect.
        LoadImageData unconnected = new LoadImageData(new URL("http://127.0.0.1/"), 9, "guest", "pw", "");
        unconnected.Disconnect(1);
        assertEquals(-401, unconnected.errorNo);
    }
}
