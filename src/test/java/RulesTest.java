/*
 * Checks scoring, the dealer's stop, payouts and advice on hands built by hand, with no emulator:
 * hands are written straight into a Table or passed to Strategy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules the jobs rest on: totals, the dealer's turn, the payout and basic strategy.
public class RulesTest {
  Bankroll bankroll = new Bankroll();
  Table table = new Table(bankroll);
  Strategy strategy = new Strategy();

  static Hand hand(int[] ranks) {
    Hand hand = new Hand();
    for (int index = 0; index < ranks.length; ++index)
      hand.addCard(new Card(ranks[index], 1));
    return hand;
  }

  // a finished round: one player hand of 5 against the dealer's cards
  int payout(int[] player, int[] dealer) {
    table.hands[0] = hand(player);
    table.hands[0].bet = 5;
    table.dealerHand = hand(dealer);
    // activeIndex 1 marks the one hand as played, as at the dealer's turn.
    table.activeIndex = 1;
    return table.payout();
  }

  @Test
  public void acesCountOneWhereElevenWouldBust() {
    assertEquals(21, hand(new int[] { 1, 1, 9 }).total());
    // Ace, 6, king: soft would be 27, so the ace counts 1 for 17.
    assertEquals(17, hand(new int[] { 1, 6, 13 }).total());
    assertTrue(hand(new int[] { 1, 13 }).isBlackjack());
    assertFalse(hand(new int[] { 1, 5, 5 }).isBlackjack());
    // Both are worth 10, but splitting needs equal rank.
    assertFalse(hand(new int[] { 12, 13 }).canSplit());
  }

  @Test
  public void dealerStandsOnEverySeventeen() {
    table.hands[0] = hand(new int[] { 10, 8 });
    table.activeIndex = 1;
    // Player 18 stands; the dealer's hard 16 must draw, so the round goes on.
    table.dealerHand = hand(new int[] { 10, 6 });
    assertFalse(table.isRoundOver());
    // Ace and 6 is soft 17, and the dealer stands on it.
    table.dealerHand = hand(new int[] { 1, 6 });
    assertTrue(table.isRoundOver());
  }

  @Test
  public void payoutOfWinLossPushAndBlackjack() {
    assertEquals(5, payout(new int[] { 10, 9 }, new int[] { 10, 8 }));
    // 12 wins because the dealer busts at 25.
    assertEquals(5, payout(new int[] { 10, 2 }, new int[] { 10, 6, 9 }));
    assertEquals(-5, payout(new int[] { 10, 7 }, new int[] { 10, 8 }));
    // Both bust at 25: the player's bust is checked first and loses.
    assertEquals(-5, payout(new int[] { 10, 6, 9 }, new int[] { 10, 6, 9 }));
    // 18 against 18 takes no branch: a push.
    assertEquals(0, payout(new int[] { 10, 8 }, new int[] { 9, 9 }));
    // A natural pays 5 * 3 / 2 = 7.
    assertEquals(7, payout(new int[] { 1, 12 }, new int[] { 10, 9 }));
    assertEquals(0, payout(new int[] { 1, 12 }, new int[] { 1, 13 }));
    // Three-card 21 ties the dealer's 21 but loses to the natural.
    assertEquals(-5, payout(new int[] { 5, 6, 10 }, new int[] { 1, 13 }));
  }

  int advise(int[] ranks, int up, int allowed) {
    return strategy.advise(hand(ranks), up, allowed, bankroll);
  }

  @Test
  public void basicStrategy() {
    assertEquals(8, advise(new int[] { 8, 8 }, 10, 8));
    assertEquals(8, advise(new int[] { 1, 1 }, 11, 8));
    assertTrue(advise(new int[] { 10, 10 }, 6, 8) != 8);
    assertTrue(advise(new int[] { 5, 5 }, 6, 8) != 8);
    assertEquals(4, advise(new int[] { 6, 5 }, 11, 4));
    assertEquals(4, advise(new int[] { 6, 4 }, 9, 4));
    assertTrue(advise(new int[] { 6, 4 }, 10, 4) != 4);
    assertEquals(4, advise(new int[] { 5, 4 }, 3, 4));
    assertTrue(advise(new int[] { 5, 4 }, 7, 4) != 4);
    // 3 allows only hit and stand, so 11 hits instead of doubling.
    assertEquals(1, advise(new int[] { 6, 5 }, 11, 3));
    assertEquals(2, advise(new int[] { 10, 7 }, 11, 3));
    assertEquals(2, advise(new int[] { 10, 6 }, 6, 3));
    assertEquals(1, advise(new int[] { 10, 6 }, 7, 3));
    assertEquals(2, advise(new int[] { 10, 2 }, 4, 3));
    assertEquals(1, advise(new int[] { 10, 2 }, 3, 3));
    // Soft 18 stands against 8 but hits against 9.
    assertEquals(2, advise(new int[] { 1, 7 }, 8, 3));
    assertEquals(1, advise(new int[] { 1, 7 }, 9, 3));
    assertEquals(2, advise(new int[] { 1, 8 }, 10, 3));
  }
}
