/**
 * The game's sound player. Nothing in the game plays a sound, so pausing it has nothing to stop.
 */
public final class Sound
{
	public static final Sound player = new Sound();

	/**
	 * This returns at once, whatever the game's state.
	 */
	public final void pause()
	{
	}
}
