/*
 * Runs the game as a MIDlet: the first start builds one Bankroll shared with the canvas, an
 * options list and the game canvas, then shows the canvas. Choosing a list item starts a new game,
 * flips hints and relabels that item, or exits; every choice but exit goes back to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Blackjack extends MIDlet implements CommandListener {
  static final int MENU_NEW_GAME = 1;
  static final int MENU_HINTS = 2;
  static final int MENU_EXIT = 3;
  static final String LABEL_HINTS_ON = "Hints On";
  static final String LABEL_HINTS_OFF = "Hints Off";
  Display display;
  Bankroll bankroll;
  List mainMenu;
  BlackjackCanvas canvas;

  public void startApp() {
    // startApp runs again on resume, so returning here keeps the game as it was.
    if (canvas != null) return; //resumed
    display = Display.getDisplay(this);
    bankroll = new Bankroll();
    mainMenu = new List("Blackjack", List.IMPLICIT, new String[] { "Continue", "New Game", LABEL_HINTS_ON, "Exit" }, null);
    mainMenu.setCommandListener(this);
    canvas = new BlackjackCanvas(this, display, bankroll);
    display.setCurrent(canvas);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public void commandAction(Command command, Displayable displayable) {
    // Acts on the selected index, whatever the command; index 0, Continue, matches no case and
    // just shows the canvas again.
    switch (mainMenu.getSelectedIndex()) {
      case MENU_NEW_GAME:
        canvas.resetGame();
        break;
      case MENU_HINTS:
        bankroll.hintsOn = !bankroll.hintsOn;
        mainMenu.set(MENU_HINTS, bankroll.hintsOn ? LABEL_HINTS_OFF : LABEL_HINTS_ON, null);
        break;
      case MENU_EXIT:
        destroyApp(true);
        notifyDestroyed();
        return;
    }
    display.setCurrent(canvas);
  }
}
