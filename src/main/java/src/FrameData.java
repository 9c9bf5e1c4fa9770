package src;

/**
 * Sprite that carries three extra byte fields for target scene, target entry and span.
 */
public final class FrameData extends Sprite {
	byte targetScene;
	byte targetEntry;
	byte span;

	public FrameData(GameContext ctx) {
		super(ctx);
	}
}
