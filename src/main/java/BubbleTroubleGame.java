import java.util.Random;

import javax.microedition.lcdui.*;

public class BubbleTroubleGame extends Canvas
   implements Runnable, CommandListener
{

   static final int[] COLOURS = {0xFF0000, 0x00C000, 0x0040FF, 0xFFFF00, 0xFF00FF, 0x00FFFF};

   BubbleTrouble midlet;
   Random random = new Random();
   boolean running = true;
   int key;

   boolean isMenuDisplayed;
   String playerName;
   String[] topName = {"---", "---", "---", "---", "---"};
   int[] topScore = new int[5];
   // 0 title, 1 playing, 2 game over with the name form showing, 3 game over
   int gameStatus;

   // A cell holds 0 when empty, else a ball's colour, negated while the ball is selected
   int[][] board;
   int cursorX, cursorY;
   int score, level;
   boolean timed;
   // Tenths of a second left in the timed game's level
   int time;

   public BubbleTroubleGame(BubbleTrouble midlet)
   {
      this.midlet = midlet;
      setCommandListener(this);
      new Thread(this).start();
   }

   public void destroy()
   {
      running = false;
   }

   public void resetKeys()
   {
      key = 0;
   }

   protected void keyPressed(int keyCode)
   {
      key = keyCode;
   }

   // Each command's label starts with the key it stands for
   public void commandAction(Command c, Displayable s)
   {
      keyPressed(c.getLabel().charAt(0));
   }

   public void run()
   {
      while(running)
      {
         tick();
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException error)
         {}
      }
   }

   void tick()
   {
      if(!isMenuDisplayed)
      {
         // The key is taken once per tick and cleared, so each press acts once.
         int k = key;
         key = 0;
         if(k != 0)
            act(k);
         // Counts down only while playing and with no menu showing; ticks are 100 ms apart, so 600
         // is one minute.
         if(timed && gameStatus == 1 && --time <= 0)
            gameOver();
      }
      if(gameStatus == 2 && playerName != null)
      {
         // The name goes in at placeTop, moving the entries below down one
         int p = midlet.placeTop;
         // For p = 3 entry 3 moves to 4 and the old last entry drops; p = 4 moves nothing.
         System.arraycopy(topName, p, topName, p + 1, 4 - p);
         System.arraycopy(topScore, p, topScore, p + 1, 4 - p);
         topName[p] = playerName;
         topScore[p] = score;
         gameStatus = 3;
         midlet.displayHighScoresList();
      }
      repaint();
   }

   void act(int k)
   {
      if(k == KEY_POUND)
      {
         isMenuDisplayed = true;
         Display.getDisplay(midlet).setCurrent(midlet.menuScreen);
         return;
      }
      if(k == KEY_STAR)
      {
         gameStatus = 0;
         return;
      }
      // The keypad's 2, 4, 5, 6 and 8 where the phone gives them no game action
      int action = getGameAction(k);
      if(action == 0 && k >= KEY_NUM2 && k <= KEY_NUM8)
         action = new int[] {UP, 0, LEFT, FIRE, RIGHT, 0, DOWN}[k - KEY_NUM2];
      if(gameStatus == 0)
      {
         if(action == UP || action == DOWN)
            timed = !timed;
         if(action == FIRE)
         {
            score = 0;
            level = 0;
            // An all-empty board makes nextLevel fill every cell, and level 0 becomes level 1.
            board = new int[8][8];
            gameStatus = 1;
            nextLevel();
         }
      }
      else if(gameStatus == 1)
      {
         // The cursor stays on the 8 by 8 board.
         cursorX = Math.min(7, Math.max(0, cursorX + (action == RIGHT ? 1 : action == LEFT ? -1 : 0)));
         cursorY = Math.min(7, Math.max(0, cursorY + (action == DOWN ? 1 : action == UP ? -1 : 0)));
         if(action == FIRE)
            fire();
      }
      else if(gameStatus == 3 && action == FIRE)
         gameStatus = 0;
   }

   void fire()
   {
      int c = board[cursorX][cursorY];
      // A negative cell belongs to the current selection, so firing on it destroys the selection.
      if(c >= 0)
      {
         // Selects a chain of 3 or more, else clears any selection
         unselect();
         if(c > 0 && select(cursorX, cursorY, c) < 3)
            unselect();
         return;
      }
      // Destroys the selection, and the balls above fall into the gaps
      int n = 0;
      for(int x = 0; x < 8; x++)
      {
         int bottom = 8;
         for(int y = 7; y >= 0; y--)
         {
            if(board[x][y] > 0)
               board[x][--bottom] = board[x][y];
            else if(board[x][y] < 0)
               n++;
         }
         // Clears the top of the column, selected balls included.
         while(bottom > 0)
            board[x][--bottom] = 0;
      }
      // A chain of n scores n squared: 3 balls give 9, 5 give 25.
      score += n * n;
      nextLevel();
   }

   // While no chain is left, empty cells get balls of the next level, or a full board ends the game
   void nextLevel()
   {
      // Does nothing while a chain remains, so gaps stay empty; a fill with no chain makes the
      // next pass find the board full.
      while(gameStatus == 1 && !hasChain())
      {
         boolean full = true;
         for(int x = 0; x < 8; x++)
            for(int y = 0; y < 8; y++)
               if(board[x][y] == 0)
               {
                  full = false;
                  // Level N has min(3 + N, 6) colours
                  board[x][y] = 1 + random.nextInt(Math.min(4 + level, 6));
               }
         if(full)
            gameOver();
         else
         {
            level++;
            // Each fill restarts the clock at 60 seconds.
            time = 600;
         }
      }
   }

   boolean hasChain()
   {
      // select negates each group it finds, so a group is counted once; unselect then restores the
      // board.
      boolean found = false;
      for(int x = 0; x < 8; x++)
         for(int y = 0; y < 8; y++)
            if(board[x][y] > 0 && select(x, y, board[x][y]) >= 3)
               found = true;
      unselect();
      return found;
   }

   // Selects the balls of colour c joined to (x, y) and returns how many there are
   int select(int x, int y, int c)
   {
      if(x < 0 || y < 0 || x > 7 || y > 7 || board[x][y] != c)
         return 0;
      // Negating before recursing keeps the search from revisiting a cell; the depth is at most
      // 64.
      board[x][y] = -c;
      return 1 + select(x - 1, y, c) + select(x + 1, y, c) + select(x, y - 1, c) + select(x, y + 1, c);
   }

   void unselect()
   {
      for(int x = 0; x < 8; x++)
         for(int y = 0; y < 8; y++)
            board[x][y] = Math.abs(board[x][y]);
   }

   void gameOver()
   {
      int p = 0;
      // A score must beat an entry to take its place: 25 against 50, 40, 30, 20, 10 gives p = 3,
      // and p = 5 means no place.
      while(p < 5 && score <= topScore[p])
         p++;
      gameStatus = 3;
      if(p < 5)
      {
         midlet.placeTop = p;
         // tick inserts the name only once a new one has been set.
         playerName = null;
         BubbleTrouble.isScoreScreen = true;
         gameStatus = 2;
         BubbleTrouble.displayScoreForm(p);
      }
   }

   protected void paint(Graphics g)
   {
      int w = getWidth();
      // A 16-pixel strip on top holds the status line; a 176 by 208 screen gives cells of 22.
      int size = Math.min(w, getHeight() - 16) / 8;
      g.setColor(0);
      g.fillRect(0, 0, w, getHeight());
      String[] lines = {"Bubble Trouble", "", (timed ? "" : "> ") + "Juego normal",
                        (timed ? "> " : "") + "Juego por tiempo"};
      if(gameStatus == 1)
      {
         // (time + 9) / 10 rounds tenths up: 599 shows 60s, 1 shows 1s.
         lines = new String[] {"Nivel " + level + " Puntos " + score + (timed ? " " + (time + 9) / 10 + "s" : "")};
         for(int x = 0; x < 8; x++)
            for(int y = 0; y < 8; y++)
               if(board[x][y] != 0)
               {
                  // A ball of colour n draws with COLOURS[n - 1], selected or not.
                  g.setColor(COLOURS[Math.abs(board[x][y]) - 1]);
                  g.fillArc(x * size, 16 + y * size, size, size, 0, 360);
                  // A selected ball gets a white dot
                  g.setColor(0xFFFFFF);
                  if(board[x][y] < 0)
                     g.fillArc(x * size + size / 3, 16 + y * size + size / 3, size / 3, size / 3, 0, 360);
               }
         g.setColor(0xFFFFFF);
         g.drawRect(cursorX * size, 16 + cursorY * size, size - 1, size - 1);
      }
      else if(gameStatus > 1)
         lines = new String[] {"Fin del juego", "Puntos: " + score};
      g.setColor(0xFFFFFF);
      for(int i = 0; i < lines.length; i++)
         g.drawString(lines[i], w / 2, i * 20, Graphics.TOP | Graphics.HCENTER);
   }
}
