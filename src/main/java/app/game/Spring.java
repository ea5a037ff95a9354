/*
 * Links up to three nodes and is kept in a doubly linked list that ClothSimulation owns; its rest
 * measures come from where the nodes stand when it is built.
 */
package app.game;

public final class Spring {

	public SpriteState first;
	public SpriteState second;
	public SpriteState third;
	public long restLength;
	public long restLengthSq;
	public long lengthSq;
	public Spring next;
	public Spring prev;

	public Spring(SpriteState first, SpriteState second, SpriteState third) {
		this.first = first;
		this.second = second;
		this.third = third;
		if(this.second == null) {
			return;
		}
		// The differences are shifted down by 8 before squaring to keep the product smaller, and
		// the root is shifted back up, giving restLength in 16.16. lengthSq keeps the full square
		// and restLengthSq its 16.16 value, the pair that relaxSprings uses.
		long dx = this.second.posX - this.first.posX >> 8;
		long dy = this.second.posY - this.first.posY >> 8;
		restLength = (int) ClothSimulation.sqrtFixed(dx * dx + dy * dy) << 8;
		lengthSq = (this.second.posX - this.first.posX) * (this.second.posX - this.first.posX) + (this.second.posY - this.first.posY) * (this.second.posY - this.first.posY);
		restLengthSq = lengthSq >> 16;
	}
}
