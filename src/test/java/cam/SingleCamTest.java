/*
 * Runs the single_cam applet in a visible AWT Frame against a scripted CamPeer, checking both the
 * requests it sends and the pixels it paints into PanelImage. open() feeds the applet its
 * parameters and a code base through dynamic proxies for AppletStub and AppletContext. The context
 * proxy records the last status text, and a non-null status is taken as the sign that frames are
 * arriving. camera() answers by request code from the mutable config and sizeType fields, so a
 * test can change the camera's replies between polls. Painting happens on the applet's own thread,
 * so checks poll through waitFor instead of asserting once.
 */
package cam;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.junit.After;
import org.junit.Test;

public class SingleCamTest {
    private CamPeer peer;
    private Frame frame;
    private single_cam cam;
    /**
     * The proxy writes this on the applet's thread while the test thread reads it, hence volatile.
     */
    private volatile String status;
    /**
     * The peer's thread reads this on every frame request, and a test changes it while frames
     * flow.
     */
    private volatile int sizeType = 2;
    private String config = "000";
    /**
     * A single 320x240 red JPEG, built once per test instance and reused for every frame reply and
     * in commonHelpers.
     */
    private final String red;

    public SingleCamTest() throws Exception { red = CamPeer.jpeg(Color.red); }

    /** The camera: login accepted, config as set, three viewers with auto scan on at "Hall", red frames at 100 s. */
    private List<String> camera(String req) {
        // Bytes 2-5 are the request code. Codes with no case here, such as disconnect, move and
        // clip, get no reply.
        switch (req.substring(2, 6)) {
            case "4321": return List.of("0100");
            case "5002": return List.of("5001" + "01" + config);
            case "5102": return List.of("5101" + "01" + "03" + "1" + String.format("%-32s", "Hall"));
            case "3002": return CamPeer.frame(red, sizeType, 100);
            default: return List.of();
        }
    }

    /** single_cam in a Frame with the test's own AppletStub, initialised; the code base is 127.0.0.1. */
    private single_cam open(Function<String, List<String>> answer) throws Exception {
        peer = new CamPeer(answer);
        // IMGTRANSPORT carries the peer's port. The label parameters end in a space, so the drawn
        // text can be compared as exact strings such as "Loc: Hall".
        Map<String, String> params = Map.of("IMGTRANSPORT", "" + peer.port(), "USERID", "guest", "USERPWD", "pw",
                "LOCATION", "Loc: ", "CONNECTION", "Viewers: ", "SYSTEM_TIME", "Time: ", "FPS", "FPS: ",
                "EXCEED_MAX_CONNECTIONS", "Too many viewers", "CAM_NO_PLUGGED", "Not plugged");
        URL base = new URL("http://127.0.0.1/");
        // Only showStatus has an effect; every other context method returns null.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletContext.class}, (p, m, a) -> {
                    if (m.getName().equals("showStatus")) status = (String) a[0];
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getParameter": return params.get(a[0]);
                        case "getCodeBase": case "getDocumentBase": return base;
                        case "getAppletContext": return context;
                        case "isActive": return true;
                        default: return null;
                    }
                });
        // The stub is set before init, so that getParameter and getCodeBase calls made during init
        // reach the map and base URL above.
        cam = new single_cam();
        cam.setStub(stub);
        frame = new Frame();
        frame.add(cam);
        frame.setSize(400, 400);
        frame.setVisible(true);
        cam.init();
        return cam;
    }

    private void startAndWaitForFrames() throws Exception {
        open(this::camera);
        cam.start();
        waitFor("frames shown", () -> status != null);
    }

    @After
    public void close() {
        if (cam != null) cam.stop();
        if (frame != null) frame.dispose();
        if (peer != null) peer.close();
    }

    /** Waits up to 10 s; the worker rebuilds PanelImage each frame, so a null one means "not yet". */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. A NullPointerException counts as not done yet, and the
        // assertion fails only once the deadline has passed.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            try {
                if (done.getAsBoolean()) return;
            } catch (NullPointerException notYet) {
            }
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    private int pixel(int x, int y) {
        // Masks off the alpha byte so that comparisons use RGB alone.
        return ((BufferedImage) cam.PanelImage).getRGB(x, y) & 0xffffff;
    }

    private boolean isRed(int x, int y) {
        Color c = new Color(pixel(x, y));
        // JPEG compression shifts colours, so red is judged by thresholds rather than an exact
        // 0xff0000.
        return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
    }

    /** True when the white pixels of rows top..bottom are those of the text drawn in Dialog at that size. */
    private boolean showsText(BufferedImage panel, int top, int bottom, int size, Object... xTextBaseline) {
        // Draws the expected text into a blank image of the same size, then compares only whether
        // each pixel in the rows is pure white. The varargs come in triples of x, text and
        // baseline, for example 0, "Time: ...", 12.
        BufferedImage want = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = want.getGraphics();
        g.setColor(Color.white);
        g.setFont(new Font("Dialog", Font.PLAIN, size));
        for (int i = 0; i < xTextBaseline.length; i += 3)
            g.drawString((String) xTextBaseline[i + 1], (Integer) xTextBaseline[i], (Integer) xTextBaseline[i + 2]);
        for (int y = top; y <= bottom; y++)
            for (int x = 0; x < panel.getWidth(); x++)
                if (((panel.getRGB(x, y) & 0xffffff) == 0xffffff) != ((want.getRGB(x, y) & 0xffffff) == 0xffffff))
                    return false;
        return true;
    }

    @Test
    public void watchTheCameraThenLeave() throws Exception {
        startAndWaitForFrames();
        // The applet's login carries channel "01" and the USERID and USERPWD parameters at the
        // same offsets that LoadImageDataTest checks.
        String login = peer.next("4321", 1000);
        assertEquals("01guest\0", login.substring(6, 14));
        assertEquals("pw\0", login.substring(40, 43));
        assertTrue(status.startsWith("FPS: "));
        // 320x240 frame between a 12-px time band and a 12-px location band
        waitFor("frame and bands drawn", () -> {
            BufferedImage panel = (BufferedImage) cam.PanelImage;
            synchronized (panel) {
                // The frame time of 100 s must read 1970/01/01 00:01:40 in the top band. The
                // 240-row frame sits below the 12-px band, so the location band spans rows
                // 254-265. "Viewers: 3" is expected at x = 320 - 10 * 12 = 200.
                return isRed(160, 130) && showsText(panel, 0, 12, 12, 0, "Time: 1970/01/01 00:01:40", 12)
                        && showsText(panel, 254, 265, 12, 0, "Loc: Hall", 264, 320 - 10 * 12, "Viewers: 3", 264);
            }
        });

        // Setting cam to null keeps @After from stopping the applet a second time. After a 300 ms
        // settle and a cleared queue, no frame request for 1 s shows the worker has stopped
        // polling.
        cam.stop();
        cam = null;
        assertNotNull("disconnect sent", peer.next("0011", 2000));
        Thread.sleep(300);
        peer.requests.clear();
        assertNull("worker ended", peer.next("3002", 1000));
    }

    @Test
    public void cameraOrientationIsDrawn() throws Exception {
        config = "110"; // mirrored, turned 90 degrees
        startAndWaitForFrames();
        assertEquals(1, cam.getMirror());
        // With config "110", turning once is expected to report 10 and turning back 11. At the
        // next poll the view must be 240 wide and drawn with dy1 > dy2.
        assertEquals("turned from the camera's angle", 10, cam.SetAngle(1, 100));
        assertEquals(11, cam.SetAngle(0, 100));
        waitFor("turned at the next poll", () -> cam.getAngle() == 1 && cam.PanelImage.getWidth(null) == 240
                && cam.dy1 > cam.dy2);
    }

    @Test
    public void frameSizeTypeSizesThePanelAndALaterChangeWaitsForTheAck() throws Exception {
        // Size type 1 is expected to give a 160x120 frame with two 8-px bands plus 2, making 138
        // rows.
        sizeType = 1;
        startAndWaitForFrames();
        waitFor("160x120 frame", () -> cam.PanelImage.getWidth(null) == 160 && isRed(80, 60)
                && cam.PanelImage.getHeight(null) == 120 + 8 * 2 + 2);

        // Type 6 at radix 2 gives 352 wide and 288 + 24 + 2 = 314 high. The red pixel at (176,
        // 150) must stay absent until ImageSizeChangedAck is called.
        sizeType = 6;
        waitFor("panel sized for 176x144 at radix 2", () -> cam.PanelImage.getWidth(null) == 352
                && cam.PanelImage.getHeight(null) == 288 + 12 * 2 + 2);
        Thread.sleep(300);
        assertFalse("drawing held", isRed(176, 150));
        cam.ImageSizeChangedAck();
        waitFor("drawing again", () -> isRed(176, 150));
    }

    @Test
    public void refusalShowsItsTextAndEndsTheWorker() throws Exception {
        // Every request is answered with the refusal "0103". The applet must paint text near (20,
        // 125), disable itself, and send no new login within 1.5 s.
        open(req -> List.of("0103"));
        cam.start();
        assertNotNull(peer.next("4321", 2000));
        waitFor("text drawn, view disabled", () -> pixel(20, 125) != 0 && !cam.isEnabled() && hasBlack());
        assertNull("no new login", peer.next("4321", 1500));
    }

    @Test
    public void cameraNotPluggedShowsItsScreenAndLogsInAgain() throws Exception {
        // With "0104" the applet paints its screen but, unlike a refusal, must log in again within
        // 8 s.
        open(req -> List.of("0104"));
        cam.start();
        assertNotNull(peer.next("4321", 2000));
        waitFor("text drawn", this::hasBlack);
        assertNotNull("logs in again", peer.next("4321", 8000));
    }

    private boolean hasBlack() {
        BufferedImage panel = (BufferedImage) cam.PanelImage;
        for (int y = 0; y < panel.getHeight(); y++)
            for (int x = 0; x < panel.getWidth(); x++)
                if ((panel.getRGB(x, y) & 0xffffff) == 0) return true;
        return false;
    }

    @Test
    public void rotateMirrorAndZoomTheView() throws Exception {
        startAndWaitForFrames();
        // SetAngle(0, ...) from angle 0 gives 3, and SetAngle(1, ...) then gives 0 and 1, so the
        // angle wraps over four positions. At angle 1 the 320x240 frame is turned to 240 wide.
        assertEquals(3, cam.SetAngle(0, 100));
        assertEquals(0, cam.SetAngle(1, 100));
        assertEquals(1, cam.SetAngle(1, 100));
        waitFor("panel turned", () -> cam.PanelImage.getWidth(null) == 240);

        assertEquals(11, cam.setMirror());
        waitFor("drawn upside down before the turn", () -> cam.dy1 > cam.dy2);
        assertEquals(10, cam.SetAngle(1, 100));
        waitFor("drawn right to left", () -> cam.dx1 > cam.dx2);
        assertEquals(0, cam.setMirror());
        waitFor("drawn plain", () -> cam.dx1 < cam.dx2 && cam.dy1 < cam.dy2);

        // By now the angle is 2, so the panel is 320 wide again, and a 50 scale must halve it to
        // 160.
        cam.setChange_size(50);
        waitFor("panel halved", () -> cam.PanelImage.getWidth(null) == 160);
    }

    @Test
    public void moveIsSentOnceFittingRotationAndMirror() throws Exception {
        startAndWaitForFrames();
        // getMove_direction reads back 1, matching the auto scan digit in the status reply.
        assertEquals("auto scan read back", 1, cam.getMove_direction());
        cam.SetAngle(1, 100);
        // On a view turned once, direction 1 must send move "23" exactly once. After mirroring,
        // direction 5 must send "22".
        cam.setMove_direction(1); // fine up on a view turned 90 degrees: fine left
        assertTrue(peer.next("5005", 2000).endsWith("23"));
        assertNull("sent once", peer.next("5005", 500));
        cam.setMirror();
        cam.setMove_direction(5); // fine right, turned and mirrored
        assertTrue(peer.next("5005", 2000).endsWith("22"));
    }

    private void drag(int x1, int y1, int x2, int y2) {
        long now = System.currentTimeMillis();
        // Only a press and a release are dispatched, with no drag events in between, so the clip
        // has to come from these two points.
        cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_PRESSED, now, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
        cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_RELEASED, now, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void dragSendsTheClipInFrameCoordinates() throws Exception {
        startAndWaitForFrames();
        drag(10, 20, 90, 120);
        // The drag (10, 20)-(90, 120) goes out as type 02, x 10, y 20, width 80, height 100, in
        // four-digit fields, and the reversed drag gives the same. Turned once it becomes x 20, y
        // 240 - 90 = 150, width 100, height 80. Turned three times it becomes x 320 - 120 = 200, y
        // 10. A 63x100 drag must send nothing.
        assertEquals("5006" + "02" + "0010" + "0020" + "0080" + "0100", peer.next("5006", 2000).substring(2));
        drag(90, 120, 10, 20);
        assertEquals("5006" + "02" + "0010" + "0020" + "0080" + "0100", peer.next("5006", 2000).substring(2));
        cam.SetAngle(1, 100);
        drag(10, 20, 90, 120);
        assertEquals("5006" + "02" + "0020" + "0150" + "0100" + "0080", peer.next("5006", 2000).substring(2));
        cam.SetAngle(1, 100);
        cam.SetAngle(1, 100);
        drag(10, 20, 90, 120);
        assertEquals("5006" + "02" + "0200" + "0010" + "0100" + "0080", peer.next("5006", 2000).substring(2));
        drag(10, 20, 73, 120);
        assertNull("smaller drag not sent", peer.next("5006", 500));
    }

    /**
     * The 20 s timeout bounds the whole test, including the showNoImage call at its end.
     */
    @Test(timeout = 20000)
    public void commonHelpers() throws Exception {
        common_fun fun = new common_fun();
        Checkbox a = new Checkbox(), b = new Checkbox();
        int[] configs = {0, 1, 10, 11};
        for (int config : configs) {
            // The first box is expected for configs of 10 and up, the second when the units digit
            // is 1, and config 5 checks both.
            fun.setchkboxState(a, b, config);
            assertEquals(config >= 10, a.getState());
            assertEquals(config % 10 == 1, b.getState());
        }
        fun.setchkboxState(a, b, 5);
        assertTrue(a.getState() && b.getState());

        MediaTracker mt = new MediaTracker(new Canvas());
        Toolkit kit = Toolkit.getDefaultToolkit();
        // DrawOkImage must accept the red JPEG and reject an image made from plain text bytes.
        assertTrue(fun.DrawOkImage(mt, kit.createImage(red.getBytes(StandardCharsets.ISO_8859_1)), 1));
        assertFalse(fun.DrawOkImage(mt, kit.createImage("not a picture".getBytes()), 1));

        BufferedImage panel = new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB);
        fun.showNoImage(panel.getGraphics(), "", 20, 15, 10, 0, 2); // an empty text on a narrow panel returns
    }
}
