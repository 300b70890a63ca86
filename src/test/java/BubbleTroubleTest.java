/*
 * Drives the game through the emulator in headless mode, with one MIDlet started fresh before each
 * test. The setup turns off the canvas's own thread, so each test moves the game forward by
 * calling tick itself, and the results follow from the board, the keys and the random source the
 * test sets. Screen changes happen asynchronously, so waitFor polls until the expected screen is
 * current before a test acts on it.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.*;

import org.junit.*;

public class BubbleTroubleTest
{
   BubbleTrouble midlet;
   BubbleTroubleGame game;

   @Before
   public void start() throws Exception
   {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "BubbleTrouble"});
      midlet = (BubbleTrouble) org.microemu.MIDletBridge.getCurrentMIDlet();
      game = midlet.theCanvas;
      waitFor(game);
      // The thread acts on a key, choosing the timed game; then the test alone drives the canvas
      game.keyPressed(KEY_NUM8);
      // The title screen toggles timed on up or down, so the loop waits up to about two seconds
      // for the thread to handle the key.
      for(int i = 0; i < 100 && !game.timed; i++)
         Thread.sleep(20);
      game.destroy();
      assertTrue(game.timed);
   }

   Displayable waitFor(Displayable screen) throws Exception
   {
      // Polls every 20 ms for up to about two seconds, then fails if the screen is still not
      // current.
      for(int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != screen; i++)
         Thread.sleep(20);
      assertSame(screen, Display.getDisplay(midlet).getCurrent());
      return screen;
   }

   // Reads a private field of the MIDlet
   Object hidden(String name) throws Exception
   {
      Field field = BubbleTrouble.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(midlet);
   }

   void press(int action)
   {
      // getKeyCode maps the action back to a key, so act gets the same action back from
      // getGameAction.
      game.keyPressed(game.getKeyCode(action));
      game.tick();
   }

   // Gives the canvas a command as a soft key does
   void softKey(Command command)
   {
      org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, game);
      game.tick();
   }

   // Starts a game on a board of two colours with a chain of 3 in column 0
   void newGame()
   {
      press(FIRE);
      // Colours 1 and 2 alternate like a checkerboard, so no two neighbours match, and only the
      // three 3s in rows 5 to 7 form a chain.
      for(int x = 0; x < 8; x++)
         for(int y = 0; y < 8; y++)
            game.board[x][y] = x == 0 && y > 4 ? 3 : 1 + (x + y) % 2;
   }

   @Test
   public void softKeysOpenTheMenuAndGoBackToTheTitle() throws Exception
   {
      newGame();
      softKey(midlet.menuCommand);
      waitFor(midlet.menuScreen);
      assertTrue(game.isMenuDisplayed);
      game.keyPressed(KEY_NUM5);
      midlet.commandAction(midlet.backCommand, midlet.menuScreen);
      waitFor(game);
      assertFalse(game.isMenuDisplayed);
      // The key pressed while the menu was showing must have been dropped on the way back.
      assertEquals(0, game.key);
      softKey(midlet.return2Command);
      assertEquals(0, game.gameStatus);
   }

   @Test
   public void menuEntriesShowTheirScreensAndSalirDestroysTheMidlet() throws Exception
   {
      for(int i = 0; i < 4; i++)
      {
         midlet.menuScreen.setSelectedIndex(i, true);
         midlet.commandAction(List.SELECT_COMMAND, midlet.menuScreen);
         if(i == 3)
            break;
         Displayable screen = new Displayable[] {midlet.form, midlet.helpScreen, midlet.aboutScreen}[i];
         midlet.commandAction(midlet.returnCommand, waitFor(screen));
         waitFor(midlet.menuScreen);
      }
      // After the high-score screen is visited, its first entry shows the untouched top name and a
      // score of 0.
      assertEquals("1. ---\n    0\n\n", ((StringItem) midlet.form.get(0)).getText());
      assertNull(midlet.theCanvas);
      assertFalse(game.running);
   }

   @Test
   public void chainsAreSelectedAndDestroyedUntilTheNextLevel()
   {
      newGame();
      game.board[1][7] = game.board[2][7] = 4;
      // The cursor starts at 0 and is clamped at 7, so nine presses leave it on the chain's bottom
      // ball at (0, 7).
      for(int i = 0; i < 9; i++)
         press(DOWN);
      press(FIRE);
      assertEquals(-3, game.board[0][5]);
      // A chain of 2 selects nothing and clears the selection
      press(RIGHT);
      press(FIRE);
      assertEquals(3, game.board[0][5]);
      assertEquals(4, game.board[1][7]);
      // New balls take colour 1 of the 5 that level 2 has
      game.random = new Random()
      {
         public int nextInt(int colours)
         {
            return colours - 5;
         }
      };
      press(LEFT);
      press(FIRE);
      press(FIRE);
      // Three 3s are destroyed, so the column's five balls 1,2,1,2,1 drop to rows 3 to 7, and rows
      // 0 to 2 get colour 1. Rows 0 to 3 then form a chain of four 1s, which ends the refilling at
      // level 2.
      assertArrayEquals(new int[] {1, 1, 1, 1, 2, 1, 2, 1}, game.board[0]);
      // Three balls destroyed give a score of 3 * 3 = 9.
      assertEquals(9, game.score);
      assertEquals(2, game.level);
      assertEquals(1, game.gameStatus);
   }

   @Test
   public void aFullBoardWithNoChainEndsTheGameAndTheNameTakesItsPlace() throws Exception
   {
      game.topScore = new int[] {50, 40, 30, 20, 10};
      newGame();
      // Column 0 now reads 2, 3, 3 from row 5, which leaves no chain on a full board.
      game.board[0][5] = 2;
      game.score = 25;
      game.nextLevel();
      // 25 is not above 50, 40 or 30, but beats 20, so it takes place 3.
      assertEquals(3, midlet.placeTop);
      Form form = (Form) waitFor((Displayable) hidden("scoreScreen"));
      ((TextField) form.get(0)).setString("Ana");
      midlet.commandAction((Command) hidden("scoreOKCommand"), form);
      game.tick();
      assertArrayEquals(new int[] {50, 40, 30, 25, 20}, game.topScore);
      assertEquals("Ana", game.topName[3]);
      midlet.commandAction(midlet.backCommand, waitFor(midlet.form));
      waitFor(game);
      press(FIRE);
      assertEquals(0, game.gameStatus);
   }

   @Test
   public void theTimedGameEndsWhenItsClockRunsOut()
   {
      newGame();
      // Starting the game set time to 600, and the same tick then counted it down once.
      assertEquals(599, game.time);
      game.time = 1;
      // While the menu is showing, tick skips the clock, so the game must still be running.
      game.isMenuDisplayed = true;
      game.tick();
      assertEquals(1, game.gameStatus);
      game.isMenuDisplayed = false;
      game.tick();
      // A score of 0 never beats the all-zero top scores, so the game ends without the name form.
      assertEquals(3, game.gameStatus);
   }
}
