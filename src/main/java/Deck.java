/*
 * Keeps 52 cards in shuffled order and deals from the front, reshuffling all 52 when the last is
 * drawn.
 */
import java.util.Random;

public class Deck {
  Card[] cards = new Card[52];
  int next; //index of the next card to draw
  Random random = new Random();

  public Deck() {
    for (int index = 0; index < cards.length; ++index)
      cards[index] = new Card(index % 13 + 1, index / 13);
    shuffle();
  }

  public void shuffle() {
    for (int index = cards.length - 1; index > 0; --index) {
      // Fisher–Yates: each slot swaps with a random slot at or below it.
      int other = random.nextInt(index + 1);
      Card card = cards[index];
      cards[index] = cards[other];
      cards[other] = card;
    }
    next = 0;
  }

  public Card draw() {
    if (next == cards.length) shuffle();
    return cards[next++];
  }
}
