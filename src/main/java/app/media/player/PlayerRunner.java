/*
 * Runnable that opens the player activity's menu by calling showMenu when run.
 */
package app.media.player;

public class PlayerRunner implements Runnable {

	public final BasePlayerActivity player;

	public PlayerRunner(BasePlayerActivity player) {
		this.player = player;
	}

	@Override
	public void run() {
		player.showMenu();
	}
}
