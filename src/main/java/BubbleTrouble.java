/*
 * Runs the game as a MIDlet: it shows the game canvas on start and builds the Spanish-language
 * menu, help, about, name-entry and high-score screens. Every screen uses this object as its
 * command listener, so commandAction routes by command identity and, for the menu list, by the
 * selected item's text. Pausing switches to the menu unless the static isScoreScreen flag is set.
 * The display, score form and name field are static so displayScoreForm can run without an
 * instance, but only after the constructor has set them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BubbleTrouble extends MIDlet
   implements CommandListener
{

   BubbleTroubleGame theCanvas;
   private static Display display;
   List menuScreen;
   Command returnCommand;
   Command return2Command;
   Command menuCommand;
   Command backCommand;
   Form form;
   Form aboutScreen;
   Form helpScreen;
   private static Form scoreScreen;
   private static TextField nameTextField;
   private Command scoreOKCommand;
   
   public static boolean isScoreScreen = false;
   int placeTop = -1;


   // Constructor

   public BubbleTrouble()
   {
      // Fetched first because every screen change goes through it.
      display = Display.getDisplay(this);
      theCanvas = new BubbleTroubleGame(this);
      
      // backCommand and returnCommand share a label but are separate objects, and commandAction
      // tells them apart by reference: back resumes the canvas, return shows the menu.
      backCommand = new Command("Atras", Command.BACK, 1);
      returnCommand = new Command("Atras", Command.BACK, 1);
	  menuCommand = new Command("# Menu", Command.BACK, 1);
	  return2Command = new Command("* Atras", Command.BACK, 1);
	  
	  // Built once and reused; displayScoreForm only clears the field and shows it.
	  scoreScreen = new Form("Nueva Puntuación máxima!");
	  // Names are limited to 9 characters.
	  nameTextField = new TextField("Introduce tu nombre:", "", 9, TextField.ANY);
	  scoreScreen.append(nameTextField);
	  scoreOKCommand = new Command("OK", Command.OK, 1);
	  scoreScreen.addCommand(scoreOKCommand);
	  scoreScreen.setCommandListener(this);
	  
	  // An IMPLICIT list reports a selection as List.SELECT_COMMAND, and commandAction matches the
	  // item's text, so renaming an entry here needs the same change there.
	  menuScreen = new List("Bubble Trouble", List.IMPLICIT);
	  menuScreen.append("Máximas Puntuaciones", null);
	  menuScreen.append("Ayuda", null);
	  menuScreen.append("Acerca de", null);
	  menuScreen.append("Salir", null);
	  menuScreen.addCommand(backCommand);
	  menuScreen.setCommandListener(this);
	  
	  aboutScreen = new Form("Acerca de");
	  aboutScreen.append("Bubble Trouble v1.25\n\nCopyright(c) 2002, 2003\nSample Studio\n" +
						 "www.samplestudio.example\n" +
						 "Traducido al castellano por someTranslator");
	  aboutScreen.addCommand(returnCommand);
	  aboutScreen.setCommandListener(this);
	  
	  helpScreen = new Form("Ayuda");
	  helpScreen.append("Tu mete es destruir todas las bolas posibles de cadenas de 3 o más elementos. ");
	  helpScreen.append("Una vez seleccionadas, pulsa de nuevo para destruirlas y hacer que las bolas de " +
						"arriba caigan sobre el hueco. ");
	  helpScreen.append("Cuanod no queden bolas que destruir y haya espacios libres saldrán nuevas bolas " +
						"del siguiente nivel. ");
	  helpScreen.append("Se acaba el juego cuando esta la pantalla completa de bolas y no puedes destruir ninguna cadena. ");
	  helpScreen.append("En el juego por tiempo, cada nivel tiene un tiempo para pasarse. ");
	  helpScreen.addCommand(returnCommand);
	  helpScreen.setCommandListener(this);
   }


   // MIDlet Class
   
   public void startApp()
      throws MIDletStateChangeException 
   {
      display.setCurrent(theCanvas);
      theCanvas.addCommand(return2Command);
      theCanvas.addCommand(menuCommand);
   }

   public void pauseApp()
   {
	   // While the score flag is set the name-entry form stays current; any exception from
	   // setCurrent is swallowed.
	   if(!isScoreScreen)
      try
      {
         display.setCurrent(menuScreen);
      }
      catch (Exception error)
      {}
   }
   
   public void destroyApp(boolean unconditional)
   {
      // Set application reference to null and terminate
      display.setCurrent(null);
      // The canvas is destroyed before its reference is dropped, and notifyDestroyed comes only
      // after all references are cleared.
      theCanvas.destroy();
      theCanvas = null;
      display = null;
      notifyDestroyed();
      System.gc(); // Call Garbage Collector
   }

   public void commandAction(Command c, Displayable s)
   {
	  if(c == returnCommand)
      {
         isScoreScreen = false;
         // The flag is cleared first, because pauseApp does nothing while it is set.
         pauseApp();
      }
      else if(c == backCommand)
      {
         isScoreScreen = false;
         // Clears the canvas's menu flag and key state before it becomes current again.
         theCanvas.isMenuDisplayed = false;
         theCanvas.resetKeys();
         display.setCurrent(theCanvas);
      }
      else if(c == scoreOKCommand)
      {
         // Stores the entered name, at most 9 characters, on the canvas; the current screen is not
         // changed here.
         theCanvas.playerName = nameTextField.getString();
         isScoreScreen = false;
      }
      else if(s == menuScreen && c == List.SELECT_COMMAND)
      {
         // Each check re-reads the selected item's text, and at most one label can match.
         if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Máximas Puntuaciones"))
         {
            displayHighScoresList();
         }

         if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Ayuda"))
         {
        	 display.setCurrent(helpScreen);
         }

         if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Acerca de"))
         {
            display.setCurrent(aboutScreen);
         }

         if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Salir"))
         {
            try
            {
               destroyApp(false);
            }
            catch (Exception error)
            {}
         }
      }
   }

   public static void displayScoreForm(int place)
   {
      nameTextField.setString("");
      display.setCurrent(scoreScreen);
   }
   
   public void displayHighScoresList()
   {
      form = new Form("Máximas Puntuaciones");
      // Always lists five ranks, so topName and topScore must each hold at least five entries; for
      // i = 0 this appends "1. ", the name, a line break, four spaces and the score.
      for(int i = 0; i < 5; i++)
      {
         form.append(String.valueOf(i+1) + ". " + theCanvas.topName[i] +
         "\n    " + theCanvas.topScore[i] + "\n\n");
      }
      // When gameStatus is 3 the list offers backCommand, which returns straight to the canvas;
      // otherwise returnCommand leads back to the menu.
      if(theCanvas.gameStatus == 3)
         form.addCommand(backCommand);
      else
         form.addCommand(returnCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
   }
}
