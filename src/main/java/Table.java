public class Table {
  static final int DEALER_STANDS = 17; //the dealer stands on every 17
  Bankroll bankroll;
  Deck deck = new Deck();
  Hand[] hands = new Hand[BlackjackCanvas.HAND_LIMIT];
  int handCount;
  Hand dealerHand;
  int activeIndex; //the hand being played; handCount once all are done
  boolean peeked;  //the dealer's hole card settled a player's blackjack

  public Table(Bankroll bankroll) {
    this.bankroll = bankroll;
    newRound();
  }

  public void newRound() {
    for (int index = 0; index < hands.length; ++index)
      hands[index] = new Hand();
    hands[0].bet = bankroll.bet;
    handCount = 1;
    dealerHand = new Hand();
    activeIndex = 0;
    peeked = false;
  }

  public Hand getHand(int index) { return hands[index]; }

  public Hand playerHand() { return hands[activeIndex]; }

  public int handIndex() { return allHandsPlayed() ? 0 : activeIndex; }

  public int pendingBets() {
    int bets = 0;
    for (int index = 0; index < handCount; ++index)
      bets += hands[index].bet;
    return bets;
  }

  // 1 hit, 2 stand, 4 double, 8 split
  public void applyAction(int action) {
    Hand hand = playerHand();
    if (action == 8) {
      // Takes the next spare Hand made by newRound, so handCount must stay under HAND_LIMIT.
      Hand split = hands[handCount++];
      split.bet = hand.bet;
      split.addCard(hand.cardAt(1));
      // The second card moves to the new hand, then each draws one; activeIndex stays, so play
      // goes on with the first hand.
      hand.cards.removeElementAt(1);
      hand.addCard(deck.draw());
      split.addCard(deck.draw());
      return;
    }
    // A double doubles the bet and draws one card, then the hand ends.
    if (action == 4) hand.bet *= 2;
    if (action != 2) hand.addCard(deck.draw());
    // A hit keeps the hand active unless it busts; stand, double and a bust move to the next hand.
    if (action != 1 || hand.total() > BlackjackCanvas.TWENTY_ONE) ++activeIndex;
  }

  // every player hand is done: the dealer's turn
  public boolean allHandsPlayed() { return activeIndex >= handCount; }

  public void dealerDraws() { dealerHand.addCard(deck.draw()); }

  // every player hand has busted
  public boolean isSettled() {
    for (int index = 0; index < handCount; ++index)
      if (hands[index].total() <= BlackjackCanvas.TWENTY_ONE) return false;
    return true;
  }

  public boolean isRoundOver() {
    // The dealer draws nothing when a peek settled the blackjack or every player hand busted.
    return allHandsPlayed() && (peeked || isSettled() || dealerHand.total() >= DEALER_STANDS);
  }

  // a player's blackjack against the dealer's hole card: a push on the dealer's blackjack, else 3 to 2
  public int peekDealer(Hand hand) {
    // Integer division rounds down: a bet of 5 wins 7, a bet of 15 wins 22.
    return dealerHand.isBlackjack() ? 0 : hand.bet * 3 / 2;
  }

  public int payout() {
    int payout = 0;
    int dealer = dealerHand.total();
    for (int index = 0; index < handCount; ++index) {
      Hand hand = hands[index];
      int player = hand.total();
      // A bust loses first, even if the dealer busts too. Only an unsplit two-card 21 gets 3 to 2.
      // Equal totals push unless the dealer has blackjack.
      if (player > BlackjackCanvas.TWENTY_ONE) payout -= hand.bet;
      else if (handCount == 1 && hand.isBlackjack()) payout += peekDealer(hand);
      else if (dealer > BlackjackCanvas.TWENTY_ONE || player > dealer) payout += hand.bet;
      else if (player < dealer || dealerHand.isBlackjack()) payout -= hand.bet;
    }
    return payout;
  }
}
