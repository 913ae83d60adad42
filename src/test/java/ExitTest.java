/*
 * Starts the game, moves the menu selection up from the first item so it wraps to the last item,
 * 退出, and confirms with 53 (KEY_NUM5); exit must close the music player and clear iApp.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitClosesMusicAndEndsMidlet() throws Exception {
        Phone.start(null);
        Player player = GameCanvas.music.player;
        Phone.keys(-1, 53);
        assertNull(GameCanvas.music);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(iApp.instance);
    }
}
