/*
 * Checks Myzel's drawing and growth rules by calling its methods directly on an applet that has no
 * window. setUp gives it a bare 60×40 PGraphics, a blank food image, a Mycelium, the fade factor
 * and a fixed random seed. Pixels are indexed as x + y * W in both the screen and the food image.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

// The rules of the animation, on a Myzel set up by hand: no P3D window, but a display for the applet.
public class MyzelTest {

	static final int W = 60, H = 40;
	Myzel m;

	@Before public void setUp() {
		m = new Myzel();
		m.g = new PGraphics();
		m.g.colorMode(PApplet.RGB, 255);
		m.width = m.g.width = W;
		m.height = m.g.height = H;
		m.loadPixels();
		m.myFoodImg = new PImage(W, H);
		m.mycelium = m.new Mycelium(m.myFoodImg);
		// 255/256 is the factor the fade test below relies on to step each channel down by exactly
		// one.
		m.fade = 255 / 256.0f;
		m.black = m.color(0, 0, 0);
		// A fixed seed makes random choices repeatable, such as which tip slot spore(7, 7, 0, 0)
		// overwrites.
		m.randomSeed(1);
	}

	/**
	 * spore appends the new tip at index n - 1, which is why that slot is returned.
	 */
	Myzel.Mycelium.Tip tip(double x, double y, double xv, double yv) {
		m.mycelium.spore(x, y, xv, yv);
		return m.mycelium.growth[m.mycelium.n - 1];
	}

	@Test public void drawFadesEveryTwentyFifthPixelOneStepTowardBlack() {
		java.util.Arrays.fill(m.pixels, 0xC8C8C8);
		// With frameCount 1403, only pixels whose index gives 3 modulo 25 are faded, from C8 to C7
		// in each channel, and draw advances the count by one.
		m.frameCount = 1403;
		m.draw();
		for (int i = 0; i < W * H; ++i)
			assertEquals("pixel " + i, i % 25 == 3 ? 0xC7C7C7 : 0xC8C8C8, m.pixels[i]);
		assertEquals(1404, m.frameCount);
		int white = 0xFFFFFF;
		// Blending white toward black 255 times lowers every channel by one on each pass, reaching
		// 0 on the last pass.
		for (int pass = 1; pass <= 255; ++pass) {
			white = m.blendC(m.black, white, m.fade);
			assertEquals(pass == 255 ? 0 : 0x010101 * (255 - pass), white);
		}
	}

	@Test public void blendCMixesColourChannelsAndDropsAlpha() {
		// A weight of 0 keeps the first colour and 1 gives the second; at 0.5 each channel is
		// averaged, so 0x10 and 0x20 give 0x18, and the result has no alpha.
		assertEquals(0x102030, m.blendC(0xFF102030, 0xFF203040, 0));
		assertEquals(0x203040, m.blendC(0xFF102030, 0xFF203040, 1));
		assertEquals(0x182838, m.blendC(0xFF102030, 0xFF203040, 0.5f));
	}

	@Test public void aapixelSplitsWeightsAndReadsFoodBelow() {
		m.myFoodImg.pixels[10 + 5 * W] = 0xC8C8C8;
		// Offsets 0.25 and 0.5 split the weight into 0.75×0.5 = 0.375 and 0.25×0.5 = 0.125 for
		// each row.
		m.aapixel(10.25f, 5.5f, 0xFFFFFF, 1);
		assertEquals(0x4B4B4B, m.pixels[10 + 5 * W]);     // 0.375 toward the food image's 200
		assertEquals(0x1F1F1F, m.pixels[11 + 5 * W]);     // 0.125 of 255
		assertEquals(0x5F5F5F, m.pixels[10 + 6 * W]);     // 0.375 of 255
		assertEquals(0x1F1F1F, m.pixels[11 + 6 * W]);
		m.aapixel(W - 1, H - 1, 0xFFFFFF, 1);             // the corner touches no neighbour
		assertEquals(0, m.pixels[W - 2 + (H - 1) * W]);
	}

	@Test public void sporeAndKillKeepOrderAndAtMostThousandTips() {
		// Kills the middle of three tips; the survivors keep their order (x 0, then x 2) rather
		// than the last tip filling the gap.
		for (int i = 0; i < 3; ++i) tip(i, 0, 0, 0);
		m.mycelium.kill(1);
		assertEquals(2, m.mycelium.n);
		assertEquals(0, m.mycelium.growth[0].x, 0);
		assertEquals(2, m.mycelium.growth[1].x, 0);
		// Asks for 1200 new tips, but the count stops at 1000.
		m.mycelium.spore(5f, 5f, 1200);
		assertEquals(1000, m.mycelium.n);
		m.mycelium.spore(7.0, 7.0, 0, 0);                 // takes a random tip's slot
		assertEquals(1000, m.mycelium.n);
		assertTrue(java.util.Arrays.stream(m.mycelium.growth).anyMatch(t -> t.x == 7));
	}

	@Test public void foodIsBrightnessBelowOneAndClampedToTheEdge() {
		m.myFoodImg.pixels[3 * W] = 0xFFFFFF;
		// A white pixel gives 3×255/768; the point (-5, 3) is clamped to column 0, and the black
		// pixel (1, 3) gives 0.
		assertEquals(765 / 768f, m.mycelium.food(0.5, 3.5), 1e-6);
		assertEquals(765 / 768f, m.mycelium.food(-5, 3), 1e-6);
		assertEquals(0, m.mycelium.food(1, 3), 0);
	}

	@Test public void brightVectorPointsToBrightCentreWithinRadius() {
		int[] pix = new int[W * H];
		Myzel.DVector2 none = m.mycelium.brightVector(10, 10, pix, W, H, 2, 2);
		assertEquals(0, none.x, 0);
		assertEquals(0, none.y, 0);
		pix[11 + 10 * W] = 0xFFFFFF;
		Myzel.DVector2 right = m.mycelium.brightVector(10, 10, pix, W, H, 2, 2);
		assertEquals(1, right.x, 1e-6);
		assertEquals(0, right.y, 1e-6);
		pix[11 + 10 * W] = 0;
		// The pixel (12, 12) lies 2.83 away, beyond the distance limit of 2; with a last argument
		// of 0 the next line counts it and gets x 2.
		pix[12 + 12 * W] = 0xFFFFFF;                      // in the square, but beyond maxDist
		assertEquals(0, m.mycelium.brightVector(10, 10, pix, W, H, 2, 2).x, 0);
		assertEquals(2, m.mycelium.brightVector(10, 10, pix, W, H, 2, 0).x, 1e-6);
		pix[1] = 0xFFFFFF;                                // window clipped at the corner
		// At (0, 0) the window has nothing to the left or above, and the bright pixel (1, 0) gives
		// x 1.
		assertEquals(1, m.mycelium.brightVector(0, 0, pix, W, H, 3, 3).x, 1e-6);
	}

	@Test public void tipSlowsOnBlackFoodAndSteersTowardFoodAwayFromGrowth() {
		Myzel.Mycelium.Tip t = tip(10, 10, 2, 0);
		// On black food the speed falls from 2 to about 1.1; x moves by the new xv, and lastx
		// keeps the old x.
		t.update();
		double speed = Math.sqrt(t.xv * t.xv + t.yv * t.yv);
		assertTrue("speed " + speed, speed > 1.07 && speed < 1.18);
		assertEquals(10 + t.xv, t.x, 1e-9);
		assertEquals(10, t.lastx, 0);

		Myzel.Mycelium.Tip s = tip(20, 20, 0, 0);
		m.myFoodImg.pixels[21 + 21 * W] = 0xFFFFFF;
		// Bright food at (21, 21) pulls the tip by 0.25 on each axis; with bright screen pixels
		// there instead, the tip is pushed away by 0.125.
		s.react(0.125f, 3, 0.25f, 2);
		assertEquals(0.25, s.xv, 1e-6);
		assertEquals(0.25, s.yv, 1e-6);
		m.pixels[21 + 21 * W] = 0xFFFFFF;
		s.xv = s.yv = 0;
		s.react(0.125f, 3, 0, 2);
		assertEquals(-0.125, s.xv, 1e-6);
		assertEquals(-0.125, s.yv, 1e-6);
	}

	@Test public void tipsLeavingTheWindowDieInDisplay() {
		Myzel.Mycelium.Tip out = tip(W - 1.5, 20, 3, 0), in = tip(20, 20, 0.5, 0);
		// The tip at x 58.5 moving 3 to the right leaves the 60-pixel-wide window and is killed.
		// The remaining tip moves into slot 0 and has drawn at or next to its x.
		m.mycelium.display();
		for (int i = 0; i < m.mycelium.n; ++i)
			assertNotSame(out, m.mycelium.growth[i]);
		assertSame(in, m.mycelium.growth[0]);
		assertNotEquals(0, m.pixels[(int) in.x + 1 + 20 * W] | m.pixels[(int) in.x + 21 * W]);
	}
}
