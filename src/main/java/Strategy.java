/**
 * Returns an action bit by testing in order: split a pair of aces or eights, then stand or hit on
 * any soft hand, then double on 9, 10 or 11 against certain up cards, then stand or hit by total
 * and up card. Split and double need their bit set in allowed.
 */
public class Strategy {
  // basic strategy: the action code (8 split, 4 double, 1 hit, 2 stand) among those allowed
  public int advise(Hand hand, int dealerUpCardValue, int allowed, Bankroll bankroll) {
    int up = dealerUpCardValue; //an ace is 11
    int total = hand.total();
    if ((allowed & 8) != 0 && hand.canSplit() && (hand.cardAt(0).rank == 1 || hand.cardAt(0).rank == BlackjackCanvas.EIGHT))
      return 8;
    if (hand.isSoft())
      return (total >= BlackjackCanvas.NINETEEN || (total == 18 && up <= BlackjackCanvas.EIGHT)) ? 2 : 1;
    if ((allowed & 4) != 0 && (total == 11 || (total == 10 && up <= 9) || (total == 9 && up >= 3 && up <= BlackjackCanvas.DEALER_LIMIT)))
      return 4;
    if (total >= 17 || (total >= 13 && up <= BlackjackCanvas.DEALER_LIMIT) || (total == 12 && up >= 4 && up <= BlackjackCanvas.DEALER_LIMIT))
      return 2;
    return 1;
  }
}
