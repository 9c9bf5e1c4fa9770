package src;

/**
 * Sprite that carries three extra byte fields for state, a second frame index and priority.
 */
public final class FrameData extends Sprite {
	byte stateFlags;
	byte frameIndex2;
	byte priority;

	public FrameData(GameContext ctx) {
		super(ctx);
	}
}
