/*
 * Runs a Processing sketch in which up to a thousand growing tips wander over the window, leaving
 * faint trails that slowly fade to black. setup fetches a session ID from the feed URL if none was
 * passed, loads a start image as food and scatters ten clusters of tips. Each draw call may
 * replace the food image from the feed, then fades a rotating twenty-fifth of the screen pixels.
 * It then lets the mycelium steer, move, spawn, kill and paint its tips straight into the pixel
 * array between loadPixels and updatePixels. Tips steer away from bright screen pixels and toward
 * bright food pixels, and move faster and branch more where food is bright.
 */
import processing.core.PApplet;
import processing.core.PImage;

public class Myzel extends PApplet {

	Mycelium mycelium;
	
	/**
	 * This class's own frame counter, reset to 0 after each feed load, so it times feed reloads
	 * rather than counting frames since start.
	 */
	int frameCount;
	/**
	 * Each fade step keeps 255/256 of a channel, truncated, so a red of 200 becomes 199.
	 */
	float fade;
	int black;
	
	/**
	 * The same object is handed to the Mycelium as its foodImg, so copying a feed image into it in
	 * draw changes what the tips feed on.
	 */
	PImage myFoodImg;
	
	public static void main(String args[]) {
		PApplet.main(new String[] { "Myzel" });
	}

	public void setup() {
		size(768, 576, P3D);
		
		SID = this.param("SID");      // Session ID (if any)
		URI = this.param("URI");      // feed URL
		
		if (URI == null)
			URI = "http://localhost/Myzel/feed.php";
		
		if (SID == null) {            // fetch a session ID from the feed
			String[] buf = this.loadStrings(URI+"/SID");
			if (buf != null) SID = buf[0];
		}

		println("Feed: " + URI + (char)63 /* ? */ + SID);
	
		myFoodImg = loadImage("start.png");

		mycelium = new Mycelium(myFoodImg);
		// Ten clusters of 20 to 49 tips each, since random's upper bound is exclusive, give 200 to
		// 490 starting tips.
		for (int i = 0; i < 10; ++i)
			mycelium.spore(random(width), random(height), (int) random(20,50));
		
		// Starting at 1400 makes the first feed load happen at frame 1500, after 100 frames or 4
		// seconds at 25 fps, instead of after a full minute.
		this.frameCount = 1400;
		this.fade = 255/256.0f;
		this.black = this.color(0,0,0);
		
		this.background(this.black);
		this.frameRate(25);
	}

	String SID;
	String URI;

	public void draw() {
		
		// With the counter reset to 0 below, the feed is polled every 1500 frames, one minute at
		// 25 fps.
		if (this.frameCount == 1500) {
			print("Load: ");
			PImage image = loadImage(URI+'?'+SID, "png");
			// The image is made opaque, grey and blurred, then scaled over the whole window. Food
			// and the background dots read the result. If the feed fails, the food stays as it is.
			if (image != null) {
				image.filter(OPAQUE);
				image.filter(GRAY);
				image.filter(BLUR);
				
				// The feed image is scaled to the window size, which food and aapixel rely on,
				// since both index the food pixels with the window width.
				myFoodImg.copy(image, 0,0, image.width,image.height, 0,0, width,height);
			}
			
			// Only the first line of the info response is printed and shown in the status bar.
			String[] info = this.loadStrings(URI+"/NFO?"+SID);
			if (info != null) {
				println(info[0]);
				this.status(info[0]);
			}
			
			this.frameCount = 0;
		}

		// The tips read and write the pixels array directly, so it must be loaded before the fade
		// and mycelium.display and pushed back with updatePixels afterwards.
		this.loadPixels();
		
		int n = pixels.length;
		// The start offset moves by one each frame, so every pixel is faded once per 25 frames,
		// once per second.
		for (int i = this.frameCount % 25; i < n; i += 25) // fade every 25th pixel per frame
			pixels[i] = blendC(black, pixels[i], fade);
		
		mycelium.display();
		
		this.updatePixels();

		++this.frameCount;
	}
	
	/**
	 * Double-precision point with a velocity; the helpers below only add to the velocity or clamp
	 * the position, and update applies the velocity.
	 */
	class DParticle {
		double x, y, xv, yv;
		int c;
	
		DParticle(double x, double y, double xv, double yv) { this.x = x; this.y = y; this.xv = xv; this.yv = yv; }
	
		public void update() { x += xv; y += yv; }
		
		public void update(double damping) {
			xv *= damping; yv *= damping;
			x += xv; y += yv;
		}
	
		/**
		 * Acts like a spring of rest length len toward (tx, ty): farther than len the velocity
		 * gains a pull toward the target, nearer it gains a push away, in proportion to k.
		 */
		public void spring(double tx, double ty, double len, double k) {
			double dx = tx - x, dy = ty - y;
	
			if ((dx != 0) || (dy != 0)) {
				double dist = Math.sqrt(dx*dx + dy*dy),
					   force = (dist - len) * k;
	
				xv += (dx / dist) * force;
				yv += (dy / dist) * force;
			}
		}
		
		public void goal(double tx, double ty, double degree) {
			if (x != tx) xv += (tx - x) * degree;
			if (y != ty) yv += (ty - y) * degree;
		}
		
		/**
		 * Within radius the spring's rest length exceeds the distance, so the force is negative
		 * and pushes the particle outward.
		 */
		public void avoid(double x, double y, double radius, double force) {
			if (touching(x, y, radius))
				spring(x, y, radius, force);
		}
	
		/**
		 * Clamps to the box and reverses the crossed velocity component, scaled by damping, so 0.5
		 * halves the bounce speed.
		 */
		public void contain(double left, double top, double right, double bottom, double damping) {
			if (x < left)   { x = left;   xv *= -damping; }
			if (x > right)  { x = right;  xv *= -damping; }
			if (y < top)    { y = top;    yv *= -damping; }
			if (y > bottom) { y = bottom; yv *= -damping; }
		}
	
		/**
		 * Wraps around by the overshoot, so with left 0 and right 100 an x of -3 becomes 97.
		 */
		public void containWrap(double left, double top, double right, double bottom) {
			if (x < left)   x = right  + (x - left);
			if (x > right)  x = left   + (x - right);
			if (y < top)    y = bottom + (y - top);
			if (y > bottom) y = top    + (y - bottom);
		}
	
		public boolean touching(double tx, double ty, double radius) {
			double dx = tx - x, dy = ty - y;
			return dx*dx + dy*dy < radius*radius;
		}
	}
	
	class DVector2 {
		double x, y;
		
		DVector2(double a, double b) { x = a; y = b; }
	}
	
	/**
	 * Float twin of DParticle with extra helpers for particle springs, box goals, bouncing and
	 * copying.
	 */
	class Particle {
		float x, y, xv, yv;
		int c;
	
		Particle(float x, float y, float xv, float yv) { this.x = x; this.y = y; this.xv = xv; this.yv = yv; }
	
		public void update() { x += xv; y += yv; }
		
		public void update(float damping) {
			xv *= damping; yv *= damping;
			x += xv; y += yv;
		}
	
		public void spring(float tx, float ty, float len, float k) {
			float dx = tx - x, dy = ty - y;
	
			if ((dx != 0) || (dy != 0)) {
				float dist = sqrt(dx*dx + dy*dy),
					  force = (dist - len) * k;
	
				xv += (dx / dist) * force;
				yv += (dy / dist) * force;
			}
		}
	
		public void spring(Particle b, float len, float k) {
			float dx = b.x - x, dy = b.y - y;
	
			if ((dx != 0) || (dy != 0)) {
				float dist = sqrt(dx*dx + dy*dy),
					  force = (dist - len) * k;
	
				xv += (dx / dist) * force;
				yv += (dy / dist) * force;
			}
		}
		
		public void goal(float tx, float ty, float degree) {
			if (x != tx) xv += (tx - x) * degree;
			if (y != ty) yv += (ty - y) * degree;
		}
		
		/**
		 * Pulls only on axes where the particle is outside the box, toward the nearest edge.
		 */
		public void goal(float l, float t, float r, float b, float degree) {
			if (x < l) goal(l, y, degree);
			if (x > r) goal(r, y, degree);
			if (y < t) goal(x, t, degree);
			if (y > b) goal(x, b, degree);
		}
	
		public void avoid(float x, float y, float radius, float force) {
			if (touching(x, y, radius))
				spring(x, y, radius, force);
		}
		
		/**
		 * Puts the particle at (x, y), and its new velocity is minus the part perpendicular to the
		 * angle's unit direction, times bounciness, plus that unit direction.
		 */
		public void bounce(float x, float y, float angle, float bounciness) {
			float cosA = cos(angle), sinA = sin(angle);
			float dot = dot(xv, yv, cosA, sinA);
			
			xv = (cosA*dot - xv) * bounciness + cosA;
			yv = (sinA*dot - yv) * bounciness + sinA;
		
			this.x = x; this.y = y;
	    }
		
		public void contain(float left, float top, float right, float bottom, float damping) {
			if (x < left)   { x = left;   xv *= -damping; }
			if (x > right)  { x = right;  xv *= -damping; }
			if (y < top)    { y = top;    yv *= -damping; }
			if (y > bottom) { y = bottom; yv *= -damping; }
		}
	
		public void containWrap(float left, float top, float right, float bottom) {
			if (x < left)   x = right  + (x - left);
			if (x > right)  x = left   + (x - right);
			if (y < top)    y = bottom + (y - top);
			if (y > bottom) y = top    + (y - bottom);
		}
	
		public boolean touching(float x, float y, float radius) {
			float dx = x - this.x, dy = y - this.y;
			return dx*dx + dy*dy < radius*radius;
		}
		
		public void copy(Particle part) {
			x = part.x; y = part.y;
			xv = part.xv; yv = part.yv;
			c = part.c;
		}
	}

	public float rotatedX(float y, float angle) { return y * cos(angle); }
	public float rotatedY(float y, float angle) { return y * sin(angle); }

	public float rotatedX(float x, float y, float angle) { return x * cos(angle) - y * sin(angle); }
	public float rotatedY(float x, float y, float angle) { return x * sin(angle) + y * cos(angle); }

	public float dot(float ax, float ay, float bx, float by) { return ax*bx + ay*by; }
	
	/**
	 * The result is truncated toward zero, so mix(0, 3, 0.5) gives 1.
	 */
	public int mix(int a, int b, float pos) { return (int)(a + (b - a) * pos); }
	
	public double mix(double a, double b, double pos) { return a + (b - a) * pos; }

	/**
	 * Blends each RGB channel from argb1 (pos 0) to argb2 (pos 1); alpha is not carried, so the
	 * top byte of the result is zero. Example: red 0 and 200 at pos 0.5 give 100.
	 */
	public int blendC( int argb1, int argb2, float pos )
	{
		int	r1 = (argb1 >> 16) & 0xFF,
			g1 = (argb1 >>  8) & 0xFF,
			b1 =  argb1 & 0xFF,
			r2 = (argb2 >> 16) & 0xFF,
			g2 = (argb2 >>  8) & 0xFF,
			b2 =  argb2 & 0xFF,
			r = mix(r1, r2, pos),
			g = mix(g1, g2, pos),
			b = mix(b1, b2, pos);
		return    r << 16 | g << 8 |  b;
	}

	public int blendC0( int argb1, int argb2, float pos )
	{
		int	r1 =  argb1 >> 16,
			g1 = (argb1 >>  8) & 0xFF,
			b1 =  argb1 & 0xFF,
			r2 =  argb2 >> 16,
			g2 = (argb2 >>  8) & 0xFF,
			b2 =  argb2 & 0xFF,
			r = mix(r1, r2, pos),
			g = mix(g1, g2, pos),
			b = mix(b1, b2, pos);
		return    r << 16 | g << 8 |  b;
	}
	
	/**
	 * Spreads one point over four pixels with bilinear weights scaled by a: at x 10.25, y 20.5 and
	 * a 0.33 the top-left gets 0.124 and its right neighbour 0.041. x and y must lie inside the
	 * window; the checks only guard the right and lower neighbours.
	 */
	public void aapixel(float x, float y, int c, float a) { // approximation
		int ix = (int) x, iy = (int) y;
		float rx = x - ix, ry = y - iy;
		
		pixels[ix + iy * width] = blendC(pixels[ix + iy * width], myFoodImg.pixels[ix + iy * width], (1-rx)*(1-ry)*a); // background below
		if (ix < width - 1)                 pixels[ix + iy * width + 1] = blendC(pixels[ix + iy * width + 1], c, (  rx)*(1-ry)*a);
		if (iy < height - 1)                pixels[ix + iy * width + width] = blendC(pixels[ix + iy * width + width], c, (1-rx)*(  ry)*a);
		if (ix < width - 1 && iy < height - 1) pixels[ix + iy * width + width + 1] = blendC(pixels[ix + iy * width + width + 1], c, (  rx)*(  ry)*a);
	}
	
	/**
	 * Holds the live tips in growth[0..n), with order kept by kill.
	 */
	class Mycelium {
		
		private final void initGrowth() { growth = new Tip[1000]; }
		
		Tip[] growth;
		int n;
		/**
		 * The pixels are indexed with the window width, so the image must match the window size.
		 */
		PImage foodImg;
		
		Mycelium(PImage img) {
			this.initGrowth();
			foodImg = img;
		}
	
		class Tip extends DParticle { // a particle producing more particles
			
			Tip(double x, double y, double xv, double yv) { super(x, y, xv, yv); }
		
			double lastx, lasty;
	
			/**
			 * Blends the velocity away from the brightness centroid of the screen within
			 * pushRadius, which includes drawn trails, and toward that of the food within
			 * pullRadius.
			 */
			public void react(float pushFac, int pushRadius, float pullFac, int pullRadius) {
				DVector2 growthVector = brightVector(x, y, pixels, width, height, pushRadius, pushRadius),
				         foodVector   = brightVector(x, y, foodImg.pixels, width, height, pullRadius, pullRadius);
				if (growthVector.x != 0 || growthVector.y != 0) { xv = mix(xv, -growthVector.x, pushFac); yv = mix(yv, -growthVector.y, pushFac); } // steer away from already drawn growth
				if (foodVector.x != 0 || foodVector.y != 0) { xv = mix(xv, foodVector.x, pullFac); yv = mix(yv, foodVector.y, pullFac); } // steer towards food
			}
				
			/**
			 * Each step adds jitter, then moves the speed halfway toward a target from 0.25 on
			 * black food to nearly 1 on white: speed 2 on black becomes 1.125.
			 */
			public void update() {
				lastx = x; lasty = y;
				xv += random(-0.1f, 0.1f); yv += random(-0.1f, 0.1f); // randomization
				
				float f = food(x, y); // food at the current position
				double m = Math.sqrt(xv*xv+yv*yv); // current speed
				xv += (xv / m * mix(0.25, 1, f) - xv) * 0.5; yv += (yv / m * mix(0.25, 1, f) - yv) * 0.5;
				
				// After moving, a new tip is spawned at the old position with chance 1 in
				// lerp(200, 40, f), so 1 in 200 on black food and about 1 in 40 on white.
				super.update();
				// spawn new tips more often where there is more food
				if ((int)random(lerp(200, 40, f)) == 0) spore(lastx, lasty, xv + random(-0.1f, 0.1f), yv + random(-0.1f, 0.1f)); // speed of the new spore should be as much as that of the parent
			}
			
			/**
			 * Orange-white at a third of full strength; aapixel blends the top-left share toward
			 * the food image instead.
			 */
			public void display() {
				aapixel((float)x, (float)y, color(255,224,192), 0.33f); // display self
			}
		}
		
		/**
		 * All tips react before any moves, so every tip steers by the same screen state from the
		 * start of this frame.
		 */
		public void display() {
			for (int i = n; --i >= 0; ) growth[i].react(0.125f, 3, 0.25f, 2);
			// Going downward keeps kill(i) from skipping tips, since it only shifts tips already
			// visited. Tips added by spore land at or above the starting n and first move next
			// frame; with all slots full one takes a random tip's slot, and moves this frame if
			// that slot is still to come.
			for (int i = n; --i >= 0; ) {
				growth[i].update();
				// tips leaving the screen die
				if (   growth[i].x < 0 || growth[i].x > width-1
					|| growth[i].y < 0 || growth[i].y > height-1 ) { kill(i); continue; }
	
				// Reached only for tips still inside the window, which keeps aapixel's indices in
				// range.
				growth[i].display();
			}
		}
		
		/**
		 * The loop counts the parameter n, which hides the field n here.
		 */
		public void spore(float x, float y, int n) { for (int i = n; --i >= 0; )
			spore(x, y, random(-2f, 2f), random(-2f, 2f)); }
		
		public void spore(double x, double y, double xv, double yv) {
			// When all 1000 slots are full, the new tip takes a random tip's slot, so the array
			// never overflows and no tip shifts while display runs through them.
			if (n == growth.length) growth[(int)random(n)] = new Tip(x, y, xv, yv);
			else growth[n++] = new Tip(x, y, xv, yv); }
	
		/**
		 * Shifts the tail down one slot, keeping order, at a cost of n - 1 - i copies.
		 */
		public void kill(int i) {
			if (i < n - 1) System.arraycopy(growth, i + 1, growth, i, n - 1 - i);
			--n;
		}
		
		// 1 for white spots, 0 for black parts
		public float food(double x, double y) { // brightness of the food image at a position
			// Clamping lets positions just off the window read the nearest edge pixel.
			int ix = constrain((int) x, 0, width - 1), iy = constrain((int) y, 0, height - 1);
			int c = foodImg.pixels[ix + iy * foodImg.width];
			// The channel sum peaks at 765, so white gives about 0.996 and mid grey 128 gives 0.5.
			return (red(c) + blue(c) + green(c)) / 768f; } // 3 * 256
		
		// offset from (x, y) to the brightness-weighted centre of the surrounding pixels
		public DVector2 brightVector(double x, double y, int[] pix, int w, int h, int radius, int maxDist) {
			// Weights each pixel in the clamped square of side 2 * radius + 1 by brightness and
			// returns the offset from (x, y) to the weighted centre. A tip at x 10.5 whose only
			// bright pixel lies at column 12 gets x offset 1.5.
			float b = 0, xres = 0, yres = 0; int ix = (int) x, iy = (int) y;
			int maxX = constrain(ix + radius, 0, w - 1), maxY = constrain(iy + radius, 0, h - 1);
			for(int cx = constrain(ix - radius, 0, w - 1); cx <= maxX; ++cx) {
				for (int cy = constrain(iy - radius, 0, h - 1); cy <= maxY; ++cy) {
					float fac = (red(pix[cy * w + cx]) + green(pix[cy * w + cx]) + blue(pix[cy * w + cx])) / 768f;
					// Drops the square's corners outside maxDist, making the window round.
					if (maxDist > 0 && sq((float)x - cx) + sq((float)y - cy) > (maxDist * maxDist)) fac = 0;
					b += fac; xres += cx * fac; yres += cy * fac;
				}
			}
			// No brightness at all yields (0, 0), which react treats as no steering.
			if (b != 0) return new DVector2(xres / b - x, yres / b - y);
			else /* no information */ return new DVector2(0, 0);
		}
	}

}
