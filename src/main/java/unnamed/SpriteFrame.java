/*
 * Plain data for one placement within a frame, filled in by Sprite.
 */
package unnamed;

public final class SpriteFrame
{
	Sprite owner;

	int frameIndex;

	int offsetX, offsetY;

	int transform;

}
