/*
 * Value type for one tile. The two-digit wire code maps to a suit and a rank, and equality and
 * hashing use only those two fields. So a card built from a code finds the hand's copy, whatever
 * that copy's isNew and selected flags are.
 */
package game.mj;

/**
 * One tile. suit: 0 万 1 条 2 筒 (nine ranks each), 3 winds 东南西北, 4 dragons 中发白; rank counts
 * from 0. On the wire a tile is two digits, suit then rank counted from 1: "05" is 五万, "31" 东.
 */
public final class Card {
    private static final String RANKS = "一二三四五六七八九";
    private static final String SUITS = "万条筒";
    private static final String HONOURS = "东南西北中发白";

    public int suit;
    public int rank;
    /** 刚摸到的新牌 */
    public boolean isNew;
    /** 操作菜单中被抬起 */
    public boolean selected;

    public Card(String code) {
        // Example: "05" gives suit '0'-'0'=0 and rank '5'-'1'=4, which is 五万.
        this(code.charAt(0) - '0', code.charAt(1) - '1');
    }

    Card(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public final String getCode() {
        return new StringBuffer().append(suit).append(rank + 1).toString();
    }

    public final String getName() {
        if (suit < 3)
            return new StringBuffer().append(RANKS.charAt(rank)).append(SUITS.charAt(suit)).toString();
        // An honour indexes HONOURS by (suit-3)*4+rank. For example, "43" is suit 4, rank 2, index
        // 6, which is 白.
        return String.valueOf(HONOURS.charAt((suit - 3) * 4 + rank));
    }

    public final Card next() {
        return after(1);
    }

    public final Card prev() {
        return before(1);
    }

    /** 同花色往上第 n 张 */
    public final Card after(int n) {
        // There is no range check: nine plus one gives rank 9, which equals no real tile.
        return new Card(suit, rank + n);
    }

    /** 同花色往下第 n 张 */
    public final Card before(int n) {
        return new Card(suit, rank - n);
    }

    public final boolean equals(Object o) {
        return o instanceof Card && ((Card) o).suit == suit && ((Card) o).rank == rank;
    }

    public final int hashCode() {
        return suit * 16 + rank;
    }
}
