/*
 * Draws a blackjack table on a full-screen canvas (dealer and player hands, totals, chip stacks,
 * soft-key labels, result messages) and turns key presses into betting and playing moves.
 * keyPressed is the entry point: it maps the key to a choice, may blink a Strategy hint,
 * dispatches on the current phase to a bet change, dealCards or performAction, scrolls to the
 * active hand, then lets advancePhase pick the next phase, whose row of BUTTON_LABELS paint shows.
 * All animation runs by busy-waiting and forcing repaints on the calling thread, with the
 * animating flag and isBusy making paint hide buttons and keyPressed drop input meanwhile. Shared
 * state is phase, scrollX, selectedButton, the bankroll's cash and bet, and the Table.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlackjackCanvas extends FullCanvas { 
  static final String CURRENCY_SYMBOL = "$";
  static final String MSG_PUSH = "Bet Pushed";
  static final String MSG_BLACKJACK = "Blackjack!";
  static final String MSG_LOSE = "Lose " + CURRENCY_SYMBOL;
  static final String MSG_WIN = "Win " + CURRENCY_SYMBOL;
  static final String LABEL_BET = "Bet: ";
  static final String LABEL_CASH = "Cash: ";
  /**
   * Rows are indexed by the PHASE_* value, so their order must match those constants; columns are
   * indexed by BUTTON_RIGHT (0), BUTTON_LEFT (1) and CHOICE_ALT (2), and an empty middle entry
   * means drawButtons draws no centre label.
   */
  static final String[][] BUTTON_LABELS = new String[][] {
    //     Right                    Left       Middle
    //--------------    -------   ----------
    { "No",             "Yes",    "Split?"    }, //PHASE_SPLIT_OFFER
    { "No",             "Yes",    "Double?"   }, //PHASE_DOUBLE_OFFER
    { "Stand",          "Hit",    ""          }, //PHASE_HIT_STAND
    { "Options",        "Play",   ""          }, //PHASE_MENU
    { "Change Bet",     "Deal",   ""          }, //PHASE_BET_CHANGE
    { "More",           "Less",   ""          }, //PHASE_BET_ADJUST
    { "More",           "OK",     ""          }, //PHASE_BET_UP
    { "OK",             "Less",   ""          }, //PHASE_BET_DOWN
  };
  /**
   * drawLabel compares these with ==, so exactly one flag is passed at a time rather than a
   * combination.
   */
  static final int ALIGN_CENTER = 1;
  static final int ALIGN_TOP = 2;
  static final int ALIGN_LEFT = 4;
  static final int ALIGN_RIGHT = 8;
  /**
   * Sentinel for "no button": used for selectedButton, and as the starting value of the key choice
   * in keyPressed.
   */
  static final int NONE = -1;
  /**
   * Set for the body of keyPressed so a key event delivered while a press is still being handled
   * returns at once.
   */
  boolean inputLocked;
  Bankroll bankroll;
  Strategy strategy;
  /**
   * Button index blinked as a hint; while it is not NONE, advancePhase leaves the phase unchanged
   * and the next press is compared against it.
   */
  int selectedButton;
  Display display;
  Font valueFont;
  Font buttonFont;
  Image purpleChip; //500
  Image blackChip;  //100
  Image greenChip;  //25
  Image redChip;    //5
  Image yellowChip; //1
  Image jackImage;
  Image queenImage;
  Image kingImage;
  Image[] suitImages;
  /**
   * Indexed [card.colorIndex()][rank - 1]; each entry is a 6x11 glyph cut from cardFont, row 1
   * from the top strip and row 0 from the strip 11 pixels below.
   */
  Image[][] rankImages;
  /**
   * One of the PHASE_* values; it picks the BUTTON_LABELS row and the branch taken in keyPressed
   * and advancePhase.
   */
  int phase;
  /**
   * True only inside delayAndRepaint, which makes isBusy true while a frame is held on screen.
   */
  boolean animating = false;
  boolean dealing = false;
  Image cardFont;
  Image cardFront;
  Image cardBack;
  static final int STARTING_CASH    = 1000;
  static final int PHASE_SPLIT_OFFER      = 0;
  static final int PHASE_DOUBLE_OFFER     = 1;
  static final int PHASE_HIT_STAND        = 2;
  static final int PHASE_MENU             = 3;
  static final int PHASE_BET_CHANGE       = 4;
  static final int PHASE_BET_ADJUST       = 5;
  static final int PHASE_BET_UP           = 6;
  static final int PHASE_BET_DOWN         = 7;
  /**
   * CHOICE_NO and CHOICE_YES equal BUTTON_RIGHT and BUTTON_LEFT, so a key choice can be compared
   * directly with selectedButton.
   */
  static final int CHOICE_NO = 0;
  static final int CHOICE_YES = 1;
  static final int CHOICE_ALT = 2;
  static final int CHOICE_OPTIONS = 3;
  static final int BUTTON_RIGHT = 0;
  static final int BUTTON_LEFT = 1;
  boolean blinkOn;
  static final int RANK_JACK        = 11;
  static final int DEALER_LIMIT     = 6;
  static final int SOFT_LIMIT       = 20;
  static final int ANIM_STEP        = 10;
  static final int TWO_CARDS        = 2; //number of cards for blackjack
  static final int CARD_HEIGHT      = 54;
  static final int CARD_WIDTH       = 40;
  static final int TABLE_WIDTH      = 124;
  static final int MAX_SPLITS       = 3;
  static final int MIN_BET_UNITS    = 2;
  static final int ONE_UNIT         = 1;
  static final int THREE_UNITS      = 3;
  static final int TWENTY           = 20;
  static final int FORTY_FIVE       = 45;
  static final int FIVE_UNITS       = 5;
  static final int SPLIT_COUNT      = 3;
  static final int NINETEEN         = 19;
  static final int TWENTY_ONE       = 21;
  static final int EIGHT            = 8;
  static final int DRAW_DELAY       = 8;
  static final int HAND_LIMIT       = 5;
  static final int COLOR_GREEN      = 0x2F5F4F;
  static final int COLOR_YELLOW     = 0xFFFFF0;
  /**
   * Horizontal scroll in pixels; player hands sit 144 px apart, so the resting value is 144 times
   * the active hand index.
   */
  int scrollX = 0;
  int scrollY = 0;
  Blackjack midlet;
  Table table;

  /**
   * Image load failures are only printed, so any image after the failing one in the same try block
   * stays null. The constructor ends by starting a round when there is cash, or by restoring the
   * starting cash otherwise.
   */
  public BlackjackCanvas(Blackjack midlet, Display display, Bankroll bankroll) { 
    this.midlet = midlet;
    this.display = display;
    buttonFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    try {
      yellowChip = Image.createImage("/yellowchip.png");
      redChip = Image.createImage("/redchip.png");
      greenChip = Image.createImage("/greenchip.png");
      blackChip = Image.createImage("/blackchip.png");
      purpleChip = Image.createImage("/purplechip.png");
    }
    catch (IOException ex) {
      System.out.println("Error: Image.createImage(/chips.png) failed");
    }
    try {
      cardFont = Image.createImage("/cardfont.png");
      // card.png holds the front and back side by side: drawing it at -CARD_WIDTH into a 40x54
      // image keeps the right half as the back, and drawing at 0 keeps the left half as the front.
      Image card = Image.createImage("/card.png");
      System.gc(); //garbage collect immediately before create
      cardBack = Image.createImage(CARD_WIDTH, CARD_HEIGHT);
      cardBack.getGraphics().drawImage(card, -CARD_WIDTH, 0, Graphics.TOP|Graphics.LEFT);
      cardFront = Image.createImage(CARD_WIDTH, CARD_HEIGHT);
      cardFront.getGraphics().drawImage(card, 0, 0, Graphics.TOP|Graphics.LEFT);
      suitImages = new Image[4];
      // Slot order (0 spades, 1 hearts, 2 clubs, 3 diamonds) is the index drawCard takes from
      // card.suit.
      suitImages[2] = Image.createImage("/clubs.png");
      suitImages[0] = Image.createImage("/spades.png");
      suitImages[1] = Image.createImage("/hearts.png");
      suitImages[3] = Image.createImage("/diamonds.png");
      jackImage = Image.createImage("/jack.png");
      queenImage = Image.createImage("/queen.png");
      kingImage = Image.createImage("/king.png");
      rankImages = new Image[2][13];
      // Glyph index lives at x = index * 6 in the font strip; for example rank 10 uses index 9 and
      // is copied from x = 54.
      for (int index = 0; index < 13; ++index) {
          rankImages[1][index] = Image.createImage(6, 11);
          rankImages[1][index].getGraphics().drawImage(cardFont, -(index * 6), 0, Graphics.TOP|Graphics.LEFT);
          rankImages[0][index] = Image.createImage(6, 11);
          rankImages[0][index].getGraphics().drawImage(cardFont, -(index * 6), -11, Graphics.TOP|Graphics.LEFT);
      }
    } catch (IOException ex) {
      System.out.println("Error: Image.createImage(/cardfont.png) failed");
    }
    this.bankroll = bankroll;
    strategy = new Strategy();
    selectedButton = NONE;
    table = new Table(bankroll);
    phase = PHASE_MENU;
    if (bankroll.cash > 0)
	startRound();
    else
	resetGame();
    System.gc(); //garbage collect immediately after create
  }

  /**
   * Resets the scroll, lowers the bet step by step until it fits the cash, then asks the table for
   * a new round. Example: bet 30 with cash 12 drops by 25 to 5 and stops. The loop needs cash
   * above zero, since lowerAmount returns 0 at a bet of 1; the shown callers check cash first or
   * set it to STARTING_CASH.
   */
  public void startRound()
  {
      scrollX = 0;
      scrollY = 0;
      while (bankroll.bet > bankroll.cash)
	  lowerBet();
      table.newRound();
  }

  public void showNotify() {} //called by system when app is activated or screen turned on

  public void hideNotify() {} //called by system when app is exiting or paused or screen turned off

  public void resetGame()
  {
      bankroll.cash = STARTING_CASH;
      startRound();
      repaint();
  }

  /**
   * Deals player, dealer, player, dealer, pausing 500 ms after each of the last three so each card
   * appears in turn; the dealing flag hides totals until all four are out.
   */
  public void dealCards()
  {
      dealing = true;
      table.hands[0].addCard(table.deck.draw()); delay(0);
      table.dealerHand.addCard(table.deck.draw()); delay(500);
      table.hands[0].addCard(table.deck.draw()); delay(500);
      table.dealerHand.addCard(table.deck.draw()); delay(500);
      dealing = false;
      // On a player blackjack the dealer hand is checked at once and the active index moves past
      // the hand, so it is not offered for play.
      if (table.hands[0].isBlackjack()) {
	  table.peeked = true;
	  table.peekDealer(table.hands[0]);
	  ++table.activeIndex;
      }
      // If dealing alone settled the round, its payout is credited here rather than in
      // performAction.
      if (table.isRoundOver()) 
	  bankroll.cash += table.payout();
  }

  public boolean isDealing() { return dealing; }

  /**
   * The dealer's second card stays face down until every hand is played and the view has scrolled
   * back to zero; then card 0 is drawn on its own and drawHand fans the rest from index 1,
   * starting one card width plus 3 px to the right. Player hands are placed 144 px apart and
   * shifted left by the scroll.
   */
  public void drawHands(Graphics graphics, int offsetX, int offsetY) {
    if (table.allHandsPlayed() && scrollX == 0) {
      if (table.dealerHand.cardCount() > 0) {
	drawCard(graphics, table.dealerHand.cardAt(0), 20, 10);
      }
      drawHand(graphics, table.dealerHand, (20 + CARD_WIDTH + 3), 10, 1, NONE);
    } else { //second dealer card face down
      if (table.dealerHand.cardCount() > 0) {
	drawCard(graphics, table.dealerHand.cardAt(0), 20, 10);
      }
      if (table.dealerHand.cardCount() > 1) {
	drawCard(graphics, table.dealerHand.cardAt(1), 20 + CARD_WIDTH + 3, 10, false);
      }
    }
    for (int handIndex = 0; handIndex < table.handCount; ++handIndex) {
	drawHand(graphics, table.getHand(handIndex), offsetX + 20 + handIndex * 144, 10 + CARD_HEIGHT + 10, 0, 1);
    }
  }

  public void drawTotals(Graphics graphics) {
    // Nothing is shown before a single hand has two cards, nor while scrolling or dealing.
    if (table.handCount == 1 && table.getHand(0).cardCount() < 2) return;
    if (isScrolling() || isDealing()) return;
    graphics.setFont(valueFont);
    graphics.setColor(COLOR_YELLOW);
    // Before all hands are played only the dealer's up card value and the active hand's total are
    // shown; afterwards every total is listed, one font height apart.
    if (table.allHandsPlayed()) {
      graphics.drawString(String.valueOf(table.dealerHand.total()), 2, 10, Graphics.LEFT|Graphics.TOP);
      for (int handIndex = 0; handIndex < table.handCount; ++handIndex) {
	graphics.drawString(String.valueOf(table.getHand(handIndex).total()), 2, 10 + CARD_HEIGHT + 10 + handIndex * valueFont.getHeight(), Graphics.LEFT|Graphics.TOP);
      }
    } else {
      graphics.drawString(String.valueOf(table.dealerHand.cardAt(0).value()), 2, 10, Graphics.LEFT|Graphics.TOP);
      graphics.drawString(String.valueOf(table.playerHand().total()), 2, 10 + CARD_HEIGHT + 10, Graphics.LEFT|Graphics.TOP);
    }
  }

  public void drawButtons(Graphics graphics) {
    // Buttons are hidden while busy unless a hint is blinking.
    if (isBusy() && selectedButton == NONE) return;
    graphics.setFont(buttonFont);
    // The left label is hidden on the menu when cash is gone, and "Less" is hidden when the bet
    // cannot go lower (lowerAmount is 0 at a bet of 1); "More" on the right is hidden when
    // raiseAmount says the next step would exceed cash.
    if ((phase != PHASE_MENU || bankroll.cash > 0) && !((phase == PHASE_BET_ADJUST || phase == PHASE_BET_DOWN) && lowerAmount(bankroll.bet) == 0))
      drawLabel(graphics, getHeight(), BUTTON_LABELS[phase][BUTTON_LEFT], selectedButton == BUTTON_LEFT && blinkOn, ALIGN_LEFT);
    if (BUTTON_LABELS[phase][CHOICE_ALT].length() > 0)
      drawLabel(graphics, getHeight(), BUTTON_LABELS[phase][CHOICE_ALT], false, ALIGN_CENTER);
    if (!((phase == PHASE_BET_ADJUST || phase == PHASE_BET_UP) && raiseAmount(bankroll.bet) == 0))
      drawLabel(graphics, getHeight(), BUTTON_LABELS[phase][BUTTON_RIGHT], selectedButton == BUTTON_RIGHT && blinkOn, ALIGN_RIGHT);
  }

  /**
   * y is the bottom edge of the box; the box is the text plus 3 px margins on each side, filled
   * yellow with green text when inverted (the blink state) and the reverse otherwise.
   */
  public void drawLabel(Graphics graphics, int y, String text, boolean inverted, int alignment) {
    int x = 0;
    int margin = 3, border = 1;
    if (text.length() == 0) return;
    int height = margin + graphics.getFont().getHeight() + margin;
    int width = margin + graphics.getFont().stringWidth(text) + margin;
    y = y - height;
    if (alignment == ALIGN_LEFT) x = 2;
    if (alignment == ALIGN_CENTER) x = getWidth() / 2 - width / 2;
    if (alignment == ALIGN_RIGHT) x = getWidth() - 2 - width;
    if (inverted) graphics.setColor(COLOR_YELLOW);
    else graphics.setColor(COLOR_GREEN);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(0);
    graphics.drawRect(x, y, width, height);
    if (inverted) graphics.setColor(COLOR_GREEN);
    else graphics.setColor(COLOR_YELLOW);
    graphics.drawString(text, x + margin + border, y + margin + border, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Fits all shown cards into 84 px of spacing, capped at the normal 43 px gap. Example: 4 cards
   * give 84 / 3 = 28 px; 2 cards give 84, capped to 43. When the gap is under 41 px the cards
   * overlap, so each later card is pushed down by stackShift.
   */
  public void drawHand(Graphics graphics, Hand hand, int x, int y, int firstCard, int stackShift) {
    int gap = CARD_WIDTH + 3;
    if (hand.cardCount() > 1) {
	gap = (CARD_WIDTH * 2 + 4) / (hand.cardCount() - 1);
    }
    if (gap > CARD_WIDTH + 3) gap = CARD_WIDTH + 3;
    for (int cardIndex = firstCard; cardIndex < hand.cardCount(); ++cardIndex) {
      drawCard(graphics, hand.cardAt(cardIndex), x + gap * (cardIndex - firstCard), y);
      if (gap < CARD_WIDTH + 1) y += stackShift; //skew handcards down
    }
  }

  public void drawCard(Graphics graphics, Card card, int x, int y) {
    drawCard(graphics, card, x, y, true);
  }

  /**
   * Cards lying fully off the screen horizontally are skipped. A 1 px black outline goes around
   * every card, then either the back image or the front with rank glyphs in the top-left and
   * bottom-right corners.
   */
  public void drawCard(Graphics graphics, Card card, int x, int y, boolean flipUp) {
    int margin = 2;
    int padding = 3; //of interior images
    if (x + CARD_WIDTH < 0 || x > getWidth())
      return;
    graphics.setColor(0);
    graphics.drawRect(x - 1, y - 1, CARD_WIDTH + 1, CARD_HEIGHT + 1);
    if (flipUp) {
      graphics.drawImage(cardFront, x, y, Graphics.TOP|Graphics.LEFT);
      graphics.drawImage(rankImages[card.colorIndex()][card.rank - 1], x + margin, y + 5 - margin, Graphics.TOP|Graphics.LEFT);
      graphics.drawImage(rankImages[card.colorIndex()][card.rank - 1], x + CARD_WIDTH - margin + 1, y + CARD_HEIGHT - 5 + margin, Graphics.BOTTOM|Graphics.RIGHT);
      if (card.rank == RANK_JACK) {
        graphics.drawImage(jackImage, x + 8 + 1, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(suitImages[card.suit], x + 8, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
	// DirectUtils draws the suit again rotated 180 degrees at the bottom-right of the face image,
	// mirroring the top-left suit.
	DirectUtils.getDirectGraphics(graphics).drawImage(suitImages[card.suit], x + 8 + jackImage.getWidth() + 2, y + 5 + padding + jackImage.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, 180);
      }
      if (card.rank == 12) {
        graphics.drawImage(queenImage, x + 8, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(suitImages[card.suit], x + 8, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
	DirectUtils.getDirectGraphics(graphics).drawImage(suitImages[card.suit], x + 8 + queenImage.getWidth(), y + 5 + padding + queenImage.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, 180);
      }
      if (card.rank == 13) {
        graphics.drawImage(kingImage, x + 8, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(suitImages[card.suit], x + 8, y + 5 + padding, Graphics.TOP|Graphics.LEFT);
	DirectUtils.getDirectGraphics(graphics).drawImage(suitImages[card.suit], x + 8 + kingImage.getWidth(), y + 5 + padding + kingImage.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, 180);
      }
      else {
        // This else belongs only to the king test, so every rank other than 13 reaches
        // drawNumberCard, which draws pips only for ranks 1 to 10.
        drawNumberCard(graphics, card, x + 9, y + 5 + padding + 1, 23, 36);
      }
    } else {
      graphics.drawImage(cardBack, x, y, Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * Insets the pip area by 4 px and uses three columns: x, x + width / 2 and x + width. Example:
   * with the 23x36 area passed from drawCard, width becomes 15 and height 28, so the columns sit
   * 0, 7 and 15 px from the inset edge.
   */
  public void drawNumberCard(Graphics graphics, Card card, int x, int y, int width, int height) { //draw the pips of a number card
    x += 4;
    width -= 2 * 4;
    height -= 2 * 4;
    switch (card.rank) {
      case 1: 
      case 2: 
      case 3: 
        drawPips(graphics, card.rank, card.suit, x + width / 2, y, height);
	break;
      case 4:
      case 6: 
        // 4 and 6 are two side columns of rank / 2 pips each.
        drawPips(graphics, card.rank / 2, card.suit, x, y, height);
        drawPips(graphics, card.rank / 2, card.suit, x + width, y, height);
	break;
      case 5:
      case 9:
        drawPips(graphics, 1, card.suit, x + width / 2, y, height);
        // 5 and 9 add one centre pip to two side columns of 2 or 4.
        drawPips(graphics, (card.rank - 1) / 2, card.suit, x, y, height);
        drawPips(graphics, (card.rank - 1) / 2, card.suit, x + width, y, height);
	break;
      case 7:
        drawPips(graphics, 3, card.suit, x, y, height);
	drawPips(graphics, 1, card.suit, x + width / 2, y, height / 2);
        drawPips(graphics, 3, card.suit, x + width, y, height);
	break;
      case 8:
        drawPips(graphics, 3, card.suit, x, y, height);
	drawPips(graphics, 1, card.suit, x + width / 2, y, height / 2);
	drawPips(graphics, 1, card.suit, x + width / 2, y + height / 2, height / 2);
        drawPips(graphics, 3, card.suit, x + width, y, height);
	break;
      case 10:
        drawPips(graphics, 4, card.suit, x, y, height);
	// The two centre pips of a 10 are placed in the top and bottom halves, with their span
	// shortened by 8 px so they sit between the side pips.
	drawPips(graphics, 1, card.suit, x + width / 2, y, height / 2 - 8);
	drawPips(graphics, 1, card.suit, x + width / 2, y + (height + 4 * 2) / 2, height / 2 - 8);
        drawPips(graphics, 4, card.suit, x + width, y, height);
	break;
    }
  }

  /**
   * An odd count puts one pip at the vertical middle; the remaining even count is spread from y to
   * y + height in steps of height / (count - 1). Example: count 3, height 28 gives one pip at 14
   * and two at 0 and 28; count 1 gives only the middle pip.
   */
  public void drawPips(Graphics graphics, int count, int cardSuit, int x, int y, int height) {
    if (count % 2 == 1) {
      graphics.drawImage(suitImages[cardSuit], x, y + height / 2, Graphics.TOP|Graphics.HCENTER);
      --count;
    }
    if (count > 1) {
       int step = height / (count - 1);
       for (int pip = 0; pip < count; ++pip) {
          graphics.drawImage(suitImages[cardSuit], x, y + pip * step, Graphics.TOP|Graphics.HCENTER);
       }
    }
  }

  /**
   * Draws back to front: felt, yellow betting-spot outline, hands, totals and buttons, then either
   * the settled view with the result message or the in-round view with stakes set apart.
   */
  public void paint(Graphics graphics) {
    int offsetX = -scrollX, offsetY = -scrollY;
    graphics.setColor(COLOR_GREEN);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.setColor(COLOR_YELLOW);
    graphics.drawArc(getWidth() / 2 + 19 + 5, 135, CARD_WIDTH + 1, 44, 0, 360);
    drawHands(graphics, offsetX, offsetY);
    drawTotals(graphics);
    drawButtons(graphics);
    // Once the round is over and nothing is animating, full cash is shown. One hand with zero
    // payout reads as a push, one winning blackjack hand gets its own message, a negative payout
    // is shown as a loss of its absolute value, and anything else as a win.
    if (table.isRoundOver() && !isBusy()) {
      drawChipStack(graphics, 0, 157, 3, bankroll.cash);
      graphics.setFont(buttonFont);
      graphics.setColor(COLOR_YELLOW);
      graphics.drawString(CURRENCY_SYMBOL + bankroll.cash, 0, 138, Graphics.TOP|Graphics.LEFT);
      if (table.handCount == 1 && table.payout() == 0) {
        drawLabel(graphics, 104 + graphics.getFont().getHeight() / 2, MSG_PUSH, false, ALIGN_CENTER);
      }
      else if (table.handCount == 1 && table.payout() > 0 && table.getHand(0).isBlackjack()) {
        drawLabel(graphics, 104 + graphics.getFont().getHeight() / 2, MSG_BLACKJACK, false, ALIGN_CENTER);
      }
      else if (table.payout() < 0) {
        drawLabel(graphics, 104 + graphics.getFont().getHeight() / 2, MSG_LOSE + -table.payout(), false, ALIGN_CENTER);
      }
      else if (table.payout() >= 0) {
        drawLabel(graphics, 104 + graphics.getFont().getHeight() / 2, MSG_WIN + table.payout(), false, ALIGN_CENTER);
      }
    }
    else {
      // During a round the left stack and figure show cash not yet staked, and the centre stack
      // shows the pending bets.
      drawChipStack(graphics, 0, 157, 3, bankroll.cash - table.pendingBets());
      drawChipStack(graphics, getWidth() / 2, 147, 1, table.pendingBets());
      graphics.setFont(valueFont);
      graphics.setColor(COLOR_YELLOW);
      graphics.drawString(CURRENCY_SYMBOL + (bankroll.cash - table.pendingBets()), 0, 138, Graphics.TOP|Graphics.LEFT);
      if (phase == PHASE_BET_ADJUST || phase == PHASE_BET_UP || phase == PHASE_BET_DOWN) {
        graphics.setFont(valueFont);
        graphics.setColor(COLOR_YELLOW);
        graphics.drawString(CURRENCY_SYMBOL + table.pendingBets(), getWidth(), 138, Graphics.TOP|Graphics.RIGHT);
      }
    }
  }

  /**
   * Breaks an amount into 500, 100, 25, 5 and 1 chips and draws one column per denomination. The
   * first five tests each pull out one chip of a smaller denomination when the amount exceeds it
   * and the bet is below the next level. Example: bet 10, amount 130 takes one red (125) and one
   * green (100); 100 is not above 100, so greedy splitting gives one black, three columns in all.
   */
  public void drawChipStack(Graphics graphics, int x, int y, int spacing, int amount) {
    int purple = 0; //500
    int black = 0;  //100
    int green = 0;  //25
    int red = 0;    //5
    int yellow = 0; //1
    int spread = 0;
    // A negative amount draws nothing.
    if (amount < 0) return;
    if (amount > 1 /*one unit*/ && bankroll.bet < 5) { ++yellow; --amount; }
    if (amount > 5 /*five units*/ && bankroll.bet < 25) { ++red; amount -= 5; }
    if (amount > 25 /*twenty-five units*/ && bankroll.bet < 100) { ++green; amount -= 25; }
    if (amount > 100 /*one hundred units*/ && bankroll.bet < 500) { ++black; amount -= 100; }
    if (amount > 500 /*five hundred units*/ && bankroll.bet >= 500) { ++purple; amount -= 500; }
    purple += amount / 500;
    amount = amount % 500;
    if (purple > 0) ++spread;
    black += amount / 100;
    amount = amount % 100;
    if (black > 0) ++spread;
    green += amount / 25;
    amount = amount % 25;
    if (green > 0) ++spread;
    red += amount / 5;
    amount = amount % 5;
    if (red > 0) ++spread;
    yellow += amount;
    if (yellow > 0) ++spread;
    // spread counts the columns: a single column is moved right by one half step to sit centred,
    // and more than three are moved left one step to stay on screen.
    if (spread < 2) { 
       x += 9 + spacing;
    } else if (spread > 3) { 
        x -= 19 + spacing;
    }
    for (int index = 0; index < purple; ++index) {
      // Each denomination opens a new column 19 + spacing px to the right, and its chips stack
      // upward 3 px apart.
      if (index == 0) x += 19 + spacing; //start a new column
      graphics.drawImage(purpleChip, x + 5, y - 3 * index, Graphics.TOP|Graphics.LEFT);
    }
    for (int index = 0; index < black; ++index) {
      if (index == 0) x += 19 + spacing; //start a new column
      graphics.drawImage(blackChip, x + 5, y - 3 * index, Graphics.TOP|Graphics.LEFT);
    }
    for (int index = 0; index < green; ++index) {
      if (index == 0) x += 19 + spacing; //start a new column
      graphics.drawImage(greenChip, x + 5, y - 3 * index, Graphics.TOP|Graphics.LEFT);
    }
    for (int index = 0; index < red; ++index) {
      if (index == 0) x += 19 + spacing; //start a new column
      graphics.drawImage(redChip, x + 5, y - 3 * index, Graphics.TOP|Graphics.LEFT);
    }
    for (int index = 0; index < yellow; ++index) {
      if (index == 0) x += 19 + spacing; //start a new column
      graphics.drawImage(yellowChip, x + 5, y - 3 * index, Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * True until scrollX reaches 144 px per hand index.
   */
  public boolean isScrolling() { return scrollX != table.handIndex() * 144; }

  /**
   * Also busy in the gap after the last hand is played but before the dealer's drawing ends the
   * round.
   */
  public boolean isBusy() { return animating || isScrolling() || (table.allHandsPlayed() && !table.isRoundOver()); }

  /**
   * Maps the phase to the set of choices offered to the Strategy and turns its advice into a
   * button: 1 (left, yes or hit) when the advice equals the code this canvas sends for that move
   * (8 for split, 4 for double, 1 for hit), else 0 (right). Phases outside play give NONE.
   */
  public int recommendedButton(int phase) {
    int allowed; //action codes the strategy may choose from
    switch (phase) {
       case PHASE_SPLIT_OFFER: allowed = 8; break;
       case PHASE_DOUBLE_OFFER: allowed = 4; break;
       case PHASE_HIT_STAND: allowed = 3; break;
       default: return NONE;
    }
    int recommendation = strategy.advise(table.playerHand(), table.dealerHand.upCardValue(), allowed, bankroll);
    switch (phase) {
        case PHASE_SPLIT_OFFER:
	  return (recommendation == 8)? 1: 0;
        case PHASE_DOUBLE_OFFER:
	  return (recommendation == 4)? 1: 0;
        case PHASE_HIT_STAND:
	  return (recommendation == 1)? 1: 0;
        default:
	  return 0;
    }
  }

  /**
   * Applies the move to the table; if that finishes the last hand, the view scrolls back to the
   * first hand and the dealer draws one card per second until the round is over, then the payout
   * is credited. Input stays blocked throughout because it all runs inside keyPressed.
   */
  public void performAction(int action) {
      table.applyAction(action);
      if (table.allHandsPlayed()) {
	  scrollTo(0);
          if (action == 2/*stand*/ || table.isSettled()) {
	      repaint();              // repaint hand info
	      serviceRepaints();     // disable input until complete
          }
	  else { // give player a chance to see what happened
	      repaint(0, 10 + CARD_HEIGHT + 10, getWidth(), 128);       // repaint hand info
	      serviceRepaints();    // disable input until complete
	      delay(1000);
          }
	  while (!table.isRoundOver()) {    
	      table.dealerDraws();
	      delay(1000); //show the dealer's new card
	  }
	  if (!table.isSettled())
	      delay(500); //show dealer up card
	  bankroll.cash += table.payout();
      }
      repaint();
  }

  /**
   * The step grows with the bet (1 under 5, 5 under 25, 25 under 100, else 100) and is 0 when the
   * raised bet would exceed cash. Example: bet 20 with cash 22 steps by 5, and 25 > 22 gives 0.
   */
  public int raiseAmount(int bet) {
      int increase = 0;
      if (bet < 5) increase = 1; 
      else if (bet < 25) increase = 5; 
      else if (bet < 100) increase = 25; 
      else increase = 100;
      if (increase + bet > bankroll.cash) increase = 0;
      return increase;
  }

  public void raiseBet() {
    int increase = raiseAmount(bankroll.bet);
    bankroll.bet += increase;
    // While the round is still open, the first hand's stake follows the bankroll bet, so the chip
    // stacks show the new amount.
    if (!table.isRoundOver())
      table.getHand(0).bet += increase;
    repaint();
    serviceRepaints();      // disable input until complete
  }

  /**
   * Uses <= bounds so a step down undoes the step up that led there: 25 lowers by 5 to 20, and 20
   * raises by 5 back to 25; likewise 100 lowers to 75 and 75 raises to 100.
   */
  public int lowerAmount(int bet) {
      int decrease = 0;
      if (bet <= 1) decrease = 0;
      else if (bet <= 5) decrease = 1; 
      else if (bet <= 25) decrease = 5; 
      else if (bet <= 100) decrease = 25; 
      else decrease = 100;
      return decrease;
  }

  public void lowerBet() {
    int decrease = lowerAmount(bankroll.bet);
    bankroll.bet -= decrease;
    if (!table.isRoundOver())
      table.getHand(0).bet -= decrease;
    repaint();
    serviceRepaints();      // disable input until complete
  }

  public void keyPressed(int keyCode) {
    // Keys are ignored during any animation, scroll or dealer play, and while a previous press is
    // still being handled.
    if (isBusy()) return; //critical section
    if (inputLocked) {
      return;
    }
    inputLocked = true;
    int keyAction = NONE;
    int gameAction = NONE;
    // Right soft key or 9 is the right button (no), left soft key, 5 or 7 the left button (yes),
    // and 1 asks for a hint; any other key unlocks and is ignored.
    switch (keyCode) {
    case -7: /*right soft key*/    case KEY_NUM9: 
      keyAction = CHOICE_NO;
      break;
    case -6: /*left soft key*/     case KEY_NUM5: case KEY_NUM7: 
      keyAction = CHOICE_YES;
      break;
    case KEY_NUM1:
      keyAction = CHOICE_OPTIONS;
      break;
    default:
      inputLocked = false;
      return;
    }
    if (phase == PHASE_MENU && keyAction == CHOICE_NO) 
      display.setCurrent(midlet.mainMenu);
    // A hint is chosen when 1 is pressed, or when hints are on and none is showing; any other
    // press in these phases clears it.
    if ((phase == PHASE_SPLIT_OFFER || phase == PHASE_DOUBLE_OFFER || phase == PHASE_HIT_STAND) && (keyAction == CHOICE_OPTIONS || (bankroll.hintsOn && selectedButton == NONE)))
      selectedButton = recommendedButton(phase);
    else
      selectedButton = NONE;
    // A hint request, or a press that disagrees with the showing hint, only blinks the hint three
    // times at 200 ms per tick and performs nothing. Since the hint is then cleared above,
    // pressing the same key again performs the move.
    if (keyAction == CHOICE_OPTIONS || (keyAction != selectedButton && selectedButton != NONE)) {
      if ((phase == PHASE_SPLIT_OFFER || phase == PHASE_DOUBLE_OFFER || phase == PHASE_HIT_STAND)) {
        for (int tick = 0; tick < 2 * 3; ++tick) {
          blinkOn = tick % 2 == 0;
          delay(100 * 2);
        }
      }
    } else {
      // Cleared so advancePhase moves on after a performed move.
      selectedButton = NONE;
      switch (phase) {
        case PHASE_SPLIT_OFFER:
          if (keyAction == CHOICE_YES)
	    performAction(8);
          break;
        case PHASE_DOUBLE_OFFER:
          if (keyAction == CHOICE_YES)
	    performAction(4);
          break;
        case PHASE_HIT_STAND:
          if (keyAction == CHOICE_YES) 
	    performAction(CHOICE_YES);
          else
	    performAction(CHOICE_ALT); //stand
          break;
        case PHASE_MENU:
          if (bankroll.cash > 0 && keyAction == CHOICE_YES)
            startRound();
          break;
        case PHASE_BET_CHANGE:
	    if (keyAction == CHOICE_YES)
	      dealCards();
          break;
        case PHASE_BET_ADJUST:
          if (keyAction == CHOICE_YES)
            lowerBet();
          else 
            raiseBet();
          break;
        case PHASE_BET_UP:
          if (keyAction == CHOICE_NO)
            raiseBet();
          break;
        case PHASE_BET_DOWN:
          if (keyAction == CHOICE_YES)
	    lowerBet();
          break;
     }
   }
   // Scrolls to the active hand, 144 px per hand, after a move such as a split or a finished hand
   // changes it.
   if (!table.isRoundOver())
     scrollTo(table.activeIndex * 144);
   // A hint request leaves the phase as it was.
   if (keyAction != CHOICE_OPTIONS)
     advancePhase(keyAction);
   repaint();
   inputLocked = false;
   System.gc(); //garbage collect after pressing and holding keys
  }

  /**
   * Moves 10 px per frame, repainting only the 74 px band starting at y 64, and snaps to the
   * target when under one step away. Example: 288 down to 0 takes 28 steps to 8, then one snap, 29
   * frames.
   */
  public void scrollTo(int x) {
    while (scrollX > x) {
       if (scrollX < ANIM_STEP) scrollX = x;
       else scrollX -= ANIM_STEP;
       delayAndRepaint(0, 0, 74 - 10, getWidth(), 74);
    }
    while (scrollX < x) {
       if (x - scrollX < ANIM_STEP) scrollX = x;
       else scrollX += ANIM_STEP;
       delayAndRepaint(0, 0, 74 - 10, getWidth(), 74);
    }
  }

  /**
   * Tests run in order, so the earlier ones win. A finished round returns to the menu; the menu
   * goes to the bet screen; "Change Bet" opens adjusting; More and Less move to the raise or lower
   * screens, which stay there until OK returns to the bet screen. After a deal, a split is offered
   * if uncommitted cash covers the first hand's stake, fewer than four hands exist and the hand
   * can split; then a double on two cards; otherwise hit or stand. Declining a split skips the
   * split test and reaches the double test.
   */
  public void advancePhase(int keyAction) {
    if (selectedButton != NONE) 
      return; //user has not responded yet
    if (table.isRoundOver()) 
      phase = PHASE_MENU;
    else if (phase == PHASE_MENU)
      phase = PHASE_BET_CHANGE;
    else if (phase == PHASE_BET_CHANGE && keyAction == CHOICE_NO)
      phase = PHASE_BET_ADJUST;
    else if (phase == PHASE_BET_ADJUST) {
      if (keyAction == CHOICE_NO)
        phase = PHASE_BET_UP;
      else 
        phase = PHASE_BET_DOWN;
    }
    else if ((phase == PHASE_BET_UP && keyAction == CHOICE_YES) || (phase == PHASE_BET_DOWN && keyAction == CHOICE_NO))
      phase = PHASE_BET_CHANGE;
    else if ((phase == PHASE_BET_UP && keyAction == CHOICE_NO) || (phase == PHASE_BET_DOWN && keyAction == CHOICE_YES))
      phase = phase;
    else if (bankroll.cash - table.pendingBets() >= table.getHand(0).bet && table.handCount < HAND_LIMIT - 1 && phase != PHASE_SPLIT_OFFER && phase != PHASE_DOUBLE_OFFER && table.playerHand().canSplit())
      phase = PHASE_SPLIT_OFFER;
    else if (bankroll.cash - table.pendingBets() >= table.getHand(0).bet && phase != PHASE_DOUBLE_OFFER && table.playerHand().cardCount() == TWO_CARDS && bankroll.canDouble(table.playerHand()))
      phase = PHASE_DOUBLE_OFFER;
    else 
      phase = PHASE_HIT_STAND;
  }

  // busy-waits, then repaints the whole screen
  public void delay(long milliseconds) {
    delayAndRepaint(milliseconds, 0, 0, getWidth(), getHeight());
  }
  
  /**
   * Spins on the clock in the calling thread, normally the one running keyPressed, so no other key
   * is handled meanwhile; animating keeps isBusy true for the wait. serviceRepaints makes the
   * paint finish before returning, so each frame is shown even with a zero delay.
   */
  public void delayAndRepaint(long milliseconds, int x, int y, int width, int height) {
    animating = true;
    long start = System.currentTimeMillis();
    while (start + milliseconds > System.currentTimeMillis())
       ;
    repaint(x, y, width, height);
    serviceRepaints();
    animating = false;
  }
}
