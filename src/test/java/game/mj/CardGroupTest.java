/*
 * Checks the hand rules of CardGroup and the code conversions of Card, on hands built from
 * ';'-separated codes, without the emulator or the server.
 */
package game.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import common.GameScreen;

/**
 * The rules that the table asks of a hand.
 */
public class CardGroupTest {
    static Vector cards(String codes) {
        // split yields the codes, and each one is replaced in place by its card.
        Vector v = GameScreen.split(codes, ';');
        for (int i = 0; i < v.size(); i++) v.setElementAt(new Card((String) v.elementAt(i)), i);
        return v;
    }

    @Test
    public void chiStaysInsideTheSuitAndNeverTakesHonours() {
        Vector hand = cards("01;02;08;09;11;12;31;32;41;42");
        assertTrue(CardGroup.canChi(hand, new Card("03"), 2)); // 一二三
        // With 03 first in the sequence, 04 and 05 would be needed.
        assertFalse(CardGroup.canChi(hand, new Card("03"), 0));
        assertTrue(CardGroup.canChi(hand, new Card("07"), 0)); // 七八九
        // 13 in the middle needs 12 and 14, and 14 is missing.
        assertFalse(CardGroup.canChi(hand, new Card("13"), 1));
        // The discard fills the middle gap.
        assertTrue(CardGroup.canChi(cards("07;09"), new Card("08"), 1));
        assertFalse(CardGroup.canChi(hand, new Card("33"), 2)); // 风牌
        assertFalse(CardGroup.canChi(hand, new Card("43"), 2)); // 箭牌
        // 九万之后没有十万：不能以一条接上
        assertFalse(CardGroup.canChi(cards("08;09;11"), new Card("09"), 1));
    }

    @Test
    public void pungAndKongNeverOnOnesOwnDiscard() {
        // canPeng and canGang read this static seat, so the test sets it. Seat 0 is another player
        // and seat 1 is oneself.
        GameScreen.iMeSeat = 1;
        Vector hand = cards("05;05;05;11");
        assertTrue(CardGroup.canPeng(hand, 0, new Card("05")));
        assertTrue(CardGroup.canGang(hand, 0, new Card("05")));
        assertFalse(CardGroup.canPeng(hand, 1, new Card("05")));
        assertFalse(CardGroup.canGang(hand, 1, new Card("05")));
        // Two copies in hand allow a pung but not a kong.
        assertFalse(CardGroup.canGang(cards("05;05"), 0, new Card("05")));
    }

    @Test
    public void concealedKongAgainstAddedKong() {
        Vector hand = cards("05;05;05;05;11;31");
        assertEquals("05", CardGroup.findConcealedKong(hand).getCode());
        Vector groups = new Vector();
        groups.addElement(new CardGroup(cards("11;12;13")));
        // 11 lies in a chow, not a pung, so there is no added kong.
        assertNull(CardGroup.findAddedKong(hand, groups, null, new Card("11")));
        groups.addElement(new CardGroup(cards("31;31;31")));
        // extra is null and 05 has no pung, so the hand is scanned and 31 is found.
        assertEquals("31", CardGroup.findAddedKong(hand, groups, null, (Card) hand.elementAt(0)).getCode());
        // The group object itself is returned.
        assertSame(groups.elementAt(1), CardGroup.findPung(groups, new Card("31")));
        assertNull(CardGroup.findConcealedKong(cards("05;05;05;11")));
    }

    @Test
    public void insertSortedKeepsSuitThenRankOrder() {
        Vector hand = new Vector();
        String[] codes = { "43", "05", "31", "19", "01", "21", "05" };
        for (int i = 0; i < codes.length; i++) CardGroup.insertSorted(hand, new Card(codes[i]));
        // Suit order puts 31 before 43, and both 05 are kept. Vector equality compares the cards
        // through Card.equals.
        assertEquals(cards("01;05;05;19;21;31;43"), hand);
    }

    @Test
    public void codesRoundTripAndACardFromACodeFindsTheHandsCopy() {
        String[] codes = { "01", "09", "15", "29", "31", "34", "41", "43" };
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], new Card(codes[i]).getCode());
        Vector hand = cards("01;18;43");
        // removeElement finds the hand's own 18 through Card.equals.
        hand.removeElement(new Card("18"));
        assertEquals(cards("01;43"), hand);
        assertEquals("八条", new Card("18").getName());
        assertEquals("白", new Card("43").getName());
        // 34 is suit 3, rank 3, which is index 3 among the honours.
        assertEquals("北", new Card("34").getName());
    }
}
