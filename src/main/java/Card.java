public class Card {
  int rank; //1 ace .. 10, 11 jack, 12 queen, 13 king
  int suit; //0 spades, 1 hearts, 2 clubs, 3 diamonds

  public Card(int rank, int suit) {
    this.rank = rank;
    this.suit = suit;
  }

  public int value() {
    if (rank == 1) return 11;
    if (rank >= BlackjackCanvas.RANK_JACK) return 10;
    return rank;
  }

  /**
   * Suits alternate black and red, so the suit's parity gives the color.
   */
  public int colorIndex() { return suit % 2; } //0 black, 1 red
}
