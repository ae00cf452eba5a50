/*
 * Plays whole rounds through the real MIDlet on an emulated phone: each test starts a fresh
 * MIDlet, rigs the deck's next cards, presses keys with a repaint after each, and checks cash,
 * phase and table state. The options list is driven by setting its selection and calling
 * commandAction directly.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The jobs, as a player plays them: Blackjack started on MicroEmulator's default phone (without a window),
// its keys pressed on the canvas.
public class BlackjackTest {
  /**
   * Key codes sent as the left and right soft keys; what each press means depends on the phase, as
   * the notes beside the presses say.
   */
  static final int LEFT = -6, RIGHT = -7; //soft keys
  Blackjack midlet;
  BlackjackCanvas canvas;
  Bankroll bankroll;
  /**
   * Set by the overridden notifyDestroyed below, so the exit test can see that Exit was reached.
   */
  boolean exited;

  @Before
  public void startMIDlet() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // A minimal context: a no-UI display component, J2SE input, display and fonts, resources from
    // the test's class path, and platform requests always refused.
    EmulatorContext context = new EmulatorContext() {
      DisplayComponent displayComponent = new NoUiDisplayComponent();
      InputMethod inputMethod = new J2SEInputMethod();
      DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      FontManager fontManager = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    Common emulator = new Common(context) {
      public void notifyDestroyed(MIDletContext midletContext) { exited = true; }
    };
    MIDletBridge.setMicroEmulator(emulator);
    // The device goes into both the factory and the emulator, and a MIDlet context is set for this
    // thread, all before the MIDlet is built on it.
    DeviceImpl device = DeviceImpl.create(context, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
    DeviceFactory.setDevice(device);
    emulator.setDevice(device);
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    midlet = new Blackjack();
    // startApp is called by hand, so canvas and bankroll exist once it returns.
    midlet.startApp();
    canvas = midlet.canvas;
    bankroll = midlet.bankroll;
  }

  // the next cards the deck gives, as ranks (suit: spades)
  void stack(int[] ranks) {
    // Overwrites the first cards of the deck and rewinds next, so draws follow ranks in order;
    // cards after those stay shuffled.
    for (int index = 0; index < ranks.length; ++index)
      canvas.table.deck.cards[index] = new Card(ranks[index], 0);
    canvas.table.deck.next = 0;
  }

  void press(int[] keys) {
    for (int index = 0; index < keys.length; ++index) {
      canvas.keyPressed(keys[index]);
      canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }
  }

  // Play, then Deal a round with these cards: player, dealer, player, dealer, then the draws
  void deal(int[] ranks) {
    press(new int[] { LEFT });
    // The deck is rigged between the two presses, just before Deal draws from it.
    stack(ranks);
    press(new int[] { LEFT });
  }

  // the display changes screens on its own event thread
  void assertShows(Displayable screen) throws InterruptedException {
    for (int tries = 0; tries < 100 && midlet.display.getCurrent() != screen; ++tries)
      Thread.sleep(20);
    assertSame(screen, midlet.display.getCurrent());
  }

  @Test
  public void startsAtTheTableWithPlayAndOptions() throws Exception {
    assertShows(canvas);
    assertEquals(BlackjackCanvas.STARTING_CASH, bankroll.cash);
    assertEquals(BlackjackCanvas.PHASE_MENU, canvas.phase);
  }

  @Test
  public void betChangesInStepsWithinCashAndNeverUnderOne() {
    press(new int[] { LEFT, RIGHT, RIGHT, RIGHT }); //Play, Change Bet, More, More
    assertEquals(15, bankroll.bet);
    press(new int[] { LEFT }); //OK
    assertEquals(BlackjackCanvas.PHASE_BET_CHANGE, canvas.phase);
    assertEquals(15, canvas.table.pendingBets());
    // Seven Less presses from 15 end at 1; the bet never drops under 1.
    press(new int[] { RIGHT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT }); //Change Bet, Less x7
    assertEquals(1, bankroll.bet);
    // With 27 in cash, ten More presses from 1 stop at 25, not 27.
    bankroll.cash = 27;
    press(new int[] { RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT }); //OK, Change Bet, More x10
    assertEquals(25, bankroll.bet);
  }

  @Test
  public void hitStandAndTheDealerDrawsToSeventeen() {
    // Player 10 and 6 (16) against the dealer's 9 and 5 (14); the hit takes the 2 for 18, the
    // dealer takes the 3 and stands on 17, and 18 wins the bet of 5.
    deal(new int[] { 10, 9, 6, 5, 2, 3 });
    press(new int[] { RIGHT }); //no Double
    assertEquals(BlackjackCanvas.PHASE_HIT_STAND, canvas.phase);
    press(new int[] { LEFT, RIGHT }); //Hit: 18, Stand: the dealer draws to 17
    assertEquals(17, canvas.table.dealerHand.total());
    assertEquals(BlackjackCanvas.STARTING_CASH + 5, bankroll.cash);
    assertEquals(BlackjackCanvas.PHASE_MENU, canvas.phase);
    deal(new int[] { 10, 9, 6, 5, 13 }); //no Double, Hit: bust, the dealer draws nothing
    press(new int[] { RIGHT, LEFT });
    assertEquals(2, canvas.table.dealerHand.cardCount());
    // The king makes 26; losing 5 cancels the first round's win.
    assertEquals(BlackjackCanvas.STARTING_CASH, bankroll.cash);
  }

  @Test
  public void aNaturalIsPaidThreeToTwoAtOnce() {
    press(new int[] { LEFT, RIGHT, RIGHT, RIGHT, LEFT }); //bet 15
    // Player ace and king, dealer 9 and 7: a natural, settled on the deal with no key pressed.
    stack(new int[] { 1, 9, 13, 7 });
    press(new int[] { LEFT });
    assertTrue(canvas.table.isRoundOver());
    // 15 * 3 / 2 is 22 in integer division, so the natural on 15 pays 22.
    assertEquals(BlackjackCanvas.STARTING_CASH + 22, bankroll.cash);
  }

  @Test
  public void doubleDrawsOneCardAndEndsTheHand() {
    // Player 6 and 5 (11) against 10 and 7 (17): the deal stops at the Double offer, and doubling
    // takes the 9 for 20.
    deal(new int[] { 6, 10, 5, 7, 9 });
    assertEquals(BlackjackCanvas.PHASE_DOUBLE_OFFER, canvas.phase);
    press(new int[] { LEFT });
    assertEquals(3, canvas.table.getHand(0).cardCount());
    // 20 beats the dealer's 17 on the doubled bet of 10.
    assertEquals(BlackjackCanvas.STARTING_CASH + 10, bankroll.cash);
  }

  @Test
  public void splitPlaysTwoHandsThatSettleApart() {
    // A pair of 8s against 10 and 7 (17): the split draws the 10 for the first hand (18) and the 5
    // for the second (13).
    deal(new int[] { 8, 10, 8, 7, 10, 5 });
    assertEquals(BlackjackCanvas.PHASE_SPLIT_OFFER, canvas.phase);
    press(new int[] { LEFT, RIGHT, RIGHT }); //Split, no Double, Stand on 18
    assertEquals(2, canvas.table.handCount);
    assertEquals(144, canvas.scrollX);
    press(new int[] { RIGHT, RIGHT }); //no Double, Stand on 13
    // 18 wins 5 and 13 loses 5, so cash nets back to the start.
    assertEquals(BlackjackCanvas.STARTING_CASH, bankroll.cash);
    assertTrue(canvas.table.isRoundOver());
  }

  @Test
  public void hintBlinksTheRecommendedButtonAndHintsOnAskTwice() {
    // Player 10 and 6 (16) against 10 and 7 (17); the hits draw the 2 (18) and then the 3 (21).
    deal(new int[] { 10, 10, 6, 7, 2, 3 });
    press(new int[] { RIGHT, BlackjackCanvas.KEY_NUM1 }); //no Double; the hint on 16 against 10: Hit
    assertEquals(BlackjackCanvas.BUTTON_LEFT, canvas.selectedButton);
    press(new int[] { LEFT }); //Hit: 18
    bankroll.hintsOn = true;
    press(new int[] { LEFT }); //Hit against the hint (Stand): only blinks
    assertEquals(3, canvas.table.getHand(0).cardCount());
    press(new int[] { LEFT }); //the second press hits: 21
    assertEquals(4, canvas.table.getHand(0).cardCount());
    press(new int[] { RIGHT }); //Stand, as the hint says
    assertTrue(canvas.table.isRoundOver());
  }

  /**
   * Selects an item and fires SELECT_COMMAND as the list does on a press; Blackjack reads only the
   * selected index.
   */
  void choose(int item) {
    midlet.mainMenu.setSelectedIndex(item, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.mainMenu);
  }

  @Test
  public void menuAndBrokeNewGame() throws Exception {
    // 5 in cash covers the bet but not a double, which needs twice the bet, so the deal goes
    // straight to Hit or Stand.
    bankroll.cash = 5;
    deal(new int[] { 10, 10, 6, 7, 10 });
    press(new int[] { LEFT }); //Hit (no Double offered at $5): bust, $0
    assertEquals(0, bankroll.cash);
    // With 0 cash the Play key is ignored and the phase stays at the menu.
    press(new int[] { LEFT }); //no Play at $0
    assertEquals(BlackjackCanvas.PHASE_MENU, canvas.phase);
    press(new int[] { RIGHT }); //Options
    assertShows(midlet.mainMenu);
    choose(2);
    assertTrue(bankroll.hintsOn);
    assertEquals("Hints Off", midlet.mainMenu.getString(2));
    assertShows(canvas);
    choose(1);
    assertEquals(BlackjackCanvas.STARTING_CASH, bankroll.cash);
    choose(3);
    assertTrue(exited);
  }
}
