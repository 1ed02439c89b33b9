/*
 * Holds one meld as a list of cards and tells whether it is a kong, pung or chow. Its static
 * methods answer the table's questions about a hand held as a Vector of cards, comparing cards
 * through Card.equals. canPeng and canGang read GameScreen.iMeSeat, so that field must be set
 * before either is asked.
 */
package game.mj;

import java.util.Vector;

import common.GameScreen;

/**
 * One shown meld, and the rules that the table asks of a hand.
 */
public final class CardGroup {
    /** 杠的类型：-1 未设 0 暗杠 1 明杠或补杠 */
    public int kongType = -1;
    /**
     * Kept as given rather than copied, so add also changes the caller's list.
     */
    private Vector cards;

    public CardGroup(Vector cards) {
        this.cards = cards;
    }

    /** 由牌码列表生成（恢复牌局） */
    public CardGroup(Vector codes, int kongType) {
        cards = new Vector();
        for (int i = 0; i < codes.size(); i++) cards.addElement(new Card((String) codes.elementAt(i)));
        this.kongType = kongType;
    }

    public final void add(Card card) {
        cards.addElement(card);
    }

    public final Card getCard(int i) {
        return (Card) cards.elementAt(i);
    }

    public final boolean isKong() {
        // All four cards must equal the first one.
        return cards.size() == 4 && count(cards, getCard(0)) == 4;
    }

    public final boolean isPung() {
        return cards.size() == 3 && count(cards, getCard(0)) == 3;
    }

    public final boolean isChow() {
        // Honours never form a chow. The cards must also be stored in rising order: 01,02,03
        // passes, but 02,01,03 does not.
        if (cards.size() != 3 || getCard(0).suit > 2)
            return false;
        for (int i = 1; i < 3; i++) {
            if (!getCard(i).equals(getCard(0).after(i)))
                return false;
        }
        return true;
    }

    static int count(Vector hand, Card card) {
        int n = 0;
        for (int i = 0; i < hand.size(); i++) {
            if (card.equals(hand.elementAt(i)))
                n++;
        }
        return n;
    }

    /** 按花色、点数顺序插入手牌 */
    public static void insertSorted(Vector hand, Card card) {
        // Stops at the first strictly greater card, so a duplicate goes after its equals:
        // inserting 05 into 01,05,11 gives 01,05,05,11.
        int i = 0;
        while (i < hand.size()) {
            Card c = (Card) hand.elementAt(i);
            if (c.suit > card.suit || (c.suit == card.suit && c.rank > card.rank))
                break;
            i++;
        }
        hand.insertElementAt(card, i);
    }

    /**
     * 能否吃：type 为弃牌在顺子中的位置 0首 1中 2末
     */
    public static boolean canChi(Vector hand, Card card, int type) {
        // Example: discard 03 (rank 2) with type 2 gives low 0, so 01 and 02 are needed. Discard
        // 09 with type 1 gives low 7, and low+2=9 is above 8, so the answer is false.
        int low = card.rank - type;
        if (card.suit > 2 || low < 0 || low + 2 > 8)
            return false;
        for (int i = 0; i < 3; i++) {
            // The discard's own slot is skipped; only the other two cards must be in the hand.
            if (i != type && !hand.contains(new Card(card.suit, low + i)))
                return false;
        }
        return true;
    }

    /** 能否碰别人打出的牌 */
    public static boolean canPeng(Vector hand, int seat, Card card) {
        // Needs two copies in hand; the seat test compares against GameScreen.iMeSeat.
        return seat != GameScreen.iMeSeat && count(hand, card) >= 2;
    }

    /** 能否杠别人打出的牌 */
    public static boolean canGang(Vector hand, int seat, Card card) {
        return seat != GameScreen.iMeSeat && count(hand, card) >= 3;
    }

    /** 手中四张相同的牌，没有则返回 null */
    public static Card findConcealedKong(Vector hand) {
        for (int i = 0; i < hand.size(); i++) {
            // Returns the first card that is held four times.
            if (count(hand, (Card) hand.elementAt(i)) == 4)
                return (Card) hand.elementAt(i);
        }
        return null;
    }

    /**
     * 可补杠的牌：已碰牌组中有其刻子的牌。先看 extra 与新牌，再看其余手牌；没有则返回 null
     */
    public static Card findAddedKong(Vector hand, Vector groups, Card extra, Card card) {
        if (extra != null && findPung(groups, extra) != null)
            return extra;
        if (card != null && findPung(groups, card) != null)
            return card;
        for (int i = 0; i < hand.size(); i++) {
            if (findPung(groups, (Card) hand.elementAt(i)) != null)
                return (Card) hand.elementAt(i);
        }
        return null;
    }

    /** 已亮出的该牌刻子 */
    public static CardGroup findPung(Vector groups, Card card) {
        for (int i = 0; i < groups.size(); i++) {
            CardGroup group = (CardGroup) groups.elementAt(i);
            // Comparing the first card is enough, since all three cards of a pung are equal.
            if (group.isPung() && group.getCard(0).equals(card))
                return group;
        }
        return null;
    }
}
