/**
 * Holds cash, bet and hints flag; doubling needs cash of twice the hand's bet.
 */
public class Bankroll {
  int cash;
  int bet = BlackjackCanvas.FIVE_UNITS;
  boolean hintsOn;

  public boolean canDouble(Hand hand) { return cash >= hand.bet * 2; }
}
