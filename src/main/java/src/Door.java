package src;

/**
 * Sprite that carries three extra byte fields for target scene, target entry and span.
 */
public final class Door extends Sprite {
	byte targetScene;
	byte targetEntry;
	byte span;

	public Door(GameContext ctx) {
		super(ctx);
	}
}
