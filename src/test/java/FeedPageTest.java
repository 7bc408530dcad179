/*
 * Runs the real sketch inside the Page host against a local Feed server that serves a temporary
 * folder holding one 64×48 PNG, red on the left half and black on the right. setUp must start the
 * feed before a test opens the sketch, because the sketch asks the feed for its pictures and, if
 * it has none, for a session id. Each test then reads the sketch's status, which Page shows as the
 * frame title, and inspects the sketch's fields. tearDown disposes the sketch and its frame, then
 * stops the server.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import javax.imageio.ImageIO;
import processing.core.PImage;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

// The sketch in its P3D window, hosted by the page stand-in and fed by the feed stand-in.
public class FeedPageTest {

	HttpServer server;
	String uri;
	Myzel sketch;

	@Before public void setUp() throws Exception {
		Assume.assumeFalse("JOGL 2.1.5 has no aarch64 natives", "aarch64".equals(System.getProperty("os.arch")));
		File folder = Files.createTempDirectory("pictures").toFile();
		BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = picture.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 32, 48);                   // left half red, right half black
		ImageIO.write(picture, "png", new File(folder, "a.png"));
		int port;
		// Port 0 makes the system pick a free port; the socket is closed at once so that
		// Feed.start can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		server = Feed.start(folder, port);
		uri = "http://localhost:" + port + "/Myzel/feed.php";
	}

	@After public void tearDown() {
		if (sketch != null) {
			sketch.dispose();
			((Frame) sketch.getParent()).dispose();
		}
		if (server != null) server.stop(0);
	}

	String status() throws InterruptedException {
		// Polls at most 600 times at 100 ms, about 60 seconds, until the sketch sets a status;
		// after that it returns the title even if it is still empty.
		for (int i = 0; i < 600 && ((Frame) sketch.getParent()).getTitle().isEmpty(); ++i) Thread.sleep(100);
		return ((Frame) sketch.getParent()).getTitle();
	}

	String info(String sid) throws Exception {
		// Feed's NFO path gives the name of the picture it last sent to this session, which proves
		// which session id the sketch used.
		try (Scanner in = new Scanner(new URL(uri + "/NFO?" + sid).openStream())) { return in.nextLine(); }
	}

	@Test public void startsWithFeedSessionGrowsAndLoadsGreyBlurredFood() throws Exception {
		sketch = Page.open("URI=" + uri);
		assertEquals("a.png", status());
		assertEquals("a.png", info(sketch.SID));          // the session id came from the feed
		assertTrue(sketch.mycelium.n > 0);
		int lit = 0;
		for (int c : sketch.pixels) if ((c & 0xFFFFFF) != 0) ++lit;
		assertTrue("lit " + lit, lit > 100);
		PImage food = sketch.myFoodImg;
		// The 64×48 picture comes back twelve times larger on each side.
		assertEquals(768, food.width);
		assertEquals(576, food.height);
		// Row 288 is the middle row; x 100 lies in the red part (x below 384 after scaling), and x
		// 700 lies in the black part.
		int left = food.pixels[100 + 288 * 768], right = food.pixels[700 + 288 * 768];
		assertEquals(left >> 16 & 0xFF, left & 0xFF);          // grey
		assertEquals(left >> 8 & 0xFF, left & 0xFF);
		assertTrue("left " + Integer.toHexString(left), (left & 0xFF) > 60);
		assertEquals(0, right & 0xFFFFFF);
		int edge = food.pixels[384 + 288 * 768] & 0xFF;         // blurred across the border
		assertTrue("edge " + edge, edge > 0 && edge < (left & 0xFF));
	}

	@Test public void usesTheGivenSessionId() throws Exception {
		sketch = Page.open("URI=" + uri, "SID=given");
		assertEquals("a.png", status());
		assertEquals("given", sketch.SID);
		assertEquals("a.png", info("given"));
	}

	@Test public void keepsDrawingWhenTheFeedIsDown() throws Exception {
		server.stop(0);
		server = null;
		sketch = Page.open("URI=" + uri);                 // no SID, and no feed to fetch one from
		// Waits up to about 60 seconds for the frame count to reach the range that the assertion
		// below accepts.
		for (int i = 0; i < 600 && !(sketch.frameCount > 0 && sketch.frameCount < 1400); ++i) Thread.sleep(100);
		assertTrue("frame " + sketch.frameCount, sketch.frameCount > 0 && sketch.frameCount < 1400); // past the failed load
	}
}
