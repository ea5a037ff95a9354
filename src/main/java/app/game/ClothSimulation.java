package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cloth of point masses and springs in 16.16 fixed point. Node startX/startY hold the current
 * position and currentX/currentY the previous one; integrate derives velocity from their
 * difference.
 */
public final class ClothSimulation {

	public int flags = 273547264;
	public int savedFlags;
	public long scale;
	public long gravityX;
	public long gravityY;
	public long maxX;
	public long maxY;
	public long minY;
	public long tempX;
	public long tempY;
	public long scaleSq;
	public int cellSize;
	public int groupCount;
	public int zoom;
	public int imageCount;
	private SpriteState nodes;
	public Spring springs;
	public int nodeCount;
	long gravityDx;
	long gravityDy;
	long curX;
	long curY;
	long oldX;
	long oldY;
	public long dx;
	public long dy;
	public long correction;
	public long distSq;
	long timer;

	public ClothSimulation() {
		groupCount = 0;
		nodes = null;
		springs = null;
		nodeCount = 0;
		savedFlags = flags;
	}

	public final void configure(int w, int h, int cell, int zoom, int unused, int images) {
		imageCount = images;
		cellSize = cell;
		this.zoom = zoom;
		// Bounds are in 16.16. For w = 240, maxX = 239 << 16 = 15663104. maxY gets 3 extra units,
		// which computeScreen subtracts again.
		maxX = (w - 1);
		maxX <<= 16;
		maxY = (h - 1);
		maxY <<= 16;
		maxY += 0x30000L;
	}

	public final void pushGroup(int group, int dirX, int dirY) {
		scaleSq = scale * scale >> 16;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(group == n.rows) {
				n.startX = n.startX + dirX * scaleSq * 10L;
				n.startY = n.startY + dirY * scaleSq * 10L;
			}
		}
	}

	public final Vector collectByGroup(int group, boolean onlyTimers) {
		Vector v = new Vector();
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(!onlyTimers && group == n.rows) {
				int a[] = {
					n.width, n.height, n.columns
				};
				v.addElement(a);
			}
			if(onlyTimers && n.timer > -1L) {
				int a[] = {
					n.width, n.height, n.columns
				};
				v.addElement(a);
			}
		}
		return v;
	}

	public final Vector collectMarked() {
		Vector v = new Vector();
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.done) {
				int a[] = {
					n.width, n.height, n.columns
				};
				v.addElement(a);
			}
		}
		return v;
	}

	/**
	 * s must be nonzero. For s = 100, scale = 655; anything below 26 hits the 2621 cap.
	 */
	public final void setScale(int s) {
		gravityX = 0;
		gravityY = 0x20000;
		scale = 0x10000 / s;
		if(scale > 2621L) {
			scale = 2621L;
		}
	}

	public final void clear() {
		nodes = null;
		springs = null;
		nodeCount = 0;
	}

	/**
	 * Verlet step: new = cur + (cur - old) + gravity. With scale 655, scaleSq = 655 * 655 >> 16 =
	 * 6, so gravityDy = 0x20000 * 6 >> 16 = 12.
	 */
	private  void integrate() {
		scaleSq = scale * scale >> 16;
		for(SpriteState n = nodes; n != null; n = n.next) {
			gravityDx = gravityX * scaleSq >> 16;
			gravityDy = gravityY * scaleSq >> 16;
			curX = n.startX;
			curY = n.startY;
			oldX = n.currentX;
			oldY = n.currentY;
			n.currentX = curX;
			n.currentY = curY;
			n.startX = n.startX + curX + gravityDx - oldX;
			n.startY = n.startY + curY + gravityDy - oldY;
		}

	}

	/**
	 * Three substeps per frame. Clamping runs last, so every node is inside the bounds before the
	 * next integrate.
	 */
	public final void update() {
		for(int i = 0; i < 3; i++) {
			integrate();
			relaxSprings();
			linkNodes();
			clampNodes();
		}

		if((flags & 0x20000) != 0) {
			averageAngles();
		}
	}

	public final void projectNodes(int ox, int oy) {
		for(SpriteState n = nodes; n != null; n = n.next) {
			computeScreen(ox, oy, n);
			n.offsetY = n.columns * imageCount + (int) (n.timeX * imageCount * 4L / 411762L) % imageCount;
		}
	}

	/**
	 * correction is 0 at rest length, because lengthSq / (2 * restLengthSq) = 0x8000. For rest 10
	 * and current distance 5, it is 52428 - 32768 = 19660 (about 0.3). Each end moves 0.3 * 5
	 * outward, so the distance becomes 8.
	 */
	private void relaxSprings() {
		for(Spring s = springs; s != null; s = s.next) {
			if(s.second == null || s.first == null) {
				continue;
			}
			dx = s.second.startX - s.first.startX;
			dy = s.second.startY - s.first.startY;
			distSq = dx * dx + dy * dy >> 16;
			correction = (s.lengthSq / (distSq + s.restLengthSq) - 0x8000L);
			dx = dx * correction >> 16;
			dy = dy * correction >> 16;
			s.first.startX -= dx;
			s.first.startY -= dy;
			s.second.startX += dx;
			s.second.startY += dy;
		}

	}

	/**
	 * New nodes are prepended, so the list runs newest first.
	 */
	public final SpriteState addNode(int x, int y, int m, int rows) {
		SpriteState n;
		(n = new SpriteState(this, x, y, m, rows)).next = nodes;
		nodes = n;
		if(n.next != null) {
			n.next.prev = n;
		}
		nodeCount++;
		return n;
	}

	public final int startTimers(long now, int delay) {
		int count = 0;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.timer == 0L) {
				n.timer = now + delay;
				count++;
			}
		}

		return count;
	}

	/**
	 * Timer -1 never expires. A timer still at 0 also counts as expired, so startTimers must run
	 * first to give those nodes a delay. The loop can go on from a removed node because removeNode
	 * leaves its next link intact.
	 */
	public final int expireNodes(long now) {
		timer = now;
		int removed = 0;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.timer != -1L && n.timer <= now) {
				removeNode(n);
				removed++;
			}
		}

		return removed;
	}

	/**
	 * index counts the springs attached to a node. Each attached node loses one here, mirroring
	 * addSpring.
	 */
	private void removeSpring(Spring s) {
		Spring head = springs;
		if(s == head) {
			if(head.next != null) {
				head = head.next;
			} else {
				head = null;
			}
		}
		if(s.prev != null) {
			s.prev.next = s.next;
		}
		if(s.next != null) {
			s.next.prev = s.prev;
		}
		if(s.first != null) {
			s.first.index--;
		}
		if(s.second != null) {
			s.second.index--;
		}
		if(s.third != null) {
			s.third.index--;
		}
		springs = head;
	}

	private void removeNode(SpriteState n) {
		SpriteState head = nodes;
		if(n == head) {
			if(head.next != null) {
				head = head.next;
			} else {
				head = null;
			}
		}
		if(n.prev != null) {
			n.prev.next = n.next;
		}
		if(n.next != null) {
			n.next.prev = n.prev;
		}
		nodes = head;
		// removeSpring keeps s.next, so iteration continues past a removed spring.
		for(Spring s = springs; s != null; s = s.next) {
			if(n == s.first || n == s.second || n == s.third) {
				removeSpring(s);
			}
		}

		nodeCount--;
	}

	/**
	 * Tests screen positions from the last projectNodes. Mode 3 removes every node sharing the
	 * columns value of the first node hit, then stops. Other modes remove each node inside the
	 * rectangle.
	 */
	public void removeInRect(int x, int y, int w, int h, int mode) {
		int group = -1;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(mode == 3) {
				if(group < 0 && n.width >= x && n.width <= x + w && n.height >= y && n.height <= y + h) {
					group = n.columns;
				}
				if(group >= 0) {
					for(SpriteState m = nodes; m != null; m = m.next) {
						if(m.columns == group) {
							removeNode(m);
						}
					}

					break;
				}
			} else if(n.width >= x && n.width <= x + w && n.height >= y && n.height <= y + h) {
				removeNode(n);
			}
		}

	}

	private Spring addSpring(SpriteState first, SpriteState second) {
		return addSpring(first, second, ((SpriteState) (null)));
	}

	private Spring addSpring(SpriteState first, SpriteState second, SpriteState third) {
		Spring s;
		(s = new Spring(this, first, second, third)).next = springs;
		first.index++;
		if(second != null) {
			second.index++;
		}
		if(third != null) {
			third.index++;
		}
		springs = s;
		if(s.next != null) {
			s.next.prev = s;
		}
		return s;
	}

	private void clampNodes() {
		for(SpriteState n = nodes; n != null; n = n.next) {
			curX = n.startX;
			curY = n.startY;
			if(curX < 0L) {
				curX = 0L;
			}
			if(curY < 0L) {
				curY = 0L;
			}
			if(curX > maxX) {
				curX = maxX;
			}
			if(curY > maxY) {
				curY = maxY;
			}
			n.startX = curX;
			n.startY = curY;
		}

	}

	/**
	 * Nodes with equal rowLimit are never pushed apart. Others closer than cellSize are pushed
	 * apart with the same zero-at-rest formula as relaxSprings. Touching nodes of the same columns
	 * value record up to two neighbours, in child and then parent.
	 */
	private void collideNodes() {
		long size = cellSize << 16;
		long limit = size * size;
		long squam = limit >> 16;
		long sqrDelt;
		for(SpriteState n = nodes; n != null; n = n.next) {
			tempX = n.startX;
			tempY = n.startY;
			int rnd = n.rowLimit;
			int cols = n.columns;
			for(SpriteState test = n.next; test != null; test = test.next) {
				if(test.rowLimit == rnd) {
					continue;
				}
				dx = test.startX - tempX;
				dy = test.startY - tempY;
				distSq = dx * dx + dy * dy;
				if(distSq > limit) {
					continue;
				}
				sqrDelt = (distSq >> 16) + squam;
				correction = limit / sqrDelt - 0x8000L;
				dx = dx * correction >> 16;
				dy = dy * correction >> 16;
				n.startX -= dx;
				n.startY -= dy;
				test.startX += dx;
				test.startY += dy;
				if(cols != test.columns) {
					continue;
				}
				if(n.child == null) {
					n.child = test;
				} else if(n.parent == null && n.child != test) {
					n.parent = test;
				}
				if(test.child == null) {
					test.child = n;
					continue;
				}
				if(test.parent == null && test.child != n) {
					test.parent = n;
				}
			}

		}

	}

	/**
	 * A node with no springs gets a fresh negative rowLimit each call, so it collides with
	 * everything.
	 */
	private void linkNodes() {
		if((flags & 0x400000) == 0) {
			return;
		}
		Spring s;
		for(SpriteState n = nodes; n != null; n = n.next) {
			n.child = null;
			n.parent = null;
			if(n.index == 0) {
				n.rowLimit = --groupCount;
			}
		}

		for(s = springs; s != null; s = s.next) {
			if(s.second == null || s.first == null) {
				continue;
			}
			SpriteState a = s.first;
			SpriteState b = s.second;
			// Springs longer than one cell, such as square diagonals, do not count as neighbours.
			if(a.columns != b.columns || s.restLength > cellSize << 16) {
				continue;
			}
			a.child = b;
			b.child = a;
		}

		collideNodes();
		// A node with two same-columns neighbours starts its timer at 0. Every timed node then
		// spreads 0 to its neighbours, marking whole touching chains.
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.child != null && n.parent != null && n.timer == -1L) {
				n.timer = 0L;
			}
			if(n.timer == -1L) {
				continue;
			}
			if(n.child != null && n.child.timer == -1L) {
				n.child.timer = 0L;
			}
			if(n.parent != null && n.parent.timer == -1L) {
				n.parent.timer = 0L;
			}
		}

	}

	/**
	 * Returns 1000000 when there are no nodes.
	 */
	public final int getMinY() {
		minY = 1000000L;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.height < minY) {
				minY = n.height;
			}
		}

		return (int) minY;
	}

	// integer square root by Newton iteration
	private static long sqrtFixed(long l) {
		long l0 = l;
		if(l <= 0L) {
			return 0L;
		}
		long l1;
		// True when bits above 15 are set. The starting guess grows with the magnitude: 16383 from
		// 2^24 up, 1023 below that.
		if((l & 0xffffffffffff0000L ^ 0xffffffffffffffffL) != 0xffffffffffffffffL) {
			if((l & 0xffffffffff000000L ^ 0xffffffffffffffffL) != 0xffffffffffffffffL) {
				l1 = 16383L;
			} else {
				l1 = 1023L;
			}
		} else if((l & 0xff00L) != 0L) {
			l1 = 63L;
		} else if(l <= 4L) {
			l1 = l;
		} else {
			l1 = 7L;
		}
		do {
			if(l == 0L) {
				return 0L;
			}
			// Newton step rounded up. For l = 100 starting at 7, the guesses go 11, 10, 10 and the
			// result is 10.
			long sum = l1 + l / l1;
			l1 = (sum >> 1) + (sum & 1L);
			if(l0 > l1) {
				l0 = l1;
				continue;
			}
			if(l / l0 == l0 - 1L && l % l0 == 0L) {
				l0--;
			}
			return l0;
		} while(true);
	}

	/**
	 * mass must have at least four entries for every type. Type 3 attaches a spring with no second
	 * node, so the node's index becomes 1.
	 */
	public final void addShape(int type, int ox, int oy, int rows, int mass[]) {
		oy -= 2;
		int m0 = mass[0];
		int m1 = mass[1];
		int m2 = mass[2];
		int m3 = mass[3];
		switch(type) {
		case 0:
			SpriteState n01;
			SpriteState n11;
			SpriteState n21;
			n01 = addNode(ox, oy, m0, rows);
			n11 = addNode(ox, oy + cellSize, m1, rows);
			n21 = addNode(ox + cellSize, oy + cellSize, m2, rows);
			addSpring(n01, n11);
			addSpring(n11, n21);
			addSpring(n21, n01, n11);
			break;

		case 1:
			SpriteState n02;
			SpriteState n12;
			SpriteState n22;
			n02 = addNode(ox, oy - 1, m0, rows);
			n12 = addNode(ox, oy + cellSize - 1, m1, rows);
			n22 = addNode(ox, oy + cellSize + cellSize - 1, m2, rows);
			addSpring(n02, n12);
			addSpring(n22, n02, n12);
			addSpring(n12, n22);
			break;

		case 2:
			SpriteState n03;
			SpriteState n13;
			SpriteState n23;
			SpriteState n33;
			n03 = addNode(ox, oy, m0, rows);
			n13 = addNode(ox + cellSize, oy, m1, rows);
			n23 = addNode(ox, oy + cellSize, m2, rows);
			n33 = addNode(ox + cellSize, oy + cellSize, m3, rows);
			addSpring(n13, n23, n03);
			addSpring(n13, n23, n33);
			addSpring(n03, n33, n23);
			addSpring(n03, n33, n13);
			addSpring(n03, n13);
			addSpring(n33, n23);
			addSpring(n13, n33);
			addSpring(n23, n03);
			break;

		case 3:
			addSpring(addNode(ox, oy, m0, rows), ((SpriteState) (null)));
			break;

		}
	}

	private void computeScreen(int left, int up, SpriteState n) {
		int rnd = 32768;
		// Adding 32768 before >> 16 rounds to the nearest pixel.
		n.width = left + (int) ((n.startX * zoom + (long)rnd) >> 16);
		n.height = up + (int) ((n.startY - 0x30000L) * zoom + (long)rnd >> 16);
	}

	public final int render(Graphics g, Image imgs[], long now, boolean drawLast) {
		int inBounds = 0;
		// hide flips every 100 ms, so timed nodes blink when drawLast is set.
		boolean hide = (int) (now / 100L) % 2 != 0;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.timer == -1L || !drawLast || (n.timer >= 0L) && hide) {
				if((flags & 0x40000) != 0) {
					g.drawImage(imgs[n.offsetY], n.width, n.height, 20);
				}
				inBounds++;
				continue;
			}
			// Marks untimed-drawn nodes within 500 ms of the time passed to the last expireNodes.
			if(!n.done && n.timer - timer < 500L) {
				n.done = true;
			}
		}

		if((flags & 0x10000) != 0) {
			g.setColor(0xffffff);
			int half = zoom / 2;
			Spring s;
			for(s = springs; s != null; s = s.next) {
				if(s.second == null || s.first == null) {
					continue;
				}
				g.drawLine(s.first.width + half, s.first.height + half, s.second.width + half, s.second.height + half);
			}

		}
		averageAngles();
		return inBounds;
	}

	// fixed-point (16.16) atan2 approximation
	private static long atan2Fixed(long y, long x) {
		long absY = y;
		if(y < 0L) {
			absY = -y;
		}
		// The +1 keeps both denominators at least 1, including at (0, 0).
		long absY1 = absY + 1L;
		long t;
		long t1;
		if(x < 0L) {
			t = ((x + absY1) << 16) / (absY1 - x);
			t1 = 154410L;
		} else {
			t = ((x - absY1) << 16) / (x + absY1);
			t1 = 51470L;
		}
		long t4 = t1 + (((12864L * (t * t >> 16) >> 16) - 64336L) * t >> 16);
		if(y < 0L) {
			t4 = -t4;
		}
		return t4;
	}

	// averages the rotation of each node's springs against their rest direction
	private void averageAngles() {
		// With a single image per group there is no frame to choose.
		if(imageCount == 1) {
			return;
		}
		long t2 = 0L;
		for(SpriteState n = nodes; n != null; n = n.next) {
			n.timeX = 0L;
			n.timeY = 0L;
		}

		long curAngle;
		long restAngle;
		Spring s;
		for(s = springs; s != null; s = s.next) {
			// Only springs up to one cell long count, so diagonals do not skew the average. timeY
			// serves as the spring count that divides the sum.
			if(s.second == null || s.first == null || s.restLength >> 16 > cellSize + 1) {
				continue;
			}
			curAngle = atan2Fixed(s.second.startY - s.first.startY, s.second.startX - s.first.startX);
			restAngle = atan2Fixed(s.second.targetY - s.first.targetY, s.second.targetX - s.first.targetX);
			t2 = curAngle - restAngle;
			if(t2 < 0L) {
				t2 += 823524L;
			}
			t2 += 0x1000L;
			s.first.timeX += t2;
			s.second.timeX += t2;
			s.first.timeY++;
			s.second.timeY++;
		}

		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.timeY != 0L) {
				n.timeX /= n.timeY;
			}
		}

	}

	public static long sqrtFixedWith(ClothSimulation ignored, long l) {
		return sqrtFixed(l);
	}
}
