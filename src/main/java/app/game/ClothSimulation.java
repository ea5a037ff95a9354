/*
 * Runs a Verlet-style simulation of nodes kept in a doubly linked list. Each update call makes
 * three passes that move nodes, pull them toward spring rest lengths, push touching nodes apart
 * and clamp them to the field. addShape and addNode build nodes and springs. projectNodes turns
 * 16.16 positions into screen coordinates and image indices, and render draws them. When enabled,
 * linkNodes gives chains of same-kind nodes pending timers, startTimers arms those timers against
 * a clock, and expireNodes deletes due nodes with their springs. render, removeInRect, getMinY and
 * the collect methods read the screen positions stored by the last projectNodes call.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cloth of point masses and springs in 16.16 fixed point. Node posX/posY hold the current
 * position and prevX/prevY the previous one; integrate derives velocity from their difference.
 */
public final class ClothSimulation {

	/**
	 * Feature bits: 0x10000 draws spring lines, 0x20000 averages angles in update, 0x40000 draws
	 * node images and 0x400000 enables linkNodes. The initial value sets all of these except
	 * 0x10000.
	 */
	public int flags = 0x104e0000;
	public int savedFlags;
	/**
	 * Step factor in 16.16, set by setScale; integrate and pushGroup use its square.
	 */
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
	/**
	 * Counts down from 0; linkNodes hands each node without springs the next negative value.
	 */
	public int groupCount;
	public int zoom;
	public int imageCount;
	private SpriteState nodes;
	public Spring springs;
	public int nodeCount;
	/**
	 * Scratch values shared by integrate, clampNodes, relaxSprings and collideNodes; each loop
	 * writes them before reading them.
	 */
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
	/**
	 * Clock value of the last expireNodes call; render compares node timers with it.
	 */
	long expireTime;

	public ClothSimulation() {
		groupCount = 0;
		nodes = null;
		springs = null;
		nodeCount = 0;
		savedFlags = flags;
	}

	/**
	 * Sets the field bounds in 16.16: maxX = (w-1)<<16, and maxY gets an extra 3.0 that
	 * computeScreen subtracts again, so a node clamped to maxY is drawn (h-1)*zoom rows below the
	 * origin. For w=10, maxX is 0x90000.
	 */
	public final void configure(int w, int h, int cell, int zoom, int unused, int images) {
		imageCount = images;
		cellSize = cell;
		this.zoom = zoom;
		maxX = (w - 1);
		maxX <<= 16;
		maxY = (h - 1);
		maxY <<= 16;
		maxY += 0x30000L;
	}

	/**
	 * Moves only posX/posY of the group's nodes and leaves prevX/prevY, so the next integrate
	 * carries the shift on as velocity. The step is dir*scaleSq*10; after setScale(40), scaleSq is
	 * 40, giving 400 (about 0.006 units) per unit of dir.
	 */
	public final void pushGroup(int group, int dirX, int dirY) {
		scaleSq = scale * scale >> 16;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(group == n.group) {
				n.posX = n.posX + dirX * scaleSq * 10L;
				n.posY = n.posY + dirY * scaleSq * 10L;
			}
		}
	}

	/**
	 * Entries are int[3] {screenX, screenY, kind}. With onlyTimers false the group selects nodes;
	 * with onlyTimers true the group is ignored and every node whose timer is above -1 is taken.
	 */
	public final Vector collectByGroup(int group, boolean onlyTimers) {
		Vector v = new Vector();
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(!onlyTimers && group == n.group) {
				int a[] = {
					n.screenX, n.screenY, n.kind
				};
				v.addElement(a);
			}
			if(onlyTimers && n.timer > -1L) {
				int a[] = {
					n.screenX, n.screenY, n.kind
				};
				v.addElement(a);
			}
		}
		return v;
	}

	public final Vector collectMarked() {
		Vector v = new Vector();
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.marked) {
				int a[] = {
					n.screenX, n.screenY, n.kind
				};
				v.addElement(a);
			}
		}
		return v;
	}

	/**
	 * Resets gravity to (0, 2.0) and sets scale to 1/s in 16.16, capped at 2621. For s=40, scale
	 * is 1638 and scaleSq is 40, so integrate adds 0x20000*40>>16 = 80 to posY per pass. Any s up
	 * to 25 yields 2621.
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
	 * Position Verlet: the new position is 2*pos - prev plus gravity times scaleSq, and the old
	 * position becomes prev. A node whose pos equals its prev therefore moves only by the gravity
	 * term.
	 */
	private  void integrate() {
		scaleSq = scale * scale >> 16;
		for(SpriteState n = nodes; n != null; n = n.next) {
			gravityDx = gravityX * scaleSq >> 16;
			gravityDy = gravityY * scaleSq >> 16;
			curX = n.posX;
			curY = n.posY;
			oldX = n.prevX;
			oldY = n.prevY;
			n.prevX = curX;
			n.prevY = curY;
			n.posX = n.posX + curX + gravityDx - oldX;
			n.posY = n.posY + curY + gravityDy - oldY;
		}

	}

	/**
	 * Each of the three passes runs in the same order (move, springs, contacts and timers, clamp),
	 * so clamping is the last step before the next pass.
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
			// Example: imageCount 4, kind 2 and angle 51470 give 51470*16/411762 = 1, so the index
			// is 2*4 + 1 = 9.
			n.imageIndex = n.kind * imageCount + (int) (n.angle * imageCount * 4L / 411762L) % imageCount;
		}
	}

	/**
	 * correction = lengthSq/(distSq+restLengthSq) - 0.5 is 0 at rest length. For rest 1.0
	 * stretched to 2.0, it is 2^32/0x50000 - 0x8000 = -19661, so each end moves about 0.6 toward
	 * the other and the length becomes 0.8. Compressed springs get a positive correction and push
	 * apart.
	 */
	private void relaxSprings() {
		for(Spring s = springs; s != null; s = s.next) {
			if(s.second == null || s.first == null) {
				continue;
			}
			dx = s.second.posX - s.first.posX;
			dy = s.second.posY - s.first.posY;
			distSq = dx * dx + dy * dy >> 16;
			correction = (s.lengthSq / (distSq + s.restLengthSq) - 0x8000L);
			dx = dx * correction >> 16;
			dy = dy * correction >> 16;
			s.first.posX -= dx;
			s.first.posY -= dy;
			s.second.posX += dx;
			s.second.posY += dy;
		}

	}

	/**
	 * Pushes onto the list head, so loops visit the newest nodes first.
	 */
	public final SpriteState addNode(int x, int y, int kind, int group) {
		SpriteState n = new SpriteState(x, y, kind, group);
		n.next = nodes;
		nodes = n;
		if(n.next != null) {
			n.next.prev = n;
		}
		nodeCount++;
		return n;
	}

	/**
	 * Arms each node whose timer is 0, as set by linkNodes, to fire at now+delay, and returns how
	 * many were armed. A timer of -1 means no timer.
	 */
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
	 * Deletes nodes whose armed timer has reached now; -1 marks nodes without a timer.
	 */
	public final int expireNodes(long now) {
		expireTime = now;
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
	 * springCount counts the springs attached to a node. Each attached node loses one here,
	 * mirroring addSpring.
	 */
	private void removeSpring(Spring s) {
		// The head is handled separately because the first spring has no prev to relink.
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
			s.first.springCount--;
		}
		if(s.second != null) {
			s.second.springCount--;
		}
		if(s.third != null) {
			s.third.springCount--;
		}
		springs = head;
	}

	/**
	 * Unlinks the node like removeSpring does, then drops the springs that use it.
	 */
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
		// A spring is dropped if the node sits in any of its three slots.
		for(Spring s = springs; s != null; s = s.next) {
			if(n == s.first || n == s.second || n == s.third) {
				removeSpring(s);
			}
		}

		nodeCount--;
	}

	/**
	 * Tests screen positions from the last projectNodes. Mode 3 removes every node sharing the
	 * kind of the first node hit, then stops. Other modes remove each node inside the
	 * rectangle.
	 */
	public void removeInRect(int x, int y, int w, int h, int mode) {
		int kind = -1;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(mode == 3) {
				if(kind < 0 && n.screenX >= x && n.screenX <= x + w && n.screenY >= y && n.screenY <= y + h) {
					kind = n.kind;
				}
				if(kind >= 0) {
					for(SpriteState m = nodes; m != null; m = m.next) {
						if(m.kind == kind) {
							removeNode(m);
						}
					}

					break;
				}
			} else if(n.screenX >= x && n.screenX <= x + w && n.screenY >= y && n.screenY <= y + h) {
				removeNode(n);
			}
		}

	}

	private Spring addSpring(SpriteState first, SpriteState second) {
		return addSpring(first, second, null);
	}

	/**
	 * Prepends the spring and adds one to springCount for each non-null node; first is
	 * dereferenced, so it must be non-null.
	 */
	private Spring addSpring(SpriteState first, SpriteState second, SpriteState third) {
		Spring s = new Spring(first, second, third);
		s.next = springs;
		first.springCount++;
		if(second != null) {
			second.springCount++;
		}
		if(third != null) {
			third.springCount++;
		}
		springs = s;
		if(s.next != null) {
			s.next.prev = s;
		}
		return s;
	}

	/**
	 * Clamps positions into [0,maxX] x [0,maxY] and leaves prevX/prevY alone, so the next
	 * integrate derives velocity from the clamped position minus the pre-pass one.
	 */
	private void clampNodes() {
		for(SpriteState n = nodes; n != null; n = n.next) {
			curX = n.posX;
			curY = n.posY;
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
			n.posX = curX;
			n.posY = curY;
		}

	}

	/**
	 * Nodes with equal collisionGroup are never pushed apart. Others closer than cellSize are
	 * pushed apart with the same zero-at-rest formula as relaxSprings. Touching nodes of the same
	 * kind record up to two neighbours, in neighbourA and then neighbourB.
	 */
	private void collideNodes() {
		long size = cellSize << 16;
		long limit = size * size;
		long restSq = limit >> 16;
		long denominator;
		for(SpriteState n = nodes; n != null; n = n.next) {
			tempX = n.posX;
			tempY = n.posY;
			int collisionGroup = n.collisionGroup;
			int kind = n.kind;
			// Starting at n.next visits each pair of nodes once.
			for(SpriteState test = n.next; test != null; test = test.next) {
				if(test.collisionGroup == collisionGroup) {
					continue;
				}
				dx = test.posX - tempX;
				dy = test.posY - tempY;
				distSq = dx * dx + dy * dy;
				if(distSq > limit) {
					continue;
				}
				// At half of cellSize apart, distSq>>16 is restSq/4, so correction = 65536/1.25 -
				// 0x8000 = 19660 and each node moves about 0.3 of the gap away. At exactly
				// cellSize apart the correction is 0.
				denominator = (distSq >> 16) + restSq;
				correction = limit / denominator - 0x8000L;
				dx = dx * correction >> 16;
				dy = dy * correction >> 16;
				n.posX -= dx;
				n.posY -= dy;
				test.posX += dx;
				test.posY += dy;
				// Only nodes of equal kind become neighbours, and each node keeps at most two.
				if(kind != test.kind) {
					continue;
				}
				if(n.neighbourA == null) {
					n.neighbourA = test;
				} else if(n.neighbourB == null && n.neighbourA != test) {
					n.neighbourB = test;
				}
				if(test.neighbourA == null) {
					test.neighbourA = n;
					continue;
				}
				if(test.neighbourB == null && test.neighbourA != n) {
					test.neighbourB = n;
				}
			}

		}

	}

	/**
	 * A node with no springs gets a fresh negative collisionGroup each call, so it collides with
	 * everything.
	 */
	private void linkNodes() {
		if((flags & 0x400000) == 0) {
			return;
		}
		Spring s;
		for(SpriteState n = nodes; n != null; n = n.next) {
			// Neighbour links are rebuilt from scratch in every pass.
			n.neighbourA = null;
			n.neighbourB = null;
			if(n.springCount == 0) {
				n.collisionGroup = --groupCount;
			}
		}

		// A spring between same-kind nodes no longer than one cell makes each node the other's
		// neighbourA; collideNodes then adds contacts, filling neighbourB.
		for(s = springs; s != null; s = s.next) {
			if(s.second == null || s.first == null) {
				continue;
			}
			SpriteState a = s.first;
			SpriteState b = s.second;
			if(a.kind != b.kind || s.restLength > cellSize << 16) {
				continue;
			}
			a.neighbourA = b;
			b.neighbourA = a;
		}

		collideNodes();
		// A node with two same-kind neighbours starts its timer at 0. Every timed node then
		// spreads 0 to its neighbours, marking whole touching chains.
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.neighbourA != null && n.neighbourB != null && n.timer == -1L) {
				n.timer = 0L;
			}
			if(n.timer == -1L) {
				continue;
			}
			// Spreading follows list order, so a neighbour earlier in the list than a timed node
			// is only reached on the next call.
			if(n.neighbourA != null && n.neighbourA.timer == -1L) {
				n.neighbourA.timer = 0L;
			}
			if(n.neighbourB != null && n.neighbourB.timer == -1L) {
				n.neighbourB.timer = 0L;
			}
		}

	}

	/**
	 * Smallest screenY from the last projection; with no nodes it returns 1000000.
	 */
	public final int getMinY() {
		minY = 1000000L;
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.screenY < minY) {
				minY = n.screenY;
			}
		}

		return (int) minY;
	}

	// integer square root by Newton iteration
	static long sqrtFixed(long value) {
		long result = value;
		if(value <= 0L) {
			return 0L;
		}
		long guess;
		// (value & mask) ^ -1 differs from -1 exactly when value has a bit set under the mask. The
		// starting guess therefore goes by size: 16383 from 2^24 up, 1023 from 2^16, 63 from 256,
		// the value itself up to 4, and 7 otherwise.
		if((value & 0xffffffffffff0000L ^ 0xffffffffffffffffL) != 0xffffffffffffffffL) {
			if((value & 0xffffffffff000000L ^ 0xffffffffffffffffL) != 0xffffffffffffffffL) {
				guess = 16383L;
			} else {
				guess = 1023L;
			}
		} else if((value & 0xff00L) != 0L) {
			guess = 63L;
		} else if(value <= 4L) {
			guess = value;
		} else {
			guess = 7L;
		}
		do {
			if(value == 0L) {
				return 0L;
			}
			// Newton step rounded up. For 100 starting at 7, the guesses go 11, 10, 10 and the
			// result is 10.
			long sum = guess + value / guess;
			guess = (sum >> 1) + (sum & 1L);
			if(result > guess) {
				result = guess;
				continue;
			}
			// Once the guesses stop falling, a value equal to result*(result-1) is stepped down by
			// one. For 12 the loop ends at 4 and this returns 3.
			if(value / result == result - 1L && value % result == 0L) {
				result--;
			}
			return result;
		} while(true);
	}

	/**
	 * kinds must have at least four entries for every type. Type 3 attaches a spring with no second
	 * node, so the node's springCount becomes 1.
	 */
	public final void addShape(int type, int ox, int oy, int group, int kinds[]) {
		// Shapes are placed two rows above the given origin.
		oy -= 2;
		int kind0 = kinds[0];
		int kind1 = kinds[1];
		int kind2 = kinds[2];
		int kind3 = kinds[3];
		switch(type) {
		// Three nodes forming an L: a top node, one below it and one to the right of that. The
		// closing spring runs corner to top with the middle node as third.
		case 0:
			SpriteState n01;
			SpriteState n11;
			SpriteState n21;
			n01 = addNode(ox, oy, kind0, group);
			n11 = addNode(ox, oy + cellSize, kind1, group);
			n21 = addNode(ox + cellSize, oy + cellSize, kind2, group);
			addSpring(n01, n11);
			addSpring(n11, n21);
			addSpring(n21, n01, n11);
			break;

		// A vertical column of three nodes one cell apart, raised by one.
		case 1:
			SpriteState n02;
			SpriteState n12;
			SpriteState n22;
			n02 = addNode(ox, oy - 1, kind0, group);
			n12 = addNode(ox, oy + cellSize - 1, kind1, group);
			n22 = addNode(ox, oy + cellSize + cellSize - 1, kind2, group);
			addSpring(n02, n12);
			addSpring(n22, n02, n12);
			addSpring(n12, n22);
			break;

		// A square of four corners with four edge springs and two diagonals. Each diagonal is
		// added twice with a different third node, so relaxSprings applies it twice per pass.
		case 2:
			SpriteState n03;
			SpriteState n13;
			SpriteState n23;
			SpriteState n33;
			n03 = addNode(ox, oy, kind0, group);
			n13 = addNode(ox + cellSize, oy, kind1, group);
			n23 = addNode(ox, oy + cellSize, kind2, group);
			n33 = addNode(ox + cellSize, oy + cellSize, kind3, group);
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
			addSpring(addNode(ox, oy, kind0, group), null);
			break;

		}
	}

	/**
	 * Scales 16.16 positions by zoom, adding 0.5 before the shift to round. posY is offset by 3.0,
	 * so a node at posY 0x30000 lands on row up.
	 */
	private void computeScreen(int left, int up, SpriteState n) {
		n.screenX = left + (int) ((n.posX * zoom + 32768L) >> 16);
		n.screenY = up + (int) ((n.posY - 0x30000L) * zoom + 32768L >> 16);
	}

	public final int render(Graphics g, Image imgs[], long now, boolean drawLast) {
		int inBounds = 0;
		// hide flips every 100 ms, so timed nodes blink when drawLast is set.
		boolean hide = (int) (now / 100L) % 2 != 0;
		for(SpriteState n = nodes; n != null; n = n.next) {
			// A node is drawn and counted when it has no timer, when drawLast is false, or when it
			// has a timer and hide is true. The count ignores the 0x40000 draw flag, and anchor 20
			// is TOP|LEFT.
			if(n.timer == -1L || !drawLast || (n.timer >= 0L) && hide) {
				if((flags & 0x40000) != 0) {
					g.drawImage(imgs[n.imageIndex], n.screenX, n.screenY, 20);
				}
				inBounds++;
				continue;
			}
			// An undrawn timed node whose timer falls before expireTime+500 is marked once, for
			// collectMarked.
			if(!n.marked && n.timer - expireTime < 500L) {
				n.marked = true;
			}
		}

		if((flags & 0x10000) != 0) {
			g.setColor(0xffffff);
			// Line ends are shifted by zoom/2 from each node's top-left screen point.
			int half = zoom / 2;
			Spring s;
			for(s = springs; s != null; s = s.next) {
				if(s.second == null || s.first == null) {
					continue;
				}
				g.drawLine(s.first.screenX + half, s.first.screenY + half, s.second.screenX + half, s.second.screenY + half);
			}

		}
		// Angles are recomputed after drawing, and the next projectNodes picks image indices from
		// them.
		averageAngles();
		return inBounds;
	}

	// fixed-point (16.16) atan2 approximation
	private static long atan2Fixed(long y, long x) {
		long absY = y;
		if(y < 0L) {
			absY = -y;
		}
		// Adding 1 keeps both denominators positive, even at x = y = 0.
		long absY1 = absY + 1L;
		long ratio;
		long base;
		if(x < 0L) {
			ratio = ((x + absY1) << 16) / (absY1 - x);
			base = 154410L;
		} else {
			ratio = ((x - absY1) << 16) / (x + absY1);
			base = 51470L;
		}
		// The angle is the base plus a cubic in ratio, with 12864/65536 and 64336/65536 as
		// coefficients. For y=0 and a large positive x, ratio nears 0x10000 and the angle is 51470
		// + 12864 - 64336 = -2, about 0.
		long angle = base + (((12864L * (ratio * ratio >> 16) >> 16) - 64336L) * ratio >> 16);
		if(y < 0L) {
			angle = -angle;
		}
		return angle;
	}

	// averages the rotation of each node's springs against their rest direction
	private void averageAngles() {
		// With one image per kind, projectNodes always returns kind as the index, so the angles
		// would go unused.
		if(imageCount == 1) {
			return;
		}
		long delta = 0L;
		for(SpriteState n = nodes; n != null; n = n.next) {
			n.angle = 0L;
			n.angleCount = 0L;
		}

		long curAngle;
		long restAngle;
		Spring s;
		for(s = springs; s != null; s = s.next) {
			// Only springs up to one cell long count, so diagonals do not skew the average.
			if(s.second == null || s.first == null || s.restLength >> 16 > cellSize + 1) {
				continue;
			}
			curAngle = atan2Fixed(s.second.posY - s.first.posY, s.second.posX - s.first.posX);
			restAngle = atan2Fixed(s.second.restY - s.first.restY, s.second.restX - s.first.restX);
			// A negative difference is raised by 823524, twice the 411762 that projectNodes
			// divides by, and a 0x1000 bias is added before summing.
			delta = curAngle - restAngle;
			if(delta < 0L) {
				delta += 823524L;
			}
			delta += 0x1000L;
			s.first.angle += delta;
			s.second.angle += delta;
			s.first.angleCount++;
			s.second.angleCount++;
		}

		// Each node's angle becomes the mean over its counted springs; a node with none keeps 0.
		for(SpriteState n = nodes; n != null; n = n.next) {
			if(n.angleCount != 0L) {
				n.angle /= n.angleCount;
			}
		}

	}
}
