/*
 * Runs the client side of a mahjong table on a Java ME canvas. It keeps the local hand, each
 * seat's shown groups and the discard pile in static fields, applies server messages to them and
 * paints the table from that state. processMsg sends each incoming message id to a handler, which
 * updates the collections, offers claims through the operating menu and restarts the turn
 * countdown. Key presses and timerTask either move cursors or build outgoing messages through
 * MainCanvas.send. Some actions are applied locally before the server answers, so the receiving
 * handlers skip work already done for this seat. create must run before any message arrives,
 * because it sizes showHands and loads the tile images that the drawing code indexes.
 */
package game.mj;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.GameScreen;
import common.MainCanvas;
import common.Message;

/**
 * Every field is static, so all instances share one table; create, newLocal and init clear it
 * between rounds.
 */
public final class CardTableScreen extends GameScreen {
    /** 牌墙剩余张数 */
    public static int leaveCardCount;
    /**
     * Value each turn's countdown restarts from; onGameStart and restoreState replace the default
     * with the server's ChuPaiMaxDelay field.
     */
    public static int turnTimeLimit = 60; // 出牌限时

    /** 每个座位亮出的牌组列表 */
    public static Vector[] showHands;
    /** 玩家手牌集合 */
    public static Vector myHands = new Vector();
    /** 桌面打出的牌 */
    public static Vector desktopCards = new Vector();

    // ---- 牌图资源 ----
    /** 大号牌图：0-33 为牌面，34-37 为底板与牌背 */
    public static Image[] imgBigCards = new Image[38];
    /** 小号牌图：0-33 为牌面，34-37 为底板与牌背 */
    public static Image[] imgCards = new Image[38];

    /** 当前所在页 (0 或 1) */
    public static int CurrentPageIndex = 100;
    /** 当前页光标位置 (0-5) */
    public static int CursorPos = 0;

    /**
     * The tile being claimed. The chi, pung and exposed-kong messages and the menu highlighting
     * all read it, and it is set only in onPlayMsg and onDiscardHuCheck.
     */
    static Card cardDeskTop = null;            // 桌面最后一张弃牌
    /** 是否显示操作菜单 */
    static boolean operating = false;
    /** 操作菜单类型：0 主菜单 1 吃法菜单 */
    static int operatingType;
    /** 操作菜单光标 */
    static int operatingIndex;
    /** 主菜单各项是否可用：0胡 1杠 2碰 3吃 */
    private static boolean[] operatingReady = {false, false, false, false};
    /** 三种吃法是否可用 */
    private static boolean[] chiReady = {false, false, false};
    /** 菜单图标：[0]操作 [1]吃法 [2]操作(灰) [3]吃法(灰) */
    private static Image[][] imgOpDlg = new Image[4][5];
    /** 操作光标箭头图 */
    private static Image imgCursorOp;
    /** 操作弹窗位置 */
    private static int opY, opLeftX, chiX, opOffset, opHeight;
    /** 可杠的牌码 */
    static String OpCard = "";
    /** 杠的来源：0 手牌暗杠 1 已碰牌组补杠 */
    static int OpSrc = 0;
    /** 庄家座位 */
    public static int dealerSeat;
    /**
     * A strip of four frames, and actionMarkFrame picks one. showActionMark is passed 0 for hu, 1
     * for kong, 2 for pung and 3 for chi; markWidth is one frame's width.
     */
    private static Image imgActionMark;
    static int markWidth;
    static int markHeight;
    /** 动作标记帧，-1 不显示 */
    static int actionMarkFrame = -1;
    /** 最终手牌（结算展示） */
    static Vector finalHand = new Vector();
    /** 胡牌者座位 */
    static int winSite = -1;
    /** 番型描述 */
    static String[] szResult = null;
    /** 总番数 */
    static int winScore = 0;
    /** 出牌按钮 */
    static Image imgPlayButton;
    /** 出牌按钮位置 */
    static int playButtonX, playButtonY, playButtonWidth;
    /** 自己手牌区顶部坐标 */
    static int bottomY;
    /** 桌面牌最大列数 */
    static int dtCardColumnCount = 5;
    /** 桌面牌最大行数 */
    static int dtCardRowCount = 3;
    /** 牌面宽高 */
    static int cardWidth = 11;
    /**
     * These sizes are only defaults: loadResources replaces them with cell sizes measured from the
     * image sheets, so layout is final only after create.
     */
    static int cardHeight = 11;
    /** 小牌面宽高 */
    static int smallCardWidth = 11;
    static int smallCardHeight = 13;
    /** 横向间距 */
    static int cardSpaceX = 13;
    /** 小号底板宽 */
    static int cardWidthS = 13;
    /** 纵向间距 */
    static int cardSpaceY = 12;
    /** 小号底板高 */
    static int cardHeightS = 17;
    /** 自己刚摸到的新牌 */
    static Card newCard = null;
    /** 资源加载完成标记 */
    static boolean resourcesLoaded = false;

    /**
     * Sets the shared resource folder before create, since loadResources prefixes every image name
     * with it.
     */
    public CardTableScreen() {
        GameScreen.resourcePath = "/g/";
    }

    /**
     * Must run before any message is handled. It builds one shown-group list per seat from
     * iPlayerCount, loads images only on the first call because resourcesLoaded is static, and
     * then resets the round.
     */
    public final void create() {
        // The array length follows iPlayerCount at call time, and seat numbers from server
        // messages index it directly.
        showHands = new Vector[GameScreen.iPlayerCount];
        for (int i = 0; i < showHands.length; i++) showHands[i] = new Vector();
        // 加载牌图资源
        if (!resourcesLoaded) {
            loadResources();
        }
        newLocal();
    }

    /**
     * Sets the dealer and turn holder to -1, so no seat shows as acting until onGameStart or
     * restoreState sets them, then empties the collections.
     */
    public final void newLocal() {
        dealerSeat = -1;
        GameScreen.iLastGetCardSeat = -1;
        init();
    }

    /**
     * Empties hands, groups and pile and closes the claim menu; leaveCardCount, dealerSeat and the
     * timer are left to the caller.
     */
    private final void init() {
        for (int i = 0; i < showHands.length; i++) {
            showHands[i].removeAllElements();
        }
        myHands.removeAllElements();
        desktopCards.removeAllElements();
        CursorPos = 0;
        cardDeskTop = null;
        reSetOp();
        OpSrc = 0;
        actionMarkFrame = -1;
    }

    /**
     * 设置游标位置
     * 
     * @param index
     *            要选中的手牌索引
     */
    final void setIndex(int index) {
        // 转换为页索引和列位置
        CurrentPageIndex = index / 6;
        // Splits a flat hand index into six-card pages for the cursor; for example, index 8 gives
        // page 1, position 2.
        CursorPos = index % 6;
    }

    /**
     * Runs on each timer tick. It first counts down the toast, then acts only during play (cStatus
     * 102) and only when StartTime is exactly 0; a negative StartTime, as set while a claim reply
     * is pending, turns the automatic moves off.
     */
    public final void timerTask() {
        if (GameScreen.cStatus > 0 && GameScreen.ToastUserSite >= 0 && GameScreen.ToastShowTimes > 0) {
            // Each tick takes one of the three that showPanel grants, and on the last one the
            // action mark is hidden as well.
            GameScreen.ToastShowTimes--;
            if (GameScreen.ToastShowTimes <= 0)
                actionMarkFrame = -1;
        }
        if (GameScreen.cStatus != 102)
            return;
        if (GameScreen.StartTime < 0)
            return;
        // At zero an open menu is answered with a pass, and StartTime becomes 10 so this branch
        // does not fire again on the next tick; with no menu open, the selected card is discarded
        // only if this seat holds the turn.
        if (GameScreen.StartTime == 0) {
            if (operating) {
                // 超时自动过牌
                sendPass();
                GameScreen.StartTime = 10;
            } else {
                if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
                    // 超时自动出牌
                    playSelectedCard();
                }
            }
        }
        // Repaints on every tick during play, so the countdown shown by drawMain stays current.
        GameScreen.refresh();
    }

    /**
     * 判断自己相对庄家的门风
     * 
     * @return 0=东, 1=南, 2=西, 3=北
     */
    public final int getSeatWind() {
        // Works from seats relative to dealerSeat. The dealer is east (0); the seat after the
        // dealer by nextSeat is south with four players and west with two; a seat of the same
        // parity is west; the seat before the dealer is north. Example with four players and
        // dealer 0: seat 2 matches parity and gets 2.
        if (GameScreen.iMeSeat == dealerSeat) {// 自己是庄家
            return 0;
        }
        if (GameScreen.iMeSeat == GameScreen.nextSeat(dealerSeat)) {// 自己是庄家下家
            if (GameScreen.iPlayerCount == 4)
                return 1;
            else
                return 2;// 两人对打
        }
        if (GameScreen.iMeSeat != dealerSeat && GameScreen.iMeSeat % 2 == dealerSeat % 2) {
            return 2;// 对家
        }
        if (dealerSeat == GameScreen.nextSeat(GameScreen.iMeSeat)) {// 自己是庄家上家
            return 3;
        }
        // Reached when no test matches, so the seat falls back to east.
        return 0;
    }

    /**
     * Maps the wind number to its character, and any other value falls back to east.
     */
    public final String getSeatWindName() {
        int wz = getSeatWind();
        if (wz == 0)
            return "东";
        else if (wz == 1)
            return "南";
        else if (wz == 2)
            return "西";
        else if (wz == 3)
            return "北";
        return "东";
    }

    /**
     * Stops the countdown and clears the turn marker before sending 517, so timerTask cannot
     * discard automatically while the reply is pending. mahjongCard is the new card and matters
     * only on the added-kong path.
     */
    private final void sendSelfKongMsg(Card mahjongCard) {
        GameScreen.StartTime = -1;
        GameScreen.iLastGetCardSeat = -1;
        reSetOp();
        StringBuffer sb = new StringBuffer();
        sb.append(517);
        // A concealed kong is applied locally at once: four copies join the shown groups and leave
        // the hand. For its own seat, onSelfKongMsg therefore adds no group when typeid is 0, and
        // it skips the action mark because showActionMark runs here.
        if (OpSrc == 0) {// 手牌暗杠
            // Searches the hand again with findConcealedKong rather than reading OpCard; the four
            // identical entries form a group with kongType 0.
            Card kongCard = CardGroup.findConcealedKong(myHands);
            Vector cards = new Vector();
            for (int i = 0; i < 4; i++) cards.addElement(kongCard);
            CardGroup cardGroup = new CardGroup(cards);
            showHands[GameScreen.iMeSeat].addElement(cardGroup);
            cardGroup.kongType = 0;
            // Vector.removeElement drops only the first matching element per call, so four calls
            // take out the four copies.
            for (int i = 0; i < 4; i++) myHands.removeElement(kongCard);
            sb.append("&typeid=");
            sb.append(0);
            sb.append("&card=");
            sb.append(kongCard.getCode());
            MainCanvas.getInstance().send(sb.toString());
            showActionMark(1, GameScreen.iMeSeat);
            return;
        }
        // 已碰牌组补杠
        Card kongCard = CardGroup.findAddedKong(myHands, showHands[GameScreen.iMeSeat], null, mahjongCard);
        // Nothing changes locally for an added kong: onSelfKongMsg with typeid 1 extends the pung
        // and removes the tile from the hand when the broadcast arrives.
        sb.append("&typeid=");
        sb.append(1);
        sb.append("&card=");
        sb.append(kongCard.getCode());
        MainCanvas.getInstance().send(sb.toString());
    }

    /**
     * 收到暗杠/补杠广播
     */
    private final void onSelfKongMsg(Message message) {
        // Either kind of kong draws a replacement, so the wall count drops by one, and the
        // declaring seat takes the turn.
        leaveCardCount--;
        int idx;
        GameScreen.iLastGetCardSeat = idx = Integer.parseInt(message.getString("idx"));
        Card kongCard = new Card(message.getString("card"));
        int typeId = Integer.parseInt(message.getString("typeid"));
        MainCanvas.playSound(2);
        reSetOp();
        if (typeId == 0) {
            if (GameScreen.iMeSeat != idx) {
                Vector cards = new Vector();
                for (int i = 0; i < 4; i++) cards.addElement(kongCard);
                CardGroup cardGroup = new CardGroup(cards);
                showHands[idx].addElement(cardGroup);
                cardGroup.kongType = 0;
            }
        } else {
            // findPung must return this seat's pung of the tile; the fourth tile joins it and
            // kongType 1 marks the group as added.
            CardGroup cardGroup = CardGroup.findPung(showHands[idx], kongCard);
            cardGroup.add(kongCard);
            cardGroup.kongType = 1;
            // The fourth tile comes from the declarer's hand; the desktop is left as it is.
            if (GameScreen.iMeSeat == idx)
                myHands.removeElement(kongCard);
        }
        if (GameScreen.iMeSeat == idx) {
            // 本地手牌数与服务器不一致时请求恢复牌局
            if (message.getInt("vcard") > 0 && message.getInt("vcard") != myHands.size()) {
                // Message 25 asks for the whole table, and processMsg sends the reply to
                // restoreState. vcard is checked after the kong tiles leave the hand and before
                // the replacement is inserted. A vcard of 0 or less skips the check.
                MainCanvas.getInstance().send("25&");
                return;
            }
            Card drawnCard = new Card(message.getString("new"));
            // insertSorted keeps the hand ordered. setNewCard then flags the replacement, moves
            // the cursor to the end and reruns the hu and kong checks, so a second kong can be
            // offered at once.
            CardGroup.insertSorted(myHands, drawnCard);
            setNewCard(message, drawnCard);
        }
        // One's own concealed kong already showed its mark in sendSelfKongMsg.
        if (GameScreen.iMeSeat != idx || typeId == 1) {
            showActionMark(1, idx);
        }
        // The declarer must now discard, so the countdown restarts from the full limit.
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * Closes the claim menu and clears every option flag. The message handlers call it before they
     * evaluate new options, so no menu from an earlier event carries over.
     */
    private final void reSetOp() {
        operating = false;
        for (int i = 0; i < operatingReady.length; i++) operatingReady[i] = false;
        for (int i = 0; i < chiReady.length; i++) chiReady[i] = false;
        clearMahjongSelection();
        // 100 lies beyond both pages, so no ordinary card matches the cursor. getSelectedCard then
        // falls back to the new card, and drawMyCards raises nothing until selectLastCard or a
        // page key sets a real page.
        CurrentPageIndex = 100;
        operatingType = 0;
        // Index 4 is the main menu's cancel entry, the one entry moveCursor always stops on.
        operatingIndex = 4;
        // An empty OpCard matches no tile code in markOpCards, so no card is raised for a kong
        // that is no longer offered.
        OpCard = "";
    }

    /**
     * 根据当前页和游标位置，返回选中的手牌
     * 
     * @return 当前选中的牌；游标未落在普通手牌上时返回新摸的牌，都没有则返回 null
     */
    final Card getSelectedCard() {
        // Example: with 14 cards, page 1 and cursor 7 give target 13. Only 13 ordinary cards exist
        // (counted 0 to 12), so nothing matches and the new card is returned.
        int count = 0;
        int selected = -1;
        int newCardIndex = -1;
        for (int i = 0; i < myHands.size(); i++) {
            Card card = (Card) myHands.elementAt(i);
            if (card.isNew) {
                newCardIndex = i;
            } else {
                // The new card is left out of the count, so the cursor index addresses ordinary
                // cards only. This matches drawMyCards, which draws the new card after all of
                // them.
                if (count == CurrentPageIndex * 6 + CursorPos) {
                    selected = i;
                    break;
                }
                count++;
            }
        }
        if (selected == -1) {
            if (newCardIndex == -1) {
                return null;
            }
            selected = newCardIndex;
        }
        return (Card) myHands.elementAt(selected);
    }

    /**
     * 打出当前选中的牌
     */
    private final void playSelectedCard() {
        // Refuses outside play or out of turn, and the warning goes to a toast on this seat.
        if (GameScreen.cStatus != 102) {
            return;
        }
        if (GameScreen.iLastGetCardSeat != GameScreen.iMeSeat) {
            MainCanvas.playSound(1);
            showPanel(GameScreen.iMeSeat, 1, "还没轮到我出牌！", null, null);
            return;
        }
        Card card = getSelectedCard();
        if (card == null) {
            MainCanvas.playSound(1);
            showPanel(GameScreen.iMeSeat, 1, "还没有选牌！", null, null);
            return;
        }

        // The discard is applied locally first: the countdown restarts, the turn passes on, the
        // card leaves the hand and joins the pile. Then 513 is sent with the wall count and the
        // hand size after the discard.
        GameScreen.StartTime = turnTimeLimit;
        // Moving the turn here also makes onPlayMsg skip the echo of this discard, because the
        // turn is no longer this seat's when the echo arrives.
        GameScreen.iLastGetCardSeat = GameScreen.nextSeat(GameScreen.iMeSeat);
        reSetOp();
        myHands.removeElement(card);
        desktopCards.addElement(card);
        GameScreen.refresh();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(513);
        stringbuffer.append("&card=");
        stringbuffer.append(card.getCode());

        stringbuffer.append("&LeaveCardsCount=").append(leaveCardCount);
        stringbuffer.append("&vcard=").append(myHands.size());

        MainCanvas.getInstance().send(stringbuffer.toString());
        MainCanvas.playSound(0);
    }

    /**
     * 检查服务器是否允许胡牌
     * 
     * @param message
     *            协议响应
     */
    final boolean checkHu(Message message) {
        // Only the server's can_i_hu flag decides. A value of 1 opens the main menu with the
        // cursor on hu; any other value leaves the menu state as it was.
        if (message.getInt("can_i_hu") == 1) {// 我可以胡
            operatingReady[0] = true;
            operatingIndex = 0;
            operating = true;
            return true;
        }
        return false;
    }

    /**
     * 收到出牌事件
     */
    private final void onPlayMsg(Message message) {
        // Handles a discard by any seat, including the echo of this seat's own.
        int idx = Integer.parseInt(message.getString("idx"));
        String szCard = message.getString("card");
        MainCanvas.playSound(0);
        // A fresh Card is built from the code, so removeElement finds the hand's copy through
        // Card.equals.
        cardDeskTop = new Card(szCard);
        // playSelectedCard has already moved one's own discard and passed the turn on; only a
        // discard made for this seat while it still held the turn is moved here.
        if (idx != GameScreen.iMeSeat || GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
            if (idx == GameScreen.iMeSeat) {
                myHands.removeElement(cardDeskTop);
            }
            desktopCards.addElement(cardDeskTop);
        }
        reSetOp(); // 清空菜单状态
        // Shows the discarded tile's name beside the discarder for three timer ticks.
        showPanel(idx, 1, cardDeskTop.getName(), null, null);
        // 检查吃/碰/杠
        for (int i = 0; i < 3; i++) {
            // Chi is offered only to the seat after the discarder. Each of the three places the
            // discard can take in a run is tested on its own and marked in chiReady.
            if (GameScreen.nextSeat(idx) == GameScreen.iMeSeat && CardGroup.canChi(myHands, cardDeskTop, i)) {
                operatingReady[3] = true;
                chiReady[i] = true;
                operatingIndex = 3;
                operating = true;
            }
        }
        // The pung and kong checks also receive the discarder's seat.
        if (CardGroup.canPeng(myHands, idx, cardDeskTop)) {
            operatingReady[2] = true;
            operatingIndex = 2;
            operating = true;
        }
        if (CardGroup.canGang(myHands, idx, cardDeskTop)) {
            operatingReady[1] = true;
            operatingIndex = 1;
            operating = true;
        }
        // 胡牌
        checkHu(message);
        // The checks run chi, pung, kong, hu, and each one that succeeds overwrites
        // operatingIndex, so the cursor ends on the strongest option; for example, pung and hu
        // together leave it on 0. With nothing possible, a pass is sent at once and no menu
        // appears.
        if (!operating)
            sendPass(); // 无可操作则过牌
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * Closes the menu and puts the cursor on the last card. If this seat holds the turn, as when a
     * kong or hu is declined after a draw, only the menu closes and the seat still has to discard;
     * otherwise 514 lets the discard go.
     */
    private final void sendPass() {
        // 过
        reSetOp();
        selectLastCard();
        GameScreen.refresh();
        if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat)
            return;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(514);
        stringbuffer.append("&LeaveCardsCount=").append(leaveCardCount);
        stringbuffer.append("&vcard=").append(myHands.size());
        MainCanvas.getInstance().send(stringbuffer.toString());
    }

    /**
     * Claims cardDeskTop as an exposed kong with 518. Nothing changes locally until onGangMsg
     * arrives, and StartTime -1 keeps timerTask idle until then.
     */
    private final void sendGangMsg() {
        // 明杠桌面弃牌
        GameScreen.StartTime = -1;
        reSetOp();
        GameScreen.refresh();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(518);
        stringbuffer.append("&card=");
        stringbuffer.append(cardDeskTop.getCode());
        MainCanvas.getInstance().send(stringbuffer.toString());
    }

    /**
     * Claims cardDeskTop as a pung with 515; the groups and hand change only when onPengMsg
     * arrives.
     */
    private final void sendPengMsg() {
        // 碰
        GameScreen.StartTime = -1;
        reSetOp();
        GameScreen.refresh();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(515);

        stringbuffer.append("&card=");
        stringbuffer.append(cardDeskTop.getCode());
        MainCanvas.getInstance().send(stringbuffer.toString());
    }

    /**
     * typeIdx uses the same numbering as chiReady and onChiMsg: 0 when the discard is the lowest
     * tile of the run, 1 the middle, 2 the highest.
     */
    private final void sendCMsg(int typeIdx) {
        // 吃牌（typeIdx 为弃牌在顺子中的位置 0首,1中,2末）
        GameScreen.StartTime = -1;
        reSetOp();
        GameScreen.refresh();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(516);
        stringbuffer.append("&card=");
        stringbuffer.append(cardDeskTop.getCode());
        stringbuffer.append("&typeidx=");
        stringbuffer.append(typeIdx);
        MainCanvas.getInstance().send(stringbuffer.toString());
    }

    /**
     * Builds the final hand from hucards, a ';'-separated list of cardcount codes, and the fan
     * lines from fanstr with okfancount entries in the same way. It then shows the hu mark on the
     * winner and moves to the result screen (-103).
     */
    private final void onShowResult(Message message) {
        GameScreen.iLastGetCardSeat = -1;
        winSite = Integer.parseInt(message.getString("idx"));
        int cardCount = Integer.parseInt(message.getString("cardcount"));
        String CardList = message.getString("hucards");
        winScore = Integer.parseInt(message.getString("totalfan"));
        int okFanCount = Integer.parseInt(message.getString("okfancount"));
        String szFan = message.getString("fanstr");
        GameScreen.updateScores(message);
        MainCanvas.playSound(2);
        String[] value = new String[cardCount];
        splitCards(CardList, value, cardCount);
        finalHand.removeAllElements();
        for (int i = 0; i < cardCount; i++) {
            Card huCard = new Card(value[i]);
            finalHand.addElement(huCard);
        }
        szResult = new String[okFanCount];
        splitCards(szFan, szResult, okFanCount);
        showActionMark(0, winSite);
        // Sleeps 1.5 seconds on the calling thread between showing the mark and changing screens;
        // an interrupt only ends the wait early.
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
        }
        // The toast state is cleared before cStatus moves to -103, which drawWinResult paints.
        GameScreen.ToastUserSite = -1;
        GameScreen.ToastShowTimes = 0;
        GameScreen.toastLineCount = 0;
        GameScreen.cStatus = -103;
        GameScreen.refresh();
    }

    /**
     * Applies an exposed kong of the last discard. The pile loses its top, the claimer gets a
     * four-tile group with kongType 1, and the wall count drops for the replacement draw.
     */
    private final void onGangMsg(Message message) {
        // 广播：明杠桌面弃牌
        leaveCardCount--;
        int idx;
        GameScreen.iLastGetCardSeat = idx = Integer.parseInt(message.getString("idx"));
        String szCard = message.getString("card");
        MainCanvas.playSound(2);
        Card mahjongCard = new Card(szCard);
        // The claimed tile is taken as the pile's last element; on an empty pile,
        // removeElementAt(-1) throws.
        desktopCards.removeElementAt(desktopCards.size() - 1);
        reSetOp();

        Vector cards = new Vector();
        for (int i = 0; i < 4; i++) cards.addElement(mahjongCard);
        CardGroup cardGroup = new CardGroup(cards);
        showHands[idx].addElement(cardGroup);
        cardGroup.kongType = 1;

        if (idx == GameScreen.iMeSeat) {
            // Three copies come from the hand, and the fourth is the discard just taken off the
            // pile.
            for (int i = 0; i < 3; i++) myHands.removeElement(mahjongCard);
            // vcard is compared after the three copies leave and before the replacement is
            // inserted; a mismatch requests a full restore and skips the draw.
            if (message.getInt("vcard") > 0 && message.getInt("vcard") != myHands.size()) {
                MainCanvas.getInstance().send("25&");
                return;
            }
            Card newMahjongCard = new Card(message.getString("new"));
            CardGroup.insertSorted(myHands, newMahjongCard);
            setNewCard(message, newMahjongCard);
        }
        showActionMark(1, idx);
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * Applies a pung of the last discard. No tile is drawn, so the wall count stays as it is.
     */
    private final void onPengMsg(Message message) {
        // 广播：碰牌
        int idx;
        GameScreen.iLastGetCardSeat = idx = Integer.parseInt(message.getString("idx"));
        String szCard = message.getString("card");
        MainCanvas.playSound(2);
        Card mahjongCard = new Card(szCard);
        desktopCards.removeElementAt(desktopCards.size() - 1);
        reSetOp();

        Vector cards = new Vector();
        for (int i = 0; i < 3; i++) cards.addElement(mahjongCard);
        CardGroup cardGroup = new CardGroup(cards);
        showHands[idx].addElement(cardGroup);

        if (idx == GameScreen.iMeSeat) {
            // Two copies leave the hand to join the claimed one.
            for (int i = 0; i < 2; i++) myHands.removeElement(mahjongCard);
            // With no draw, the last card of the sorted hand is flagged new. The claimer then has
            // a card selected for the discard, and the hu and kong checks run against this
            // message.
            setNewCard(message, (Card) myHands.elementAt(myHands.size() - 1));
        }
        showActionMark(2, idx);
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    private final void onChiMsg(Message message) {
        // 广播：吃牌
        int idx;
        GameScreen.iLastGetCardSeat = idx = Integer.parseInt(message.getString("idx"));
        int chiType = Integer.parseInt(message.getString("typeidx"));
        String szCard = message.getString("card");
        MainCanvas.playSound(2);
        Card chiCard = new Card(szCard);
        desktopCards.removeElementAt(desktopCards.size() - 1);
        reSetOp();

        Vector cards = new Vector();
        Card a = null;
        Card b = null;
        // Rebuilds the run from the claimed tile with Card's neighbour methods; for example,
        // typeidx 1 with a 5 gives 4, 5, 6. The two neighbours a and b are the tiles the claimer
        // gives up, and an unknown typeidx leaves the group empty with a and b null.
        switch (chiType) {
            case 0:
                cards.addElement(chiCard);
                a = chiCard.next();
                b = chiCard.after(2);
                cards.addElement(a);
                cards.addElement(b);
                break;
            case 1:
                a = chiCard.prev();
                b = chiCard.next();
                cards.addElement(a);
                cards.addElement(chiCard);
                cards.addElement(b);
                break;
            case 2:
                a = chiCard.before(2);
                cards.addElement(a);
                b = chiCard.prev();
                cards.addElement(b);
                cards.addElement(chiCard);
                break;
            default:
                break;
        }
        CardGroup cardGroup = new CardGroup(cards);
        showHands[idx].addElement(cardGroup);
        if (idx == GameScreen.iMeSeat) {
            // One copy of each neighbour leaves the hand; the claimed tile came from the pile.
            myHands.removeElement(a);
            myHands.removeElement(b);
            setNewCard(message, (Card) myHands.elementAt(myHands.size() - 1));
        }
        showActionMark(3, idx);
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * 检查手牌能否暗杠或补杠，能则弹出操作菜单
     */
    private final void checkKong(Message message, Card mahjongCard) {
        // A concealed kong comes first: the added-kong search runs only when there is none, so at
        // most one kong is offered. OpSrc records which kind sendSelfKongMsg must send.
        boolean canOp = false;
        // 检查暗杠
        Card kongCard = CardGroup.findConcealedKong(myHands);
        if (kongCard != null) {
            OpCard = kongCard.getCode();
            OpSrc = 0;
            canOp = true;
        }
        // 检查补杠
        if (!canOp) {
            Card addedKong = CardGroup.findAddedKong(myHands, showHands[GameScreen.iMeSeat], null, mahjongCard);
            if (addedKong != null) {
                OpCard = addedKong.getCode();
                OpSrc = 1;
                canOp = true;
            }
        }
        if (canOp) {
            operating = true;
            operatingType = 0;
            operatingIndex = 1;
            // Slot 0 is kept, so a hu already found by checkHu stays selectable while pung and chi
            // are forced off. The cursor starts on kong even when hu is also open.
            for (int i = 1; i < operatingReady.length; i++) {
                operatingReady[i] = i == 1;
            }
        }
    }

    /**
     * 收到摸牌事件
     */
    private final void onDrawCard(Message message) {
        // Handles 514, the turn moving to a seat that draws from the wall. The drawn tile is read
        // from new only when this seat is the drawer; for other seats only the turn marker moves.
        leaveCardCount--;
        GameScreen.iLastGetCardSeat = Integer.parseInt(message.getString("idx"));
        reSetOp();
        if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
            // vcard is compared with the hand before the drawn tile is added: 13 in hand with
            // vcard 13 goes ahead. Any mismatch sends '25&' for a full restore and leaves the draw
            // unapplied.
            if (message.getInt("vcard") > 0 && message.getInt("vcard") != myHands.size()) {
                MainCanvas.getInstance().send("25&");
                return;
            }
            String szCard = message.getString("new");
            Card drawnCard = new Card(szCard);
            CardGroup.insertSorted(myHands, drawnCard);
            setNewCard(message, drawnCard);
        }
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * 开局发牌
     */
    protected final void onGameStart(Message message) {
        init();
        // The wall left after the deal is 136 tiles, minus 13 for each non-dealer and 14 for the
        // dealer: 83 with four players and 109 with two.
        leaveCardCount = 136 - (GameScreen.iPlayerCount - 1) * 13 - 14;
        turnTimeLimit = Integer.parseInt(message.getString("ChuPaiMaxDelay"));
        dealerSeat = Integer.parseInt(message.getString("zhuang"));
        // The dealer holds the first turn, so it discards without drawing.
        GameScreen.iLastGetCardSeat = dealerSeat;
        GameScreen.iMeSeat = message.getInt("myTurn");
        // The stage number is parsed and discarded, but a malformed value still throws
        // NumberFormatException.
        Integer.parseInt(message.getString("curstageno"));
        String hands = message.getString("card");
        // 庄家 14 张，其余 13 张
        int count = GameScreen.iMeSeat == dealerSeat ? 14 : 13;
        // The dealer receives 14 codes and the others 13; splitCards expects exactly that many.
        String[] szCards = new String[count];
        splitCards(hands, szCards, count);
        myHands.removeAllElements();
        for (int i = 0; i < count; i++) {
            Card card = new Card(szCards[i]);
            CardGroup.insertSorted(myHands, card);
        }
        // The dealer's fourteenth card counts as drawn: the last sorted card is flagged new and
        // checked for hu and kong.
        if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
            setNewCard(message, (Card) myHands.elementAt(myHands.size() - 1));
        }
        GameScreen.cStatus = 102;
        GameScreen.StartTime = turnTimeLimit;
        GameScreen.refresh();
    }

    /**
     * Labels a seat relative to this one: 本 for this seat, 下 for the next, 上 for the previous and
     * 对 for the opposite. With four players, a later test overrides an earlier one, and a seat
     * matching none, such as -1, gets an empty string, which drawMain treats as no active seat.
     */
    private final String getSeatLabel(int i) {
        String yourSite = "";
        if (i == GameScreen.iMeSeat) {
            yourSite = "本";
        } else if (GameScreen.iPlayerCount == 4) {
            // 四人模式:判断其它方向
            if (i % 2 == GameScreen.iMeSeat % 2 && i != GameScreen.iMeSeat) {
                yourSite = "对";
            }
            if (GameScreen.nextSeat(GameScreen.iMeSeat) == i) {
                yourSite = "下";
            }
            if (GameScreen.nextSeat(i) == GameScreen.iMeSeat) {
                yourSite = "上";
            }
        } else if (i != GameScreen.iMeSeat) {// 两人模式对家
            yourSite = "对";
        }
        return yourSite;
    }

    /**
     * 获取牌在对应玩家手上的水平坐标
     * 
     * @param UserOff
     *            玩家偏移（0=自己 1=下家 2=对家 3=上家，两人时 1 为对家）
     * @param CardIndex
     *            牌索引
     */
    private final int getCardx(int UserOff, int CardIndex) {
        // Offset 1 in a four-player game is the right-hand pair of columns: the first five cards
        // sit one spacing in from the edge, the rest against it.
        if (UserOff == 1 && GameScreen.iPlayerCount == 4) {
            if (CardIndex < 5)
                return MainCanvas.FRAME_WIDTH - cardSpaceX * 2 - 1;
            return MainCanvas.FRAME_WIDTH - cardSpaceX - 1;
        }
        // The opposite seat uses two rows. Indices 0-5 are centred as a row of six; from index 6
        // the cards run along a nine-slot row from its second slot. With spacing 13, index 0 is at
        // (W-78)/2 and index 6 at 13+(W-117)/2.
        if (UserOff == 2 || (UserOff == 1 && GameScreen.iPlayerCount == 2)) {
            int cardOff = 6;
            if (CardIndex < 6)
                return CardIndex * cardSpaceX + (MainCanvas.FRAME_WIDTH - cardSpaceX * cardOff) / 2;
            return (CardIndex - cardOff + 1) * cardSpaceX
                    + (MainCanvas.FRAME_WIDTH - cardSpaceX * 9) / 2;
        }
        // The left seat mirrors the right: the first five cards sit one spacing in from x=1, the
        // rest at the edge.
        if (UserOff == 3) {
            if (CardIndex < 5)
                return cardSpaceX + 1;
            return 1;
        }
        // This seat's own cards use the small base width and shift 3 pixels left: with width w,
        // index 0 is at (W-6w)/2-3 and index 6 at w+(W-9w)/2-3.
        int cardOff = 6;
        if (CardIndex < cardOff)
            return CardIndex * cardWidthS + (MainCanvas.FRAME_WIDTH - cardWidthS * cardOff) / 2 - 3;
        return (CardIndex - cardOff + 1) * cardWidthS
                + (MainCanvas.FRAME_WIDTH - cardWidthS * 9) / 2 - 3;
    }

    /**
     * 获取牌在对应玩家手上的垂直坐标
     * 
     * @param UserOff
     *            玩家偏移
     * @param CardIndex
     *            牌索引
     */
    private final int getCardy(int UserOff, int CardIndex) {
        // For the opposite seat the first six cards take the lower row, one spacing plus 1 down,
        // and later cards the top row at y=1.
        if (UserOff == 2 || (UserOff == 1 && GameScreen.iPlayerCount == 2)) {
            if (CardIndex < 6)
                return cardSpaceY + 1;
            return 1;
        }
        // This seat's first six cards take the upper of two small-base rows, and the rest the
        // bottom row, 1 pixel above the frame edge.
        if (UserOff == 0) { // 当前玩家
            if (CardIndex < 6)
                return MainCanvas.FRAME_HEIGHT - cardHeightS * 2 - 3;
            return MainCanvas.FRAME_HEIGHT - cardHeightS - 1;
        }
        // 左右两侧玩家
        if (CardIndex < 5)
            return (2 + CardIndex) * cardSpaceX + 1;
        // Side seats stack down the screen with cardSpaceX as the step. Indices 0-4 start two
        // steps down; from index 5 the second column restarts at one step, so index 5 lands at
        // cardSpaceX+3.
        return (1 + CardIndex - 5) * cardSpaceX + 3;
    }

    /**
     * Walks the other seats from the next one by (m+1)%iPlayerCount. seat counts up 1, 2, 3 and is
     * the layout offset passed to getCardx and getCardy.
     */
    private final void drawOtherMahjong(Graphics g) {
        int m = (GameScreen.iMeSeat + 1) % GameScreen.iPlayerCount;
        int seat = 1;
        try {
            while (m != GameScreen.iMeSeat) { // 遍历其他玩家
                // 手牌数量 = (4 - 亮出牌组数) * 3 + 1，轮到该玩家时再加一张
                int cardsNum = (4 - showHands[m].size()) * 3 + (GameScreen.iLastGetCardSeat == m ? 2 : 1);
                for (int i = 0; i < cardsNum; i++) {
                    // Only backs are drawn (front false), so the card passed just has to be
                    // non-null, and this seat's first card serves. With an empty own hand,
                    // elementAt throws, and the catch stops drawing the remaining seats.
                    drawCard((Card) myHands.elementAt(0), g,
                            getCardx(seat, i), getCardy(seat, i), true, false, false);
                }
                // 绘制已亮出的牌组
                for (int j = 0; j < showHands[m].size(); j++) {
                    drawHand(g, (CardGroup) showHands[m].elementAt(j), seat, cardsNum);
                    // Each group takes three slots, kongs included, matching drawHand.
                    cardsNum += 3;
                }
                m = (m + 1) % GameScreen.iPlayerCount;
                seat++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills szcards with the first num ';'-separated pieces of CardList, so 'a;b;c' with num 3
     * gives a, b and c. The piece after the last ';' takes the rest of the string, and the caller
     * sizes the array.
     */
    final void splitCards(String CardList, String[] szcards, int num) {
        int i = 0;
        for (int j = 0; j < num; j++) {
            int k = CardList.indexOf(';', i);
            if (k == -1)
                szcards[j] = CardList.substring(i);
            else {
                szcards[j] = CardList.substring(i, k);
            }
            i = k + 1;
        }
    }

    /**
     * 标记新摸的牌并检查可执行的操作
     * 
     * @param MahjongCard
     *            摸上来的新牌
     */
    final void setNewCard(Message message, Card MahjongCard) {
        // Clearing first leaves this card as the only one flagged new, which drawMyCards and
        // getSelectedCard rely on.
        clearMahjongSelection();
        MahjongCard.isNew = true;
        newCard = MahjongCard;
        // The last slot normally reaches the new card, since getSelectedCard falls back to it once
        // the index passes the ordinary cards.
        selectLastCard();
        // 检查胡
        checkHu(message);
        // 检查暗杠/补杠
        checkKong(message, MahjongCard);
    }

    /**
     * 游标移到最后一张牌
     */
    private final void selectLastCard() {
        // Example: 14 cards give page 1 with 8 slots from getPageSize, so the cursor goes to 7,
        // flat index 13; 5 cards give page 0, cursor 4.
        CurrentPageIndex = getPageCount() - 1;
        if (CurrentPageIndex < 0) {
            CurrentPageIndex = 0;
        }
        CursorPos = getPageSize() - 1;
    }

    /**
     * Drops every new flag and the newCard reference; reSetOp also calls this, so closing a menu
     * removes the new-card slot until a later setNewCard.
     */
    private final void clearMahjongSelection() {
        for (int i = 0; i < myHands.size(); i++) {
            Card c = (Card) myHands.elementAt(i);
            c.isNew = false;
        }
        newCard = null;
    }

    /**
     * Runs on each paint from drawMyCards and sets selected on the cards the highlighted menu
     * entry would use, so they are drawn raised. Flags are reset only while the menu is open; with
     * it closed, drawMyCards ignores them.
     */
    private final void markOpCards() {
        if (!operating) {
            return;
        }
        int pengCount = 0;
        for (int i = 0; i < myHands.size(); i++) {
            Card myHand = (Card) myHands.elementAt(i);
            myHand.selected = false;
            if (operatingType == 0) {
                if (operatingIndex == 1) {
                    // 自己摸牌的暗杠/补杠
                    if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
                        // For a kong after one's own draw, every card whose code equals OpCard is
                        // raised.
                        if (myHand.getCode().equals(OpCard)) {
                            myHand.selected = true;
                        }
                    } else { // 杠别人的弃牌
                        // For a kong of a discard, every copy equal to cardDeskTop is raised.
                        if (myHand.equals(cardDeskTop)) {
                            myHand.selected = true;
                        }
                    }
                } else if (operatingIndex == 2) { // 碰别人的弃牌
                    // pengCount limits the raise to two copies even when three are held.
                    if (myHand.equals(cardDeskTop) && pengCount < 2) {
                        myHand.selected = true;
                        pengCount++;
                    }
                }
            } else { // 吃法菜单
                // Matching by position means one card per neighbour is raised when duplicates are
                // held; indexOf picks the first copy and lastIndexOf the last.
                if (operatingIndex == 0) { // 弃牌为顺子首张
                    Card m1 = cardDeskTop.next();
                    Card m2 = cardDeskTop.after(2);
                    if (i == myHands.indexOf(m1)) {
                        myHand.selected = true;
                    }
                    if (i == myHands.indexOf(m2)) {
                        myHand.selected = true;
                    }
                } else if (operatingIndex == 1) { // 弃牌为顺子中间张
                    Card m1 = cardDeskTop.prev();
                    Card m2 = cardDeskTop.next();
                    if (i == myHands.lastIndexOf(m1)) {
                        myHand.selected = true;
                    }
                    if (i == myHands.indexOf(m2)) {
                        myHand.selected = true;
                    }
                } else if (operatingIndex == 2) { // 弃牌为顺子末张
                    Card m1 = cardDeskTop.prev();
                    Card m2 = cardDeskTop.before(2);
                    if (i == myHands.lastIndexOf(m1)) {
                        myHand.selected = true;
                    }
                    if (i == myHands.lastIndexOf(m2)) {
                        myHand.selected = true;
                    }
                }
            }
        }
    }

    /**
     * 绘制玩家头像、动作标记和提示框
     */
    public final void drawPlayerInfo(Graphics g, int site) {
        // Nothing is drawn for a negative seat or a seat whose user id is missing or negative, and
        // any exception during that check also returns.
        if (site < 0) {
            return;
        }
        try {
            if (GameScreen.seatUserIds == null || GameScreen.seatUserIds.length <= site || GameScreen.seatUserIds[site] < 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        int headX = 0;
        int headY = 0;
        int boxX = 0;
        int boxWidth = 0;
        int boxY = 0;
        int boxHeight = 0;
        int markX = 0;
        int markY = 0;
        // The box fits the widest line plus 2 pixels on each side; its height is the line count
        // times the font height plus 4.
        if (GameScreen.toastLineCount > 0) {
            int stringWidth = g.getFont().stringWidth(GameScreen.toastLine1);
            if (GameScreen.toastLine2 != null) {
                stringWidth = Math.max(g.getFont().stringWidth(GameScreen.toastLine2), stringWidth);
            }
            if (GameScreen.toastLine3 != null) {
                stringWidth = Math.max(g.getFont().stringWidth(GameScreen.toastLine3), stringWidth);
            }
            boxWidth = stringWidth + 4;
            boxHeight = g.getFont().getHeight() * GameScreen.toastLineCount + 4;
        }
        // This seat's avatar is centred at the bottom, with the toast box and mark stacked above
        // it.
        if (site == GameScreen.iMeSeat) {
            headX = (MainCanvas.FRAME_WIDTH - GameScreen.avatarStripWidth / 8) / 2;
            headY = MainCanvas.FRAME_HEIGHT - GameScreen.avatarHeight - 2;
            boxX = (MainCanvas.FRAME_WIDTH - boxWidth) / 2;
            boxY = headY - boxHeight;
            markX = (MainCanvas.FRAME_WIDTH - markWidth) / 2;
            markY = headY - markHeight - 2;
        } else if (GameScreen.iPlayerCount == 4 && site == (GameScreen.iMeSeat + 1) % GameScreen.iPlayerCount) {
            headX = MainCanvas.FRAME_WIDTH - GameScreen.avatarStripWidth / 8;
            headY = (MainCanvas.FRAME_HEIGHT - GameScreen.avatarHeight) / 2;
            boxX = headX - boxWidth - 2;
            boxY = headY;
            markX = headX - GameScreen.avatarStripWidth / 8 - 2;
            markY = (MainCanvas.FRAME_HEIGHT - markHeight) / 2;
        } else if (GameScreen.iPlayerCount != 2 && site != (GameScreen.iMeSeat + 2) % GameScreen.iPlayerCount) {
            // The previous seat is on the left, and its box and mark sit to its right. A seat that
            // is neither previous nor opposite keeps every position at 0.
            if (site == (GameScreen.iMeSeat - 1 + GameScreen.iPlayerCount) % GameScreen.iPlayerCount) {
                headX = 0;
                headY = (MainCanvas.FRAME_HEIGHT - GameScreen.avatarHeight) / 2;
                boxX = GameScreen.avatarStripWidth / 8 + 2;
                boxY = headY;
                markX = GameScreen.avatarStripWidth / 8 + 2;
                markY = (MainCanvas.FRAME_HEIGHT - markHeight) / 2;
            }
        } else {
            // The opposite seat, and the other seat of a two-player game, is drawn at top centre,
            // with box and mark below the avatar.
            headX = (MainCanvas.FRAME_WIDTH - GameScreen.avatarStripWidth / 8) / 2;
            headY = 0;
            boxX = (MainCanvas.FRAME_WIDTH - boxWidth) / 2;
            boxY = GameScreen.avatarHeight + 2;
            markX = (MainCanvas.FRAME_WIDTH - markWidth) / 2;
            markY = boxY;
        }
        GameScreen.drawAvatar(g, site, headX, headY);
        // The mark needs a positive cStatus, so it never appears on the waiting screen, which runs
        // with -2.
        if (GameScreen.cStatus > 0 && actionMarkFrame >= 0) {
            GameScreen.drawFrame(g, imgActionMark, markX, markY, 4, 1, actionMarkFrame, 0);
        }
        if (GameScreen.toastLineCount <= 0) {
            return;
        }
        GameScreen.drawBox(g, boxX, boxY, boxWidth, boxHeight);
        g.setColor(0);
        int x = boxX + 2;
        int y = boxY + 2;
        // Each line is drawn only within toastLineCount and only if non-null, and y moves down one
        // font height per line drawn.
        if (GameScreen.toastLineCount > 0 && GameScreen.toastLine1 != null) {
            g.drawString(GameScreen.toastLine1, x, y, Graphics.LEFT | Graphics.TOP);
            y += g.getFont().getHeight();
        }
        if (GameScreen.toastLineCount > 1 && GameScreen.toastLine2 != null) {
            g.drawString(GameScreen.toastLine2, x, y, Graphics.LEFT | Graphics.TOP);
            y += g.getFont().getHeight();
        }
        if (GameScreen.toastLineCount > 2 && GameScreen.toastLine3 != null) {
            g.drawString(GameScreen.toastLine3, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 在庄家一侧画“东”字标记
     */
    final void paintZhuangjiaFlag(Graphics g) {
        // Marks the dealer's side with 东 unless this seat is the dealer: right edge for the next
        // seat, left edge for the previous one, and the top-left corner for the opposite seat or a
        // two-player game.
        int x = 0;
        int y = 0;
        if (dealerSeat == GameScreen.iMeSeat) {
            return;
        }
        if (GameScreen.iPlayerCount != 2 && (dealerSeat % 2 != GameScreen.iMeSeat % 2 || dealerSeat == GameScreen.iMeSeat)) {
            if (GameScreen.nextSeat(GameScreen.iMeSeat) == dealerSeat) {
                x = MainCanvas.FRAME_WIDTH - 12;
                y = MainCanvas.FRAME_HEIGHT / 2;
            } else if (GameScreen.nextSeat(dealerSeat) == GameScreen.iMeSeat) {
                x = 12;
                y = MainCanvas.FRAME_HEIGHT / 2;
            }
        } else {
            x = 1;
            y = 1;
        }
        g.setColor(0, 0, 0);
        g.drawString("东", x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Painting order puts the menu over the hand and pile. The play button appears only on pointer
     * devices, on this seat's turn, with the menu closed.
     */
    private final void drawMain(Graphics g) {
        String yourSite;
        g.setColor(255, 0, 0);
        int y = MainCanvas.FRAME_HEIGHT - 1;
        // On pointer devices the wind label is lifted to sit just above the idle button.
        if (MainCanvas.hasPointer)
            y = GameScreen.IdleY - 1;
        g.drawString(getSeatWindName(), 1, y, Graphics.LEFT | Graphics.BOTTOM);
        paintZhuangjiaFlag(g);
        drawMyCards(g);// 我的牌
        drawDesktopCards(g);// 桌面打出的牌
        if (operating)// 当需要操作的时候
        {
            drawOpDlg(g);
        }
        if (MainCanvas.hasPointer && GameScreen.iLastGetCardSeat == GameScreen.iMeSeat && !operating)
            g.drawImage(imgPlayButton, playButtonX, playButtonY, Graphics.LEFT | Graphics.TOP);
        if (MainCanvas.hasPointer)
            g.drawImage(GameScreen.imgIdle, GameScreen.IdleX, GameScreen.IdleY, Graphics.LEFT | Graphics.TOP); // 挂起

        yourSite = getSeatLabel(GameScreen.iLastGetCardSeat);
        String string;
        if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {
            g.setColor(255, 0, 0);
            string = "请出牌!";
        } else {
            g.setColor(0, 0, 0);
            if (GameScreen.iLastGetCardSeat > -1 && yourSite != null && yourSite.length() > 0)
                string = yourSite + "家出牌....";
            else
                string = "请等待....";
        }
        // The countdown is appended only while positive, for example 请出牌!(45).
        if (GameScreen.StartTime > 0)
            string = string + "(" + GameScreen.StartTime + ")";

        // The status text sits 3 pixels above bottomY, the top of this seat's hand area.
        g.drawString(string, MainCanvas.FRAME_WIDTH / 2, bottomY - 3,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Ordinary cards are laid out first in hand order, then the new card in the next slot nudged 2
     * pixels right, then shown groups at three slots each. With the menu closed, the card at the
     * cursor's flat index is raised 3 pixels; with it open, the cards markOpCards selected are
     * raised instead.
     */
    private final void drawMyCards(Graphics g) {
        int i = 0;
        int j = 0;
        int CardIndex = 0;
        markOpCards();
        // 绘制手牌
        for (j = 0; j < myHands.size(); j++) {
            i = getCardx(0, CardIndex);
            int k = getCardy(0, CardIndex);
            Card mahjongcard = (Card) myHands.elementAt(j);
            if (!mahjongcard.isNew) {
                if (!operating) {
                    if (CardIndex == CurrentPageIndex * 6 + CursorPos)
                        k -= 3;
                } else if (mahjongcard.selected)
                    k -= 3;
                drawCard(mahjongcard, g, i, k, true, true, true);
                CardIndex++;
            }
        }
        // 绘制新摸牌
        if (newCard != null) {
            i = getCardx(0, CardIndex);
            int k = getCardy(0, CardIndex);
            i += 2;
            if (!operating) {
                if (CardIndex == CurrentPageIndex * 6 + CursorPos) {
                    k -= 3;
                }
            } else if (newCard.selected)
                k -= 3;
            drawCard(newCard, g, i, k, true, true, true);
            CardIndex++;
        }
        // 绘制已亮出的牌组
        for (j = 0; j < showHands[GameScreen.iMeSeat].size(); j++) {
            drawHand(g, (CardGroup) showHands[GameScreen.iMeSeat].elementAt(j), 0, CardIndex);
            CardIndex += 3;
        }
    }

    // --- 画牌面 ---

    /**
     * 画牌面
     * 
     * @param mahjongCard
     *            要画的牌
     * @param g
     *            画布
     * @param x
     *            坐标x
     * @param y
     *            坐标y
     * @param vertical
     *            是否竖排排列
     * @param front
     *            是否画正面
     * @param small
     *            是否使用小号牌图
     */
    public final void drawCard(Card mahjongCard, Graphics g, int x, int y,
                                boolean vertical, boolean front, boolean small) {
        // In each set, 34 is the upright base, 35 the upright back, 36 the sideways base and 37
        // the sideways back. A face is drawn over its base 1 pixel in from the left.
        if (mahjongCard == null) {
            return;
        }
        Image[] imgs = imgBigCards;
        if (small)
            imgs = imgCards;

        if (vertical) {// 竖装牌
            if (front) {// 画正面
                g.drawImage(imgs[34], x, y, Graphics.LEFT | Graphics.TOP);
                // Base height minus face height minus 1 seats the upright face at the bottom of
                // its base; every face in a set is assumed to share imgs[0]'s height.
                g.drawImage(getCardImage(mahjongCard, small), x + 1,
                        y + imgs[34].getHeight() - imgs[0].getHeight() - 1,
                        Graphics.LEFT | Graphics.TOP);
            } else {// 画背面
                g.drawImage(imgs[35], x, y, Graphics.LEFT | Graphics.TOP);
            }
        } else {// 横装牌
            if (front) {
                g.drawImage(imgs[36], x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(getCardImage(mahjongCard, small), x + 1, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(imgs[37], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * This seat's groups use the small set and other seats' groups the large set. Every group,
     * kongs included, fills three slots from index; a group that is not a kong, pung or chow draws
     * nothing.
     */
    private final void drawHand(Graphics g, CardGroup hand, int userOff, int index) {
        boolean small = false;
        if (hand == null)
            return;
        if (userOff == 0) {
            small = true;
        }
        if (hand.isKong() || hand.isPung() || hand.isChow()) {// 杠、碰、吃牌组都画三张
            Card card = hand.getCard(0);// 取第一张牌
            for (int i = 0; i < 3; i++) {
                // A pung or kong repeats its first tile, while a chow takes its tiles one by one.
                if (i > 0 && hand.isChow())// 吃牌组逐张取牌
                    card = hand.getCard(i);
                int x = getCardx(userOff, index + i) + 1;
                int y = getCardy(userOff, index + i) + 1;
                // A kong whose kongType is not -1 draws three backs, with a face over the middle
                // one.
                if (hand.isKong() && hand.kongType != -1) {// 杠：只亮出中间一张
                    drawCard(card, g, x, y, false, false, small);
                    if (i == 1) {
                        drawCard(card, g, x, y, false, true, small);
                    }
                } else {
                    drawCard(card, g, x, y, false, true, small);
                }
            }
        }
    }

    /**
     * The grid starts two spacings plus 8 pixels in on each axis, which is 4 pixels inside the
     * frame from drawTableBorder.
     */
    private final void drawDesktopCards(Graphics g) {
        // 绘制桌面牌，超出行列数时只显示最后几行
        int skip = 0;
        if (desktopCards.size() > dtCardColumnCount * dtCardRowCount) {
            skip = desktopCards.size() - dtCardColumnCount * dtCardRowCount;
            // Rounds the skip up to a whole row so the grid keeps its column alignment. With 5
            // columns and 3 rows, 17 cards give 2, which rounds to 5 and leaves 12 shown. 20 cards
            // give 5, already a whole row, which stays 5 and leaves 15 shown.
            skip += (dtCardColumnCount - skip % dtCardColumnCount) % dtCardColumnCount;
        }
        for (int i = skip; i < desktopCards.size(); i++) {
            // Example with 5 columns: pile position 7 after the skip lands in column 2 of row 1.
            int x = 8 + (2 + (i - skip) % dtCardColumnCount) * cardSpaceX;
            int y = 8 + (2 + (i - skip) / dtCardColumnCount) * cardSpaceY;
            drawCard((Card) desktopCards.elementAt(i), g, x, y, false, true, false);
        }
    }

    /**
     * The main menu draws hu, kong, pung and chi, greyed when not ready, then cancel in the fifth
     * place. The arrow is centred above the entry at operatingIndex.
     */
    private final void drawOpDlg(Graphics g) {
        int i;
        if (operatingType == 0) {
            // 主菜单：胡、杠、碰、吃，不可用的画灰色图标
            for (i = 0; i < 4; i++) {
                g.drawImage(operatingReady[i] ? imgOpDlg[0][i] : imgOpDlg[2][i],
                        i * opOffset + opLeftX, opY,
                        Graphics.LEFT | Graphics.TOP);
            }
            // 取消操作
            g.drawImage(imgOpDlg[0][4], 4 * opOffset + opLeftX, opY, Graphics.LEFT | Graphics.TOP);

            g.drawImage(imgCursorOp,
                    operatingIndex * opOffset + opLeftX
                            + (opOffset - imgCursorOp.getWidth()) / 2,
                    opY - imgCursorOp.getHeight(), Graphics.LEFT | Graphics.TOP);
            return;
        }
        // 吃牌操作面板
        for (i = 0; i < 3; i++) {
            // Chi icons are read in reverse, so entry 0 shows chi icon 2; cancel reuses the main
            // menu's fifth icon.
            g.drawImage(chiReady[i] ? imgOpDlg[1][2 - i] : imgOpDlg[3][2 - i],
                    i * opOffset + chiX, opY, Graphics.LEFT | Graphics.TOP);
        }
        // 取消操作
        g.drawImage(imgOpDlg[0][4], 3 * opOffset + chiX, opY, Graphics.LEFT | Graphics.TOP);

        g.drawImage(imgCursorOp,
                operatingIndex * opOffset + chiX
                        + (opOffset - imgCursorOp.getWidth()) / 2,
                opY - imgCursorOp.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sets the loaded flag first, then slices the sheets into the image arrays and derives the
     * layout sizes from image dimensions. bottomY and the pile grid depend on cardHeightS and
     * cardSpaceX, so they must be computed after those sheets are read.
     */
    private final void loadResources() {
        resourcesLoaded = true;
        // 加载大号牌面图 s.png，9列4行
        Image imgall = MainCanvas.loadImage(GameScreen.resourcePath + "s.png");
        cardWidth = imgall.getWidth() / 9;
        cardHeight = imgall.getHeight() / 4;
        // Spacing adds 2 pixels across and 1 down between large tiles, and the pile, borders and
        // side seats all use it.
        cardSpaceX = cardWidth + 2;
        cardSpaceY = cardHeight + 1;
        for (int i = 0; i < 34; i++) {
            Image imgCard = Image.createImage(cardWidth, cardHeight);
            // The sheet shifts left by the column and up by the row. Tile 13 is column 4, row 1,
            // which gives an offset of (-4w, -h).
            imgCard.getGraphics().drawImage(imgall, -(i % 9) * cardWidth, -(i / 9) * cardHeight,
                    Graphics.LEFT | Graphics.TOP);
            imgBigCards[i] = imgCard;
        }
        // 加载小号牌面图 b.png，9列4行
        Image imgSmall = MainCanvas.loadImage(GameScreen.resourcePath + "b.png");
        smallCardWidth = imgSmall.getWidth() / 9;
        smallCardHeight = imgSmall.getHeight() / 4;
        for (int i = 0; i < 34; i++) {
            Image imgCard = Image.createImage(smallCardWidth, smallCardHeight);
            imgCard.getGraphics().drawImage(imgSmall, -(i % 9) * smallCardWidth, -(i / 9) * smallCardHeight,
                    Graphics.LEFT | Graphics.TOP);
            imgCards[i] = imgCard;
        }

        // 加载大号底板与牌背 zf.png：左半底板，右半牌背
        Image imgBack = MainCanvas.loadImage(GameScreen.resourcePath + "zf.png");
        // The left half of zf.png is the base and the right half the back; the large set reuses
        // both for the sideways slots 36 and 37.
        imgBigCards[34] = Image.createImage(imgBack.getWidth() / 2, imgBack.getHeight());
        imgBigCards[34].getGraphics().drawImage(imgBack, 0, 0, Graphics.LEFT | Graphics.TOP);

        imgBigCards[35] = Image.createImage(imgBack.getWidth() / 2, imgBack.getHeight());
        imgBigCards[35].getGraphics().drawImage(imgBack, -imgBack.getWidth() / 2, 0,
                Graphics.LEFT | Graphics.TOP);
        imgBigCards[36] = imgBigCards[34];
        imgBigCards[37] = imgBigCards[35];

        // 加载小号底板与牌背 base.png（索引34-37）
        Image imgBase = MainCanvas.loadImage(GameScreen.resourcePath + "base.png");
        // base.png has four equal cells, whose size becomes cardWidthS and cardHeightS, used for
        // this seat's rows and the result grid.
        int w = imgBase.getWidth() / 4;
        int h = imgBase.getHeight();
        cardWidthS = w;
        cardHeightS = h;
        for (int i = 0; i < 4; i++) {
            Image imgCard = Image.createImage(w, h);
            // The four cells fill 34-37 in drawCard's order: vertical base, vertical back,
            // horizontal base, horizontal back.
            imgCard.getGraphics().drawImage(imgBase, -i * w, 0,
                    Graphics.LEFT | Graphics.TOP);
            imgCards[34 + i] = imgCard;
        }
        // 加载操作菜单图标 action.png，共 16 格
        Image actionImg = MainCanvas.loadImage(GameScreen.resourcePath + "action.png");
        // Sixteen equal icon cells. opY centres a band twice the icon height and puts the icons in
        // its upper half; opLeftX centres five icons and chiX four.
        opOffset = actionImg.getWidth() / 16;
        opHeight = actionImg.getHeight();
        opY = (MainCanvas.FRAME_HEIGHT - 2 * opHeight) / 2;
        opLeftX = (MainCanvas.FRAME_WIDTH - 5 * opOffset) / 2; // 5个操作按钮
        chiX = (MainCanvas.FRAME_WIDTH - 4 * opOffset) / 2; // 4个吃操作按钮
        Image[] icons = new Image[16];
        for (int i = 0; i < 16; i++) {
            icons[i] = Image.createImage(opOffset, opHeight);
            icons[i].getGraphics().drawImage(actionImg, -opOffset * i, 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        // 切为4组: [0]操作(5张) [1]吃法(3张) [2]操作灰(5张) [3]吃法灰(3张)
        int[] groupBounds = new int[] { 0, 5, 8, 13, 16 };
        int n = 0;
        for (int k = 0; k < 4; k++) {
            int cnt = 0;
            while (cnt < groupBounds[k + 1] - groupBounds[k]) {
                imgOpDlg[k][cnt] = icons[n];
                cnt++;
                n++;
            }
        }
        // 箭头图 操作菜单光标
        imgCursorOp = MainCanvas.loadImage(GameScreen.resourcePath + "arrow.png");
        // 动作标记图，4帧
        imgActionMark = MainCanvas.loadImage(GameScreen.resourcePath + "starx.png");
        markWidth = imgActionMark.getWidth() / 4;
        markHeight = imgActionMark.getHeight();
        // 出牌按钮图
        if (MainCanvas.hasPointer) {
            imgPlayButton = MainCanvas.loadImage(GameScreen.resourcePath + "play.png");
            playButtonWidth = imgPlayButton.getWidth();
            playButtonX = MainCanvas.FRAME_WIDTH / 2 - playButtonWidth / 2;
            // The play button sits 3 pixels below the menu band, centred.
            playButtonY = opY + opHeight + 3;
        }

        // 初始化自身手牌区域Y
        bottomY = getCardy(0, 0);
        // Both counts are clamped so the grid keeps at least 2 columns and 1 row. drawDesktopCards
        // divides and takes a modulo by the column count.
        dtCardColumnCount = (MainCanvas.FRAME_WIDTH - 10) / cardSpaceX - 5;
        // Example: a 176-pixel frame with spacing 13 gives 166/13 - 5 = 7 columns.
        if (dtCardColumnCount < 2)
            dtCardColumnCount = 2;
        // Rows count down to bottomY, so the pile stays above this seat's hand; with bottomY 150
        // and spacing 13, that gives 140/13 - 3 = 7 rows.
        dtCardRowCount = (bottomY - 10) / cardSpaceX - 3;
        if (dtCardRowCount < 1)
            dtCardRowCount = 1;
    }

    /**
     * Sets the frame and opens a zero-line toast on the seat, so drawToast draws that seat's
     * avatar and mark for three ticks without a text box.
     */
    private final void showActionMark(int off, int site) {
        actionMarkFrame = off;
        showPanel(site, 0, null, null, null);
        GameScreen.refresh();
    }

    /**
     * 移动操作菜单游标，跳过不可用的选项
     * 
     * @param direction
     *            +1 向右, -1 向左
     */
    private final void moveCursor(int direction) {
        // Steps in direction, wrapping, until it reaches a ready option or the last entry; since
        // that entry always stops the loop, it ends within one lap. Example: hu and pung ready,
        // cursor on cancel, +1 wraps to 0 and stops; -1 from 0 wraps to 4.
        if (operatingType == 0) {
            while (true) {
                operatingIndex += direction;
                // 循环: 0 至 4
                if (operatingIndex >= 5)
                    operatingIndex = 0;
                if (operatingIndex < 0)
                    operatingIndex = 4;
                // 取消操作总是可用
                if (operatingIndex == 4)
                    return;
                // 仅在对应操作可用时停留
                if (operatingReady[operatingIndex])
                    return;
            }
        } else {
            while (true) {
                operatingIndex += direction;
                // 循环: 0 至 3
                if (operatingIndex >= 4)
                    operatingIndex = 0;
                if (operatingIndex < 0)
                    operatingIndex = 3;
                // 返回操作总是可用
                if (operatingIndex == 3)
                    return;
                // 仅在对应吃法可用时停留
                if (chiReady[operatingIndex])
                    return;
            }
        }
    }

    /**
     * 绘制胡牌结算
     */
    final void drawWinResult(Graphics g) {
        // Reads winSite, winScore, szResult and finalHand, which onShowResult fills before it sets
        // cStatus to -103.
        g.setColor(255, 255, 255);
        GameScreen.drawOutlinedText(g, getSeatLabel(winSite) + "家胡",
                MainCanvas.FRAME_WIDTH / 2, 1, Graphics.HCENTER | Graphics.TOP);
        int y = 1 + g.getFont().getHeight();
        g.drawString("总番值:" + winScore, 1, y, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < szResult.length; i++) {
            y += g.getFont().getHeight();
            g.drawString(szResult[i], 1, y, Graphics.LEFT | Graphics.TOP);
        }
        int bottom = MainCanvas.FRAME_HEIGHT - g.getFont().getHeight();
        // 每行8张
        int rows = finalHand.size() / 8;
        if (finalHand.size() % 8 > 0) {
            rows++;
        }
        int top = bottom - rows * cardHeightS;
        for (int i = 0; i < finalHand.size(); i++) {
            drawCard((Card) finalHand.elementAt(i), g, 1 + i % 8 * cardWidthS, top + i / 8 * cardHeightS, true, true, true);
        }
        GameScreen.drawOutlinedText(g, "任意键继续...", MainCanvas.FRAME_WIDTH / 2, MainCanvas.FRAME_HEIGHT - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * 绘制流局
     */
    final void drawDrawGame(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString("流 局", MainCanvas.FRAME_WIDTH / 2, MainCanvas.FRAME_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 绘制等待界面
     */
    final void drawWaiting(Graphics g) {
        // The status box's bottom edge lines up with the bottom of the menu band, and then every
        // seat's avatar is drawn.
        int boxWidth = g.getFont().stringWidth(GameScreen.statusText) + 4;
        int boxHeight = g.getFont().getHeight() + 4;
        int boxX = (MainCanvas.FRAME_WIDTH - boxWidth) / 2;
        int boxY = opY + opHeight - boxHeight;
        GameScreen.drawBox(g, boxX, boxY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawString(GameScreen.statusText, boxX + 2, boxY + 2, Graphics.LEFT | Graphics.TOP);
        if (MainCanvas.hasPointer) {
            g.drawImage(GameScreen.imgIdle, GameScreen.IdleX, GameScreen.IdleY, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < GameScreen.iPlayerCount; i++) {
            drawPlayerInfo(g, i);
        }
    }

    /**
     * 绘制桌面边框
     */
    final void drawTableBorder(Graphics g) {
        // The frame keeps two card spacings clear on the left, top and right, and above the bottom
        // it keeps two small-base rows plus 8 pixels for this seat's hand.
        int left = cardSpaceX * 2 + 4;
        int top = cardSpaceY * 2 + 4;
        int right = MainCanvas.FRAME_WIDTH - 2 * cardSpaceX - 3;
        int bottom = MainCanvas.FRAME_HEIGHT - 2 * cardHeightS - 3 - 5;
        g.setColor(255, 255, 0);
        g.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
    }

    /**
     * Clears with one fill colour and branches on cStatus: -2 waiting, -103 hu result, -104 drawn
     * game, 102 play. Any other state shows only the background.
     */
    public final void paintScreen(Graphics g) {
        g.setColor(2716939);
        g.fillRect(0, 0, MainCanvas.FRAME_WIDTH, MainCanvas.FRAME_HEIGHT);
        if (GameScreen.cStatus == -2) {
            drawTableBorder(g);
            drawWaiting(g);
            return;
        }
        if (GameScreen.cStatus == -103) {
            drawWinResult(g);
            return;
        }
        if (GameScreen.cStatus == -104) {
            drawDrawGame(g);
            return;
        }
        if (GameScreen.cStatus == 102) {
            drawTableBorder(g);
            drawOtherMahjong(g);
            drawMain(g);
            drawToast(g);
            return;
        }
    }

    final void drawToast(Graphics g) {
        if (GameScreen.cStatus <= 0) {
            return;
        }
        // A toast shows only during play, for a real seat and while ticks remain.
        if (GameScreen.ToastUserSite < 0) {
            return;
        }
        if (GameScreen.ToastShowTimes <= 0) {
            return;
        }
        drawPlayerInfo(g, GameScreen.ToastUserSite);
    }

    /**
     * Each call replaces the previous toast. ToastShowTimes 3 is the number of timerTask ticks
     * before it lapses, and lineCount 0 shows only the avatar and mark.
     */
    public final void showPanel(int site, int lineCount, String line1, String line2, String line3) {
        GameScreen.toastLineCount = lineCount;
        GameScreen.toastLine1 = line1;
        GameScreen.toastLine2 = line2;
        GameScreen.toastLine3 = line3;
        GameScreen.ToastUserSite = site;
        GameScreen.ToastShowTimes = 3;
        GameScreen.refresh();
    }

    /**
     * 响应按键操作
     * 
     * @param keyCode
     *            按键码
     * @param gameAction
     *            游戏动作
     */
    public final void handleKey(int keyCode, int gameAction) {
        // Any key first dismisses the current toast, so a warning such as the out-of-turn message
        // disappears on the next press.
        GameScreen.ToastUserSite = -1;
        GameScreen.ToastShowTimes = 0;
        GameScreen.toastLineCount = 0;
        switch (gameAction) {
            // Example: with 10 cards, UP from page 0 wraps to page 1, which has 4 slots, so cursor
            // 5 is clamped to 3.
            case Canvas.UP: // 上：翻到上一页
                if (!operating) {
                    CurrentPageIndex--;
                    if (CurrentPageIndex < 0) {
                        CurrentPageIndex = getPageCount() - 1;
                    }
                    if (CurrentPageIndex < 0)
                        CurrentPageIndex = 0;
                    if (CursorPos > getPageSize() - 1) // 修正游标位置，防止越界
                        CursorPos = getPageSize() - 1;
                    GameScreen.refresh();
                    return;
                }
                break;

            /*
             * 左：操作面板显示时移动菜单游标，否则移动手牌光标
             */
            case Canvas.LEFT:
                if (operating) {
                    moveCursor(-1);
                } else {
                    // Wraps within the current page: from position 0 it goes to the page's last
                    // slot.
                    CursorPos--;
                    if (CursorPos < 0)
                        CursorPos = getPageSize() - 1;// 左边到头就到右边
                }
                GameScreen.refresh();
                return;

            /*
             * 右：操作面板显示时移动菜单游标，否则移动手牌光标
             */
            case Canvas.RIGHT:
                if (operating) {
                    moveCursor(1);
                } else {
                    CursorPos++;
                    if (CursorPos >= getPageSize())
                        CursorPos = 0;// 右边到头就到左边
                }
                GameScreen.refresh();
                return;

            /*
             * 下：翻到下一页，操作面板显示时不响应
             */
            case Canvas.DOWN:
                if (!operating) {
                    // Wraps from the last page to page 0, then clamps the cursor to the new page's
                    // size.
                    CurrentPageIndex++;
                    if (CurrentPageIndex >= getPageCount())
                        CurrentPageIndex = 0;
                    if (CursorPos > getPageSize() - 1) // 修正游标位置，防止越界
                        CursorPos = getPageSize() - 1;
                    GameScreen.refresh();
                    return;
                }
                break;

            /*
             * 按确定键：操作面板显示时执行选中操作，否则出牌
             */
            case Canvas.FIRE:
                // Once a move succeeds, the send methods call reSetOp, which closes the menu so
                // the next FIRE plays a card.
                dealAction();
                break;

            default:
                return;
        }
    }

    /**
     * 按确定键：操作面板显示时执行选中的动作，否则出牌
     */
    private final void dealAction() {
        // The menu decides what FIRE means: the main menu and the chi menu each map operatingIndex
        // to their own actions.
        if (operating) { // 操作中
            if (operatingType == 0) {
                executeAction(operatingIndex);
                return;
            }
            // 吃法菜单
            executeChiAction(operatingIndex);
            return;
        }
        // 非操作中，确定键出牌
        playSelectedCard();
    }

    /**
     * 发送胡牌消息给服务器
     */
    private final void sendHuMsg() {
        // paosite -1 marks a hu on one's own draw. Otherwise it carries the seat holding the turn,
        // which onPlayMsg leaves at the discarder when another seat discards.
        GameScreen.StartTime = -1;
        reSetOp();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(519);
        stringbuffer.append("&paosite=");
        if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat)
            stringbuffer.append("-1");// 自摸
        else
            stringbuffer.append(GameScreen.iLastGetCardSeat);
        MainCanvas.getInstance().send(stringbuffer.toString());
        GameScreen.iLastGetCardSeat = -1;
        GameScreen.refresh();
    }

    /**
     * 执行主菜单动作（0胡 1杠 2碰 3吃 4过）
     */
    private final void executeAction(int index) {
        switch (index) {
            case 0:
                sendHuMsg();
                return;

            case 1:
                // Holding the turn means the kong comes from one's own draw; otherwise it claims
                // the last discard.
                if (GameScreen.iLastGetCardSeat == GameScreen.iMeSeat) {// 自己摸牌后暗杠/补杠
                    sendSelfKongMsg(newCard);
                    return;
                }
                sendGangMsg();// 杠别人的弃牌
                return;

            case 2:
                sendPengMsg();
                return;

            /*
             * 选择吃操作，切换到吃法菜单
             */
            case 3:
                // Opens the chi menu with the cursor on its back entry, then moveCursor(-1) tries
                // 2, 1 and 0 for the first ready run; with none ready, it wraps back to 3.
                operatingType = 1;
                operatingIndex = 3;
                moveCursor(-1);
                GameScreen.refresh();
                return;

            case 4:
                sendPass();
                return;

            default:
                return;
        }
    }

    private final void executeChiAction(int index) {
        switch (index) {
            case 0:
                sendCMsg(0);
                return;
            case 1:
                sendCMsg(1);
                return;
            case 2:
                sendCMsg(2);
                return;
            // The back entry returns to the main menu with the cursor on cancel rather than on
            // chi.
            case 3:
                // 返回主菜单
                operatingType = 0;
                operatingIndex = 4;
                GameScreen.refresh();
                return;
            default:
                return;
        }
    }

    /**
     * Counts every card, the new one included. More than six means two pages, and page 1 holds
     * everything past the sixth card, so it can have more than six slots, for example 8 with 14
     * cards.
     */
    public final int getPageCount() {
        // 不超过6张牌时只有1页
        if (myHands.size() <= 6)
            return 1;
        return 2;
    }

    public final int getPageSize() {
        // Any page other than 1, including the 100 that reSetOp sets, is sized as the first page.
        if (getPageCount() == 2 && CurrentPageIndex == 1) // 如果是2页，并且已经是第2页了
            return myHands.size() - 6;
        if (myHands.size() > 6)
            return 6;
        return myHands.size();
    }

    /**
     * 获取牌的图片
     * 
     * @param mahjongCard
     *            牌
     * @param small
     *            是否用小号牌图
     */
    public final Image getCardImage(Card mahjongCard, boolean small) {
        // Example: suit 1, rank 4 gives 13, the tile that loadResources cut from column 4, row 1.
        // Suits 3 and 4 start at 27 and 31, and any other suit gives null.
        if (mahjongCard == null)
            return null;
        Image[] img = imgBigCards;
        if (small)
            img = imgCards;
        if (mahjongCard.suit < 3) {
            return img[mahjongCard.suit * 9 + mahjongCard.rank];
        }
        if (mahjongCard.suit == 3) {
            return img[27 + mahjongCard.rank];
        }
        if (mahjongCard.suit == 4) {
            return img[31 + mahjongCard.rank];
        }
        return null;
    }

    /**
     * 按键分发：结算或流局界面按任意键离开，否则交给牌局处理
     */
    public final void onKeyEvent(int keyCode, int gameAction) {
        // On the result and drawn-game screens any key leaves to state -4 with sound 3; all other
        // states pass keys to handleKey.
        if (GameScreen.cStatus != -103 && GameScreen.cStatus != -104) {
            handleKey(keyCode, gameAction);
            return;
        }
        GameScreen.cStatus = -4;
        MainCanvas.playSound(3);
        GameScreen.refresh();
    }

    /**
     * 收到弃牌后的胡牌检查
     */
    private final void onDiscardHuCheck(Message message) {
        // A discard on which only hu is tested. idx is parsed only as a number check, the tile
        // becomes cardDeskTop and joins the pile, and without a hu a pass is sent at once. Unlike
        // onPlayMsg, it restarts no countdown and shows no toast.
        Integer.parseInt(message.getString("idx"));
        String szCard = message.getString("card");
        cardDeskTop = new Card(szCard);
        desktopCards.addElement(cardDeskTop);
        reSetOp();
        // 胡牌
        checkHu(message);
        if (!operating)
            sendPass();

        GameScreen.refresh();
    }

    /**
     * A drawn game: the turn is cleared, scores are updated and the screen moves to -104.
     */
    final void onResultMessage(Message message) {
        // 流局
        GameScreen.iLastGetCardSeat = -1;
        GameScreen.updateScores(message);
        MainCanvas.playSound(2);
        GameScreen.cStatus = -104;
        GameScreen.refresh();
    }

    /**
     * Rebuilds the table from a full snapshot, the reply to the '25&' request sent when hand sizes
     * disagree. The hand, pile and every seat's groups are cleared and refilled from the message.
     */
    private final void restoreState(Message message) {
        leaveCardCount = message.getInt("LeaveCardsCount");
        turnTimeLimit = message.getInt("ChuPaiMaxDelay");
        // 恢复牌局信息
        message.getInt("curStageNo");
        dealerSeat = message.getInt("ZhuangJia_Idx");
        GameScreen.cStatus = message.getInt("CurClientState");
        GameScreen.iLastGetCardSeat = message.getInt("CurwhosTurn");
        int iCurwhosTurnUseTime = message.getInt("CurwhosTurnUseTime");
        // The remaining countdown is the limit minus the time already used, for example 60 - 15 =
        // 45.
        GameScreen.StartTime = turnTimeLimit - iCurwhosTurnUseTime;
        GameScreen.iMeSeat = message.getInt("myTurn");
        // 恢复牌
        int myCardsCount = message.getInt("myCardsCount");
        myHands.removeAllElements();
        String[] szCards = new String[myCardsCount];
        splitCards(message.getString("myCards"), szCards, myCardsCount);
        for (int i = 0; i < szCards.length; i++) {
            Card card = new Card(szCards[i]);
            CardGroup.insertSorted(myHands, card);
        }
        // A 13-card hand gives index 12, page 2, position 0; getSelectedCard uses only the flat
        // index 6*2+0, which is the last card.
        setIndex(myHands.size() - 1);
        // 桌面牌
        int allOut = message.getInt("AllPlayOutCount");
        desktopCards.removeAllElements();
        String[] szOutcards = new String[allOut];
        splitCards(message.getString("AllPlayOutCardsList"), szOutcards, allOut);
        for (int i = 0; i < szOutcards.length; i++) {
            Card card = new Card(szOutcards[i]);
            desktopCards.addElement(card);
        }
        // 亮出的牌组
        for (int i = 0; i < showHands.length; i++) {
            showHands[i].removeAllElements();
            // A seat's groups come only when its count is positive: ',' separates groups and ';'
            // separates the codes within each.
            if (message.getInt("ShowHands" + i + "count") > 0) {
                // 牌组之间用','分隔，组内牌用';'分隔
                String showhandStr = message.getString("ShowHands" + i);
                Vector showhands = GameScreen.split(showhandStr, ',');
                for (int p = 0; p < showhands.size(); p++) {
                    Vector group = GameScreen.split((String) showhands.elementAt(p), ';');
                    showHands[i].addElement(new CardGroup(group, -1));
                }
            }
        }
    }

    /**
     * Routes by message id, and unknown ids are ignored. Ids 513 to 519 reuse the numbers sent for
     * discard, pass, pung, chi, self kong, exposed kong and hu, and an incoming 514 is handled as
     * the next seat's draw.
     */
    public final void processMsg(Message message) {
        switch (message.getId()) {
            case 25:
                restoreState(message);
                return;

            case 513:
                onPlayMsg(message);
                return;

            case 514:
                onDrawCard(message);
                return;

            case 515:
                onPengMsg(message);
                return;

            case 516:
                onChiMsg(message);
                return;

            case 517:
                onSelfKongMsg(message);
                return;

            case 518:
                onGangMsg(message);
                return;

            case 519:
                onShowResult(message);
                return;

            case 520:
                onDiscardHuCheck(message);
                return;

            case 521:
                onResultMessage(message);
                return;

            default:
                return;
        }
    }
}
