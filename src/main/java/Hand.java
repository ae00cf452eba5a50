/*
 * Holds a hand's cards and bet and scores them: aces count 1 in the hard total, and total adds 10
 * when the hand is soft.
 */
import java.util.Vector;

public class Hand {
  Vector cards = new Vector();
  int bet;

  public void addCard(Card card) { cards.addElement(card); }

  public int cardCount() { return cards.size(); }

  public Card cardAt(int index) { return (Card) cards.elementAt(index); }

  // the sum with every ace counted as 1
  int hardTotal() {
    int total = 0;
    for (int index = 0; index < cardCount(); ++index)
      total += (cardAt(index).rank == 1) ? 1 : cardAt(index).value();
    return total;
  }

  // an ace counts 11 without busting
  public boolean isSoft() {
    for (int index = 0; index < cardCount(); ++index)
      if (cardAt(index).rank == 1) return hardTotal() + 10 <= BlackjackCanvas.TWENTY_ONE;
    return false;
  }

  public int total() { return isSoft() ? hardTotal() + 10 : hardTotal(); }

  public boolean isBlackjack() { return cardCount() == BlackjackCanvas.TWO_CARDS && total() == BlackjackCanvas.TWENTY_ONE; }

  public boolean canSplit() { return cardCount() == BlackjackCanvas.TWO_CARDS && cardAt(0).rank == cardAt(1).rank; }

  public int upCardValue() { return cardAt(0).value(); }
}
