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

	public Spring(ClothSimulation owner, SpriteState first, SpriteState second, SpriteState third) {
		this.first = first;
		this.second = second;
		this.third = third;
		// With no second node, the lengths stay 0 and every spring loop skips this spring.
		if(this.second == null) {
			return;
		}
		// Shifting by 8 before squaring keeps the sqrt result in 8.8 form; << 8 restores 16.16. At
		// 10 units apart: 2560² → sqrt 2560 → 655360.
		long dx = this.second.startX - this.first.startX >> 8;
		long dy = this.second.startY - this.first.startY >> 8;
		restLength = (int) ClothSimulation.sqrtFixedWith(owner, dx * dx + dy * dy) << 8;
		lengthSq = (this.second.startX - this.first.startX) * (this.second.startX - this.first.startX) + (this.second.startY - this.first.startY) * (this.second.startY - this.first.startY);
		restLengthSq = lengthSq >> 16;
	}
}
