/*
 * Runs the whole client in MicroEmulator's headless mode and plays the server over a loopback
 * socket. Each test writes server lines, waits for the reader thread to dispatch them and presses
 * keys through the emulator's display. It then checks the lines the client sends back and the
 * static state of GameScreen and CardTableScreen. The emulator and socket are set up once for the
 * class, so all tests share one client and its static state, and each test begins by joining or
 * dealing. Waits are fixed sleeps, and reads from the client give up after five seconds.
 */
package game.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import common.GameScreen;
import common.MainCanvas;

/**
 * The jobs of the table, each run through the MIDlet in MicroEmulator's headless mode; the test
 * stands in for the game's server on a loopback socket.
 */
public class TableJobsTest {
    /**
     * Four players, with oneself in seat 1 and user ids 101 to 104 by seat.
     */
    static final String JOIN = "20&players=4&seat=1&uids=101;102;103;104";
    static BufferedReader fromClient;
    static OutputStream toClient;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // Port 0 picks a free port, and the backlog allows one pending connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        // Must be set before the MIDlet starts, because the canvas's reader thread reads the
        // property when it opens the connection.
        System.setProperty("mj.server", "socket://127.0.0.1:" + server.getLocalPort());
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.mj.MahjongMIDlet" });
        // Blocks until startApp has built the canvas and its thread has connected; it gives up
        // after 30 seconds.
        Socket client = server.accept();
        fromClient = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        toClient = client.getOutputStream();
        // From here on, each readLine waits at most five seconds, which assertClientSilent relies
        // on.
        client.setSoTimeout(5000);
        // Closing the listening socket leaves the accepted connection open.
        server.close();
    }

    /** 服务器发一行，等客户端处理完 */
    static void serverSays(String line) throws Exception {
        toClient.write((line + "\n").getBytes("UTF-8"));
        toClient.flush();
        // The client handles the line on its own thread, so the test sleeps to let dispatch and
        // any follow-up reply happen.
        Thread.sleep(300);
    }

    static String clientSays() throws Exception {
        return fromClient.readLine();
    }

    static void assertClientSilent() throws Exception {
        try {
            // Passes only when readLine times out; any line received fails the test and shows that
            // line.
            fail("client sent " + fromClient.readLine());
        } catch (SocketTimeoutException expected) {
        }
    }

    static void press(int gameAction) throws Exception {
        // The key goes through the emulator's display, so it reaches MainCanvas.keyPressed as a
        // real press would, under the canvas lock.
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(MainCanvas.getInstance().getKeyCode(gameAction));
        Thread.sleep(100);
    }

    /** 入座并开局，自己坐 1 号位 */
    static void deal(int dealer, String cards) throws Exception {
        serverSays(JOIN);
        // ChuPaiMaxDelay=30 sets the turn countdown, which gameStartDealsASortedHand sees as
        // StartTime 30.
        serverSays("512&zhuang=" + dealer + "&myTurn=1&card=" + cards + "&ChuPaiMaxDelay=30&curstageno=1");
    }

    static String hand() {
        StringBuffer sb = new StringBuffer();
        // Builds the same ';' form that the tests' card lists use, so hands can be compared as
        // strings.
        for (int i = 0; i < CardTableScreen.myHands.size(); i++) {
            sb.append(i > 0 ? ";" : "").append(((Card) CardTableScreen.myHands.elementAt(i)).getCode());
        }
        return sb.toString();
    }

    static Image paintTable() {
        // Paints off screen into an image the size of the frame, so tests can read pixels without
        // a real screen.
        Image img = Image.createImage(MainCanvas.FRAME_WIDTH, MainCanvas.FRAME_HEIGHT);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().paint(img.getGraphics());
        return img;
    }

    /** 画出桌面后，该点不是桌面底色 */
    static void assertDrawnAt(int x, int y) {
        int[] pixel = new int[1];
        paintTable().getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off before the pixel is compared with the table colour.
        assertFalse((pixel[0] & 0xffffff) == 2716939);
    }

    @Test
    public void joiningShowsTheWaitingScreen() throws Exception {
        serverSays(JOIN);
        assertEquals(-2, GameScreen.cStatus);
        assertEquals(1, GameScreen.iMeSeat);
        assertEquals(104, GameScreen.seatUserIds[3]);
        assertTrue(GameScreen.statusText.length() > 0);
        paintTable();
    }

    @Test
    public void gameStartDealsASortedHand() throws Exception {
        // Oneself is dealer and gets 14 cards. The first one listed, 42, becomes the new card, and
        // the hand is kept sorted with it included.
        deal(1, "42;05;31;11;01;23;13;12;21;03;31;02;22;41");
        assertEquals(102, GameScreen.cStatus);
        assertEquals("01;02;03;05;11;12;13;21;22;23;31;31;41;42", hand());
        assertTrue(CardTableScreen.newCard.isNew);
        assertEquals("42", CardTableScreen.newCard.getCode());
        assertEquals(30, GameScreen.StartTime);
        for (int i = 0; i < 38; i++) {
            assertNotNull(CardTableScreen.imgBigCards[i]);
            assertNotNull(CardTableScreen.imgCards[i]);
        }
        // 第一张手牌的位置画上了牌
        assertDrawnAt(MainCanvas.FRAME_WIDTH / 2, MainCanvas.FRAME_HEIGHT - 30);
    }

    @Test
    public void keysMoveTheCursorAndWrap() throws Exception {
        deal(1, "01;02;03;05;11;12;13;21;22;23;31;31;41;42");
        assertEquals(1, CardTableScreen.CurrentPageIndex);
        assertEquals(7, CardTableScreen.CursorPos); // 新牌
        // RIGHT from the last position wraps to 0 and LEFT wraps back; DOWN and UP switch pages.
        press(Canvas.RIGHT);
        assertEquals(0, CardTableScreen.CursorPos);
        press(Canvas.LEFT);
        assertEquals(7, CardTableScreen.CursorPos);
        press(Canvas.DOWN);
        assertEquals(0, CardTableScreen.CurrentPageIndex);
        assertEquals(5, CardTableScreen.CursorPos);
        press(Canvas.UP);
        assertEquals(1, CardTableScreen.CurrentPageIndex);
    }

    @Test
    public void fireOnOnesTurnDiscardsTheSelectedCard() throws Exception {
        deal(1, "01;02;03;05;11;12;13;21;22;23;31;31;41;42");
        // One RIGHT moves the cursor from the new card to the card that the reply shows as 13.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        // vcard carries the 13 cards left in hand after the discard.
        assertEquals("513&card=13&LeaveCardsCount=83&vcard=13", clientSays());
        assertEquals("13", ((Card) CardTableScreen.desktopCards.lastElement()).getCode());
        press(Canvas.FIRE);
        assertEquals("还没轮到我出牌！", GameScreen.toastLine1);
        assertClientSilent();
        // 服务器转发自己的弃牌：本地已移过，不再重复
        serverSays("513&idx=1&card=13");
        // The client's reply to the echo is read and dropped, so later reads stay in step.
        clientSays();
        assertEquals(1, CardTableScreen.desktopCards.size());
        assertEquals(13, CardTableScreen.myHands.size());
    }

    @Test
    public void anUnusableDiscardIsPassedAtOnce() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;31;41;42");
        // Oneself can make no use of 29 from seat 2, so the client passes with 514 without waiting
        // for a key.
        serverSays("513&idx=2&card=29");
        assertEquals("514&LeaveCardsCount=83&vcard=13", clientSays());
        assertEquals("29", ((Card) CardTableScreen.desktopCards.lastElement()).getCode());
        assertEquals("九筒", GameScreen.toastLine1);
        // Two 05 in hand allow a pung, so the menu opens and nothing is sent until a key is
        // pressed.
        serverSays("513&idx=2&card=05");
        assertTrue(CardTableScreen.operating);
        assertClientSilent();
    }

    /** 上家打出 05：可胡、杠、碰、吃（03 04 05），菜单各项依次确认 */
    @Test
    public void eachClaimSendsItsMessage() throws Exception {
        // Each row holds the digit keys pressed before FIRE and the line the client must send. The
        // digits are MIDP game actions: 5 is RIGHT, 2 is LEFT and 8 is FIRE.
        String[][] keysAndReplies = {
                { "", "519&paosite=0" },
                { "5", "518&card=05" },
                { "55", "515&card=05" },
                { "5558", "516&card=05&typeidx=2" },
                { "2", "514&LeaveCardsCount=83&vcard=13" } };
        // Seat 0 sits just before oneself, so its discard can be chowed; can_i_hu=1 lets the
        // server offer the win.
        deal(0, "03;04;05;05;05;11;12;13;21;22;31;41;42");
        for (int i = 0; i < keysAndReplies.length; i++) {
            // The same discard is resent for each row, and the menu starts at its first entry each
            // time.
            serverSays("513&idx=0&card=05&can_i_hu=1");
            assertEquals(0, CardTableScreen.operatingIndex);
            String keys = keysAndReplies[i][0];
            for (int k = 0; k < keys.length(); k++) press(keys.charAt(k) - '0');
            press(Canvas.FIRE);
            assertEquals(keysAndReplies[i][1], clientSays());
            assertFalse(CardTableScreen.operating);
        }
    }

    @Test
    public void aDrawIsFlaggedNewAndACountMismatchAsksForRestore() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;31;41;42");
        // A 514 for one's own seat carrying new= is a draw. Here vcard 13 matches the hand as it
        // was before the draw.
        serverSays("514&idx=1&new=07&vcard=13");
        assertEquals(14, CardTableScreen.myHands.size());
        assertEquals("07", CardTableScreen.newCard.getCode());
        assertFalse(CardTableScreen.operating);
        // The cursor sits on the new card, so FIRE discards 07.
        press(Canvas.FIRE);
        assertEquals("513&card=07&LeaveCardsCount=82&vcard=13", clientSays());
        // vcard 12 disagrees with the 13 cards held, so the client asks for a restore with 25.
        serverSays("514&idx=1&new=08&vcard=12");
        assertEquals("25&", clientSays());
    }

    @Test
    public void shownMeldsComeFromHandAndDesktop() throws Exception {
        deal(0, "01;02;03;05;05;05;11;12;13;21;22;41;42");
        // Seat 0 discards 23 and oneself holds 21 and 22, so a chow is the only claim.
        serverSays("513&idx=0&card=23");
        press(Canvas.FIRE); // 吃
        press(Canvas.FIRE);
        assertEquals("516&card=23&typeidx=2", clientSays());
        // The server's confirmation moves 21 and 22 out of the hand and 23 off the desktop into
        // seat 1's first shown meld.
        serverSays("516&idx=1&card=23&typeidx=2");
        assertTrue(((CardGroup) CardTableScreen.showHands[1].elementAt(0)).isChow());
        assertEquals("01;02;03;05;05;05;11;12;13;41;42", hand());
        assertEquals(0, CardTableScreen.desktopCards.size());
        assertEquals(3, CardTableScreen.actionMarkFrame);
        press(Canvas.FIRE);
        // 11 cards remain after the chow, and 10 after discarding 42.
        assertEquals("513&card=42&LeaveCardsCount=83&vcard=10", clientSays());
        serverSays("513&idx=2&card=31");
        clientSays();
        // Seat 3's pung takes 31 off the desktop, leaving only 42.
        serverSays("515&idx=3&card=31");
        assertTrue(((CardGroup) CardTableScreen.showHands[3].elementAt(0)).isPung());
        assertEquals(1, CardTableScreen.desktopCards.size());
        // Three 05 in hand make kong the first entry, so FIRE alone claims it.
        serverSays("513&idx=3&card=05");
        press(Canvas.FIRE);
        assertEquals("518&card=05", clientSays());
        // The kong's replacement draw 09 arrives in the same confirmation; vcard 7 matches the 7
        // cards left in hand.
        serverSays("518&idx=1&card=05&new=09&vcard=7");
        assertTrue(((CardGroup) CardTableScreen.showHands[1].elementAt(1)).isKong());
        assertEquals("01;02;03;09;11;12;13;41", hand());
        assertEquals("09", CardTableScreen.newCard.getCode());
    }

    @Test
    public void aKongFromOnesOwnHand() throws Exception {
        deal(0, "01;02;03;05;05;05;11;12;13;31;31;41;42");
        serverSays("514&idx=1&new=05&vcard=13");
        assertEquals(1, CardTableScreen.operatingIndex);
        press(Canvas.FIRE);
        // typeid 0 marks a concealed kong. The meld is shown and the four cards leave the hand
        // before the server answers.
        assertEquals("517&typeid=0&card=05", clientSays());
        assertEquals(0, ((CardGroup) CardTableScreen.showHands[1].elementAt(0)).kongType);
        assertEquals(10, CardTableScreen.myHands.size());
        serverSays("517&idx=1&card=05&typeid=0&new=29&vcard=10");
        // The server's confirmation of one's own kong adds no second meld.
        assertEquals(1, CardTableScreen.showHands[1].size());
        assertEquals("29", CardTableScreen.newCard.getCode());
        // 碰 31 之后再摸到 31：补杠
        press(Canvas.FIRE);
        clientSays();
        // Seat 0's 31 meets the two 31 in hand, so the pung is the first menu entry.
        serverSays("513&idx=0&card=31");
        press(Canvas.FIRE);
        assertEquals("515&card=31", clientSays());
        serverSays("515&idx=1&card=31");
        press(Canvas.FIRE);
        clientSays();
        serverSays("513&idx=2&card=07");
        clientSays();
        // Drawing 31 after the pung of 31 offers the added kong.
        serverSays("514&idx=1&new=31&vcard=7");
        press(Canvas.FIRE);
        assertEquals("517&typeid=1&card=31", clientSays());
        serverSays("517&idx=1&card=31&typeid=1&new=08&vcard=7");
        CardGroup kong = (CardGroup) CardTableScreen.showHands[1].elementAt(1);
        assertTrue(kong.isKong());
        assertEquals(1, kong.kongType);
        // The fourth 31 has left the hand and the replacement 08 has come in.
        assertEquals("01;02;03;08;11;12;13;41", hand());
        // 别家补杠：第四张来自其手牌，桌面弃牌不动
        press(Canvas.FIRE);
        clientSays();
        serverSays("513&idx=2&card=07");
        clientSays();
        serverSays("515&idx=3&card=07");
        serverSays("513&idx=3&card=22");
        clientSays();
        serverSays("517&idx=3&card=07&typeid=1");
        assertTrue(((CardGroup) CardTableScreen.showHands[3].elementAt(0)).isKong());
        assertEquals("22", ((Card) CardTableScreen.desktopCards.lastElement()).getCode());
    }

    @Test
    public void aWinShowsTheResultAndAWinOnADiscardIsOffered() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;23;41;42");
        // 520 with can_i_hu=1 offers a win on a discard, and the reply names seat 0 as the
        // discarder.
        serverSays("520&idx=0&card=05&can_i_hu=1");
        assertTrue(CardTableScreen.operating);
        press(Canvas.FIRE);
        assertEquals("519&paosite=0", clientSays());
        // hucards is the winning hand, fanstr holds fan lines split at ';', and the score keys
        // update the seat scores.
        serverSays("519&idx=1&cardcount=14&hucards=01;02;03;05;05;05;11;12;13;21;22;23;41;41"
                + "&totalfan=8&okfancount=2&fanstr=平胡 2番;点炮 6番&score0=-8&score1=8");
        Thread.sleep(2000);
        assertEquals(-103, GameScreen.cStatus);
        assertEquals(1, CardTableScreen.winSite);
        assertEquals(8, CardTableScreen.winScore);
        assertEquals("点炮 6番", CardTableScreen.szResult[1]);
        assertEquals(14, CardTableScreen.finalHand.size());
        assertEquals(8, GameScreen.seatScores[1]);
        paintTable();
    }

    @Test
    public void aDrawnRoundThenAnyKeyLeavesForTheWaitingScreen() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;23;41;42");
        // A drawn round that carries score keys sets status -104 and applies the scores.
        serverSays("521&score0=3&score1=-1");
        assertEquals(-104, GameScreen.cStatus);
        assertEquals(-1, GameScreen.seatScores[1]);
        paintTable();
        // Any key on that screen ends the round: the hand is emptied, the dealer is unset and the
        // waiting status comes back.
        press(Canvas.LEFT);
        assertEquals(-2, GameScreen.cStatus);
        assertEquals(0, CardTableScreen.myHands.size());
        assertEquals(-1, CardTableScreen.dealerSeat);
    }

    @Test
    public void aRestoreBringsBackTheRound() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;23;41;42");
        // vcard 9 disagrees with the 13 cards in hand, so the client asks for a restore.
        serverSays("514&idx=1&new=07&vcard=9");
        assertEquals("25&", clientSays());
        // The restore lists the hand, all discards and each seat's shown melds, with ';' between
        // cards and ',' between melds.
        serverSays("25&LeaveCardsCount=50&ChuPaiMaxDelay=30&ZhuangJia_Idx=2&CurClientState=102&CurwhosTurn=1"
                + "&CurwhosTurnUseTime=10&myTurn=1&myCardsCount=5&myCards=42;07;01;33;02"
                + "&AllPlayOutCount=3&AllPlayOutCardsList=29;28;27&ShowHands1count=1&ShowHands1=05;05;05;05"
                + "&ShowHands2count=2&ShowHands2=11;12;13,31;31;31");
        assertEquals("01;02;07;33;42", hand());
        assertEquals(3, CardTableScreen.desktopCards.size());
        assertTrue(((CardGroup) CardTableScreen.showHands[1].elementAt(0)).isKong());
        assertTrue(((CardGroup) CardTableScreen.showHands[2].elementAt(1)).isPung());
        assertEquals(2, CardTableScreen.dealerSeat);
        assertEquals(1, GameScreen.iLastGetCardSeat);
        // Example: 30 seconds allowed minus 10 used gives 20. The one-second timer may take a few
        // more during the test's sleeps.
        assertTrue(GameScreen.StartTime <= 20 && GameScreen.StartTime > 15);
        paintTable();
    }

    @Test
    public void theTimerPassesTheMenuAndDiscardsByItself() throws Exception {
        serverSays(JOIN);
        // With ChuPaiMaxDelay=2 and oneself as dealer, the countdown runs out and the client
        // discards by itself within the five-second read.
        serverSays("512&zhuang=1&myTurn=1&card=01;02;03;05;05;11;12;13;21;22;23;41;42;43&ChuPaiMaxDelay=2&curstageno=1");
        assertEquals("513&card=43&LeaveCardsCount=83&vcard=13", clientSays());
        serverSays("513&idx=2&card=05");
        assertTrue(CardTableScreen.operating);
        // The open menu is passed when the countdown runs out, which sends 514 without any key.
        assertEquals("514&LeaveCardsCount=83&vcard=13", clientSays());
    }

    /** 桌面牌恰好多出整行时只跳过多出的行 */
    @Test
    public void desktopOverflowByWholeRowsSkipsOnlyThoseRows() throws Exception {
        deal(0, "01;02;03;05;05;11;12;13;21;22;23;41;42");
        int shown = CardTableScreen.dtCardColumnCount * CardTableScreen.dtCardRowCount;
        // Exactly one full row more than the desktop can show is added.
        for (int i = 0; i < shown + CardTableScreen.dtCardColumnCount; i++) {
            CardTableScreen.desktopCards.addElement(new Card("29"));
        }
        assertDrawnAt(9 + 2 * CardTableScreen.cardSpaceX, 9 + (1 + CardTableScreen.dtCardRowCount) * CardTableScreen.cardSpaceY);
    }
}
