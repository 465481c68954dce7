/*
 * Shows stored log records on a canvas and lets the user post the collected log text to an HTTP
 * server picked from a list. attach enumerates the record store and starts a worker thread. Each
 * pass of that thread's run loop appends one record, repaints, and performs a send the key handler
 * has requested. Key presses go to handleKey in log mode (mode 0) or to handleGameAction in send
 * mode (mode 1). Both modes share the selection and status flags that paint reads. Server URLs
 * come from bundled resources and RmsStore entries, and URLs the user types into a form are saved
 * back through RmsStore.
 */
package com.altatro.redstar.client.extra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;

final class LogCanvas extends Canvas
        implements Runnable, CommandListener {
    /**
     * Display lines, created lazily by appendLine; null means nothing has been appended yet.
     * drawLog and sendLog both read it.
     */
    private Vector logLines = null; //when loading records
    /**
     * Consumed one record per worker pass by processNextRecord; stays null if attach failed.
     */
    private RecordEnumeration logRecords;
    /**
     * Counts entries added to logLines, so the scroll keys clamp against display lines rather than
     * records.
     */
    private int lineCount;
    /**
     * Index of the first logLines entry drawn; drawLog shows at most 20 entries from here.
     */
    private int scrollOffset;
    private LogMidlet midlet = null;
    /**
     * The worker loop in run keeps going while this is true.
     */
    public boolean running = true;
    /**
     * Only used by the star key to pick a new box colour.
     */
    private Random random = new Random();

    /**
     * Mode determines whether recent log is drawn or the sending window
     */
    int mode;

    // 0 = show log
    // 1 = show send window

    // send screen
    private Vector datagramUrls; // unused in log mode
    /**
     * HTTP URLs listed on the send screen, in menu order; the three fixed menu entries follow the
     * last one.
     */
    private Vector serverUrls;
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Up/down wrap within 0..serverCount-1; this is serverUrls.size()+3 on the server list and 3
     * on the result menu set by sendLog.
     */
    int serverCount; // number of selectable entries
    /**
     * On the server list, 0..size-1 are servers, size is "Enter a new server url", size+1 "Return
     * To Log", size+2 "Exit"; on the result menu 0 quits, 1 chooses a new server, 2 returns to the
     * log.
     */
    int selectedIndex;
    String selectedServer;
    /**
     * Set when a server is picked; the next FIRE either confirms the send or cancels it.
     */
    boolean serverChosen;
    boolean awaitingConfirm; // 'Send to xyz?'
    /**
     * Toggled by LEFT/RIGHT only while awaitingConfirm; drawYesNo highlights the left box when
     * true.
     */
    boolean yesSelected;
    boolean showingResult; // results string shown once log is sent
    /**
     * While showingResult is set and neither result flag is set, the screen reads "Sending Log".
     */
    boolean sendSucceeded;
    boolean sendFailed;

    private String newServerUrl = null;
    private Form urlForm = null;
    TextField urlField;
    Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    Command okCommand = new Command("Ok", Command.OK, 1);

    /**
     * Fill colour of unhighlighted boxes; static, so a change by the star key applies to every box
     * drawn afterwards.
     */
    private static int textColor = 0x44;

    /**
     * Captured once in the constructor and used by appendLine and drawLog; the send screen calls
     * getWidth on each paint instead.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Set by the key handler and cleared by the worker after sendLog, so the HTTP post runs on the
     * worker thread, not the event thread.
     */
    boolean refreshPending = false;

    /**
     * Starts in log mode with the canvas size cached.
     */
    public LogCanvas() {
        mode = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }


    /**
     * Must run before anything else, because processNextRecord needs logRecords and startThread
     * needs the midlet. The enumeration is not kept updated, so records added to the store
     * afterwards are not shown. On failure the message becomes a log line and the thread still
     * starts.
     */
    public final void attach(RecordStore store, LogMidlet mid) {
        midlet = mid;
        scrollOffset = 0;
        try {
            logRecords = store.enumerateRecords(null, null, false);
            lineCount = logRecords.numRecords();
            // lineCount tracks appended display lines and logLines starts empty, so the record
            // total just read is not kept.
            lineCount = 0;

        } catch (Exception e) {
            appendAndPrint("no records found");
        }
        startThread();

    }


    /**
     * Paints the screen
     *
     * @param g
     */
    protected final void paint(Graphics g) {
        // Setting the static font here keeps drawWrappedText, which measures with g.getFont(), in
        // step with countLines, which measures with the static font.
        g.setFont(font);
        // Any other mode value paints nothing.
        switch (mode) {
            case 0:
                drawLog(g);
                break;
            case 1:
                drawSendScreen(g);
                break;
        }
    }

    /**
     * Displays the log from the current scroll position
     *
     * @param g
     */
    private void drawLog(Graphics g) {
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0xffffff);
        int drawPosition = 10;
        if (logLines != null) {
            // Each drawTextBox call returns its box height, which is added to drawPosition so the
            // boxes stack; boxes past the bottom are clipped, not skipped.
            for (int i = scrollOffset; i < scrollOffset + 20 && i < logLines.size(); i++) {
                drawPosition +=
                        drawTextBox(g, (String) logLines.elementAt(i), 0,
                                drawPosition, canvasWidth - 6, textColor, "");
            }
        }
    }

    /**
     * Draw either the list of servers or a query asking if user is sure to send to server x
     *
     * @param g
     */
    private void drawSendScreen(Graphics g) {
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        int drawPosition;
        g.setColor(0xffffff);
        // The list starts below the title drawn at y=5: one font height plus 10.
        drawPosition = g.getFont().getHeight() + 10;

        // The confirmation and the result share the "Send log to" header and the yes/no row; the
        // result section is added below them.
        if (serverChosen || showingResult) {

            int height;
            height = 10 + drawTextBox(g, "Send log to " + (selectedServer), 0, 10, getWidth() - 6,
                    textColor, "");
            height += drawYesNo("Yes", "No", height, g);
            if (showingResult) {
                String result;
                int txtColor;
                // sendLog sets showingResult before postLog returns, so a repaint during the post
                // falls through to "Sending Log".
                if (sendSucceeded) {
                    result = "Log sent successfully";
                    txtColor = 0xdddd;
                } else {
                    if (sendFailed) {
                        // found error while sending
                        result = "Log sending FAILED";
                        txtColor = 0xdd0000;

                    } else {
                        result = "Sending Log";
                        txtColor = 0x99ddDD;
                    }
                }

                height += drawTextBox(g, result, 6, height, getWidth() - 18, txtColor, "");
                drawYesNo("Quit", "Back to Log", height, g);

                // These three boxes line up with selectedIndex 0, 1 and 2 in the result-menu
                // branch of handleGameAction.
                drawPosition = height + drawTextBox(g, "Quit", 0, height, getWidth() - 6,
                        selectedIndex == 0 ? 0x6644 : textColor, "");
                drawPosition +=
                        drawTextBox(g, "Choose New Server", 0, drawPosition, getWidth() - 6,
                                selectedIndex == 1 ? 0x6644 : textColor, "");
                drawPosition +=
                        drawTextBox(g, "Return To Log", 0, drawPosition, getWidth() - 6,
                                selectedIndex == 2 ? 0x6644 : textColor, "");


            }

        } else {
            g.drawString("Select server to send log to:", getWidth() >> 1, 5,
                    g.TOP | g.HCENTER);

            // Servers take indices 0..usize-1, and the fixed entries take usize, usize+1 and
            // usize+2, matching the stepsIn - size switch in handleGameAction.
            int usize = serverUrls.size();

            if (usize != 0) {
                for (int i = 0; i < usize; i++) {
                    drawPosition += drawTextBox(g, ((String) serverUrls.elementAt(i)), 0,
                            drawPosition, getWidth() - 6,
                            (i == selectedIndex) ? 0x6644 : textColor, "");
                }
            } else {
                drawPosition += drawTextBox(g, "No Servers Available", 0, drawPosition,
                        getWidth() - 6, textColor, "");
            }
            int yposition;

            yposition =
                    drawPosition + drawTextBox(g, "Enter a new server url", 0, drawPosition,
                            getWidth() - 6, (selectedIndex == usize) ? 0x6644
                            : textColor, "");
            yposition += drawTextBox(g, "Return To Log", 0, yposition,
                    getWidth() - 6, (selectedIndex == usize + 1) ? 0x6644 : textColor, "");
            drawPosition = yposition + drawTextBox(g, "Exit", 0, yposition,
                    getWidth() - 6, (selectedIndex == usize + 2) ? 0x6644 : textColor, "");


        }

    }

    /**
     * Both boxes get the wider label's width plus 5; for label widths 20 and 12 each box is 25
     * wide. The left box ends 6 px left of centre and the right box starts at centre. Only the
     * right box's height is returned.
     */
    private int drawYesNo(String left, String right, int drawPosition, Graphics g) {
        int yesw = g.getFont().stringWidth(left) + 5;
        int noww = g.getFont().stringWidth(right) + 5;
        int width = (yesw > noww) ? yesw : noww;
        drawTextBox(g, left, (getWidth() >> 1) - width - 6, drawPosition, width,
                (yesSelected) ? 0x6644 : textColor, "");
        return drawTextBox(g, right, getWidth() >> 1, drawPosition, width,
                (yesSelected) ? textColor : 0x6644, "");
    }


    /**
     * Appends a message to the displayed log
     */
    public final void appendLine(String message) {
        // Adds the message as one logLines entry, or as two if it is too tall. Each added entry
        // also increments lineCount.
        int h;
        if (logLines == null) {
            logLines = new Vector();
        }
        // Height is wrapped lines times font height plus 6. If it exceeds canvasHeight-30, the
        // message is split once at half its character length. The second half is not checked
        // again, so it can still be taller than the screen.
        if ((h = countLines(message, canvasWidth - 6 - 3)
                * font.getHeight() + 6)
                > canvasHeight - 30) {
            String x = message.substring(0, message.length() >> 1);
            logLines.addElement(x);
            message = message.substring(message.length() >> 1, message.length());
            lineCount++;
        }
        logLines.addElement(message);
        lineCount++;
    }

    /**
     * Also echoes the message to the console when LogMidlet.logToConsole is set.
     */
    private void appendAndPrint(String message) {
        if (LogMidlet.logToConsole) {
            System.out.println("appendAndPrint: " + message);
        }
        appendLine(message);
    }

    /**
     * Each pass appends at most one record, repaints, sleeps 10 ms, then posts if a send was
     * requested. Loading a long log therefore takes many passes, and record loading pauses while a
     * post is in progress.
     */
    public final void run() {
        while (running) {
            processNextRecord();
            repaint();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            if (refreshPending) {
                sendLog();
                refreshPending = false;
            }
        }

    }

    /**
     * The thread is stored on the midlet as well as started.
     */
    private void startThread() {

        midlet.t = new Thread(this);
        midlet.t.start();
    }


    /**
     * Log mode gets both the raw key code and the game action; send mode only reacts to game
     * actions.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (mode) {
            case 0:
                handleKey(keyCode, action);
                break;
            case 1:
                handleGameAction(action);
        }

    }

    /**
     * UP and DOWN wrap around: with serverCount 5, DOWN from 4 gives 0 and UP from 0 gives 4.
     */
    private void handleGameAction(int action) {
        switch (action) {
            case Canvas.DOWN: {
                selectedIndex++;
                if (selectedIndex >= serverCount) {
                    selectedIndex = 0;
                }
                break;
            }
            case Canvas.UP: {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = serverCount - 1;
                }
                break;
            }
            case Canvas.LEFT: {
                if (awaitingConfirm) {
                    yesSelected = true;
                }
                break;
            }
            case Canvas.RIGHT: {
                if (awaitingConfirm) {
                    yesSelected = false;
                }
                break;
            }
            case Canvas.FIRE: {

                // In the confirm step, "Yes" only sets refreshPending for the worker, and "No"
                // resets to the server list. serverChosen is cleared either way, so the next FIRE
                // is handled by the menu branches.
                if (serverChosen) {
                    // the worker thread sends the log
                    if (yesSelected) {
                        refreshPending = true;
                    } else {

                        awaitingConfirm = false;
                        resetState();
                        mode = 1;

                    }
                    serverChosen = false;

                } else {
                    // if showing result, the quit, choose new, or return to log
                    // if not showing result, we're selecting a server
                    if (showingResult) {
                        // Result menu: 0 calls destroyApp, 1 resets to the server list, 2 returns
                        // to log mode.
                        switch (selectedIndex) {
                            case 0: {
                                midlet.destroyApp(true);
                                break;
                            }
                            case 1: {
                                resetState();
                                mode = 1;
                                break;
                            }
                            case 2: {
                                mode = 0;
                            }
                        }
                    } else {
                        // An index within the server list picks that server and starts the
                        // confirmation. A larger index is turned into an offset into the three
                        // fixed entries.
                        int stepsIn = selectedIndex;
                        int size = serverUrls.size();
                        if (stepsIn < serverUrls.size()) {
                            selectedServer = (String) serverUrls.elementAt(selectedIndex);
                            serverChosen = true;
                            awaitingConfirm = true;
                        } else {
                            switch (stepsIn - size) {
                                case 0: {
                                    if (newServerUrl == null) {
                                        newServerUrl = "http://";
                                    }
                                    showUrlForm();
                                    break;
                                }

                                case 1: {
                                    mode = 0;
                                    break;
                                }

                                case 2: {
                                    midlet.destroyApp(true);
                                }
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * The field's initial text is newServerUrl, it accepts up to 1000 characters of any input, and
     * it is laid out to fill the bottom of the form.
     */
    private void createUrlField() {

        urlField = new TextField(null, newServerUrl, 1000,
                TextField.ANY);
        urlField.setPreferredSize(getWidth(), 10);
        urlField.setLayout(Item.LAYOUT_BOTTOM | Item.LAYOUT_EXPAND);

    }

    /**
     * The form is built once and reused, so the field keeps whatever was typed last time. Focus is
     * moved to the field.
     */
    private void showUrlForm() {
        Display disp = midlet.getDisplay();


        if (urlForm == null) {
            urlForm = new Form("Enter new server URL:");
            createUrlField();
            urlForm.append(urlField);
            urlForm.addCommand(cancelCommand);
            urlForm.addCommand(okCommand);
            urlForm.setCommandListener(this);
        }

        disp.setCurrent(urlForm);
        disp.setCurrentItem(urlField);
    }


    /**
     * Puts this canvas back on screen without changing mode, so the screen that was active
     * reappears.
     */
    private void showLog() {
        Display disp = midlet.getDisplay();

        disp.setCurrent(this);
    }

    /**
     * Runs on the worker thread. It switches to the three-entry result menu, joins every logLines
     * entry with no separator, and posts the text to selectedServer with "/ServletMPG?t=logdump"
     * appended. Messages split by appendLine are joined back together.
     */
    private void sendLog() {
        selectedIndex = 0;
        serverCount = 3;

        awaitingConfirm = false;
        showingResult = true;
        StringBuffer scratch = new StringBuffer();
        Vector services = new Vector();
        String urlStr;
        urlStr = selectedServer
                + "/ServletMPG?t=" + "logdump";
        for (int i = 0; logLines != null && i < logLines.size(); i++) {
            scratch.append((String) logLines.elementAt(i));
        }
        postLog(urlStr, scratch.toString());
    }

    /**
     * Opens the connection with timeout notification requested and posts the writeUTF encoding of
     * args. It sets sendSucceeded on HTTP 200 and sendFailed on any other code or any throwable.
     * The connection is closed in finally whenever it was opened.
     */
    private void postLog(String urlString, String args) {
        HttpConnection service = null;

        try {

            service = (HttpConnection) Connector.open(urlString, Connector.READ_WRITE, true);
            service.setRequestMethod(HttpConnection.POST);

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            // The body is a 2-byte length followed by modified UTF-8. writeUTF throws when the
            // encoded text exceeds 65535 bytes; any exception counts as a failed send.
            dos.writeUTF(args);
            byte[] data = b.toByteArray();
            // The length covers the whole encoded body, including writeUTF's 2-byte prefix.
            service.setRequestProperty("Content-Length", "" + data.length);
            DataOutputStream dout = service.openDataOutputStream();
            dout.write(data);
            dout.flush();
            dout.close();

            int response;
            // getResponseCode completes the request and waits for the status line.
            if ((response = service.getResponseCode()) != HttpConnection.HTTP_OK) {
                sendFailed = true;
            } else {
                sendSucceeded = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            sendFailed = true;
        } finally {
            try {
                if (service != null) {
                    service.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * UP/DOWN move by 1, keys 1/7 by 10 and 3/9 by 100. Key 4 jumps to the top, 6 to the last
     * line, star recolours the boxes and pound opens the send screen.
     */
    private void handleKey(int keyCode, int action) {

        switch (action) {
            case Canvas.UP: {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                break;
            }
            case Canvas.DOWN: {
                scrollOffset++;
                if (scrollOffset > lineCount) {
                    scrollOffset = lineCount - 1;
                }
                break;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_NUM7: {
                scrollOffset += 10;
                if (scrollOffset > lineCount) {
                    scrollOffset = lineCount - 1;
                }
                break;
            }
            case Canvas.KEY_NUM1: {
                scrollOffset -= 10;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            }
            case Canvas.KEY_NUM9: {
                scrollOffset += 100;
                if (scrollOffset > lineCount) {
                    scrollOffset = lineCount - 1;
                }
                break;
            }
            case Canvas.KEY_NUM3: {
                scrollOffset -= 100;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            }
            case Canvas.KEY_STAR: {
                // Graphics.setColor uses only the low 24 bits, so any random int gives a valid
                // colour.
                textColor = random.nextInt();
                break;
            }
            case Canvas.KEY_POUND: {
                openSendView();
                break;
            }
            case Canvas.KEY_NUM4: {
                scrollOffset = 0;
                break;
            }
            case Canvas.KEY_NUM6: {
                // With lineCount 0 this gives -1, which the clamp below turns into 0.
                scrollOffset = lineCount - 1;
            }
        }
        // This final clamp covers every path that computed lineCount - 1 on an empty log.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        repaint();

    }

    /**
     * resetState must come before loadServerLists, because loading recomputes serverCount from the
     * fresh list.
     */
    private void openSendView() {
        resetState();
        loadServerLists();
        mode = 1;
    }

    /**
     * Clears the selection and status flags but keeps the server list. serverCount is only
     * recomputed once a list exists.
     */
    private void resetState() {
        selectedIndex = 0;
        if (serverUrls != null) {
            serverCount = serverUrls.size() + 3;
        }
        selectedServer = null;
        serverChosen = false;
        yesSelected = false;
        awaitingConfirm = false;
        showingResult = false;
        sendSucceeded = false;
        sendFailed = false;

    }

    /**
     * Both vectors are emptied and refilled in a fixed order: lounge resource, log resource, the
     * "srvInfo" RMS entry, then saved servers. Each loader skips URLs already present, so an
     * earlier source keeps its position. Only parseServers adds to datagramUrls, so its indices
     * need not match serverUrls.
     */
    private void loadServerLists() {


        datagramUrls = emptyVector(datagramUrls);
        serverUrls = emptyVector(serverUrls);

        loadLoungeServers();
        loadLogServers();
        loadRmsServers();

        loadSavedServers();
        serverCount = serverUrls.size() + 3;
    }


    private void loadSavedServers() {
        try {
            DataInputStream reader;
            if ((reader = RmsStore.openStream("logSrvInfo")) != null) {
                String host;
                while ((host = reader.readUTF()) != null
                        && host.startsWith("http://")) {
                    if (serverUrls.indexOf(host) == -1) {
                        serverUrls.addElement(host);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private void saveServer(String url) {
        // load and parse srv stream
        // write all back plus the new url

        try {
            DataInputStream reader;
            reader = RmsStore.openStream("logSrvInfo");
            ByteArrayOutputStream astream = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(astream);
            String host;
            if (reader != null &&
                    (host = reader.readUTF()) != null &&
                    host.startsWith("http://")) {
                while (true) {
                    writer.writeUTF(host);
                    if (serverUrls.indexOf(host) == -1) {
                        serverUrls.addElement(host);
                    }
                    if ((host = reader.readUTF()) == null) {
                        break;
                    }
                    if (!host.startsWith("http://")) {
                        break;
                    }
                }
            }

            writer.writeUTF(url);
            writer.writeUTF("END");
            writer.flush();
            writer.close();
            astream.flush();
            astream.close();

            // flush=true writes the entire RmsStore cache to the record store. Any failure is
            // caught below, and addServer still lists the URL.
            RmsStore.put("logSrvInfo", astream.toByteArray(), true);

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }


    /**
     * Reuses the given vector after clearing it, or creates one if it is null.
     */
    private static Vector emptyVector(Vector v) {
        if (v == null) {
            v = new Vector();
        } else {
            v.removeAllElements();
        }
        return v;
    }

    /**
     * The "srvInfo" entry holds two UTF strings; the second is a server list in parseServers
     * format. Returns true when the entry is missing and false on any read or parse failure.
     */
    private boolean loadRmsServers() {
        try {
            DataInputStream reader;
            if ((reader = RmsStore.openStream("srvInfo")) == null) {
                return true;
            }
            // skip the first field
            reader.readUTF();
            String serverString = reader.readUTF();
            return parseServers(serverString);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * The resource bytes are decoded with the platform default encoding; returns false if the
     * resource cannot be read.
     */
    private boolean loadLoungeServers() {

        byte[] record = NetworkManager.readResource("/loungeServers.txt");
        if (record == null) return false;
        try {
            String serverString = new String(record);

            return parseServers(serverString);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;

    }

    private boolean parseServers(String serverString) {
        if (serverString == null) return false;
        String srv = serverString;
        try {

            int offset = 0;
            int poffset; // used to hold part of string offset

            while (srv.length() > offset) {

                poffset = srv.indexOf(":", offset);
                String name = srv.substring(offset, poffset);

                offset = poffset + 1;
                poffset = srv.indexOf(' ', offset);
                String port = srv.substring(offset, poffset); //port
                offset = poffset + 1;
                poffset = srv.indexOf('\n', offset);
                if (poffset == -1)
                    poffset = srv.length(); //remove \r\n on the end
                String host;
                // A trailing '\r' is dropped so CRLF files produce the same host.
                if (srv.charAt(poffset - 1) == '\r') {
                    host = srv.substring(offset, poffset - 1);
                } else
                    host = srv.substring(offset, poffset);
                // On the last line offset becomes length+1, which ends the loop.
                offset = poffset + 1;
                String dsrv = "datagram://" + name + ":" + port;
                String lsrv = "http://" + host;
                // A host already present skips both vectors, so each datagram URL is added
                // together with a new HTTP URL.
                if (serverUrls.indexOf(lsrv) == -1) {
                    datagramUrls.addElement(dsrv);
                    serverUrls.addElement(lsrv);
                }
            }

            return true;
        } catch (Throwable t) {
            appendAndPrint("EXCEPTION : LogCanvas.parseServers() parsing serverList " + t);
        }
        return false;
    }

    private void loadLogServers() {
        byte[] record = NetworkManager.readResource("/logServers.txt");
        if (record == null) return;
        int startpos = 0;
        int endpos = 0;
        int length = record.length;
        // The scan runs to i == length so a last line without a line ending is still used.
        for (int i = 0; i <= length; i++) {
            if (i == length || record[i] == '\n' || record[i] == '\r') {
                endpos = i;
                // skip linefeed marker if scan lands on matching cr's
                if (i < length && record[i] == '\r' && i + 1 < length && record[i + 1] == '\n') {
                    i++;
                }
                String str = new String(record, startpos, endpos - startpos);
                str = str.trim();
                if (str.length() > 0) {
                    if (!str.startsWith("http://")) {
                        str = "http://" + str;
                    }
                    if (serverUrls.indexOf(str) == -1) {
                        serverUrls.addElement(str);
                    }
                }
                startpos = i + 1;
            }

        }

    }


    /**
     * Each record's bytes become one log message in the default encoding. Any exception, including
     * a missing enumeration, is ignored so the worker loop keeps running.
     */
    private void processNextRecord() {
        try {
            if (logRecords.hasNextElement()) {
                appendLine(new String(logRecords.nextRecord()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws three nested rounded rectangles (black, white, grey) as the border, then fills the
     * interior inset by 3 px with fill. The colour and translation are restored before the
     * optional label is drawn.
     */
    private static void drawBox(Graphics g, int x, int y, int width, int height, int fill, String label) {
        g.translate(x, y);

        int origColor = g.getColor();
        // border
        g.setColor(0xff000000);
        g.fillRoundRect(0, 0, width, height, 4, 4);
        g.setColor(0xffffffff);
        g.fillRoundRect(1, 1, width - 2, height - 2, 4, 4);
        g.setColor(0xff808080);
        g.fillRoundRect(2, 2, width - 4, height - 4, 4, 4);
        g.setColor(fill);

        g.fillRect(3, 3, width - 6, height - 6);
        g.setColor(origColor);
        g.translate(-x, -y);

        if (label != null && label.length() > 0) {
            g.drawString(label, x + 3, y + height - 3, g.BOTTOM | g.HCENTER);
        }
    }

    private static int drawTextBox(Graphics g, String text, int x, int y, int width, int fill, String label) {
        return drawTextBoxFull(g, text, x, y, width, 3, 3, fill, label);
    }

    /**
     * The box is wrapped line count times font height plus 2*yoff tall and width + 2*xoff wide.
     * For example, 2 lines with font height 12 and yoff 3 give 30. The text is centred at x +
     * width/2 + xoff, and the height is returned so callers can stack boxes.
     */
    private static int drawTextBoxFull(Graphics g, String text, int x, int y, int width, int xoff, int yoff, int fill, String label) {
        int height;
        height = font.getHeight();
        int totalheight =
                (countLines(text, width - xoff) * height) + (yoff << 1);
        drawBox(g, x, y, width + (xoff << 1), totalheight, fill, label);
        drawWrappedText(g, text, x + (width >> 1) + xoff, y + yoff, width,
                g.TOP | g.HCENTER);
        return totalheight;

    }

    /**
     * Counts the wrapped lines drawWrappedText would produce, measuring with the static font. A
     * newline forces a break, and an overflow backs up to the last space. If there is no space
     * since the line start, the break falls just before the overflowing character. Empty text
     * gives 0.
     */
    private static int countLines(String text, int width) {
        char ch;
        int lines = 0;
        int lineMarker = 0;
        int count = 0;
        for (int i = 0; i < text.length();) {
            ch = text.charAt(i);

            if ('\n' == ch) {
                lines++;
                count = 0;
                lineMarker = i + 1;
            } else if ((count += font.charWidth(ch)) > width) {

                int x = i;
                // count back to space
                while (' ' != ch) {
                    i--;
                    ch = text.charAt(i);
                    if (i <= lineMarker) {
                        i = x - 2;
                        break;
                    }

                }
                lines++;
                lineMarker = i + 1;
                count = 0;
            }
            i++;
            if (i >= text.length()) {
                // Reaching the end counts the final partial line, including the empty one after a
                // trailing newline.
                lines++;
            }
        }
        return lines;
    }

    /**
     * Uses the same wrapping rules as countLines but collects the line strings and draws them with
     * g's font. Width 0 turns wrapping off. Returns the number of lines, or 0 if anything throws.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y, int width,
                                       int anchor) {
        try {
            char ch;
            int translx = g.getTranslateX();
            int transly = g.getTranslateY();
            Vector ss = new Vector();
            int lineMarker = 0;
            int count = 0;
            String newString;
            for (int i = 0; i < text.length();) {
                ch = text.charAt(i);
                if ('\n' != ch) {
                    count += g.getFont().charWidth(ch);
                    if (count > width && width != 0) {
                        int start;
                        start = i;
                        while (' ' != ch) {
                            if ((i -= 1) > lineMarker) {
                                ch = text.charAt(i);
                            } else {
                                i = start - 2;
                                break;
                            }
                        }

                        // The line ends before the space and lineMarker is set to the space, so
                        // the next line starts with it.
                        newString = text.substring(lineMarker, i);
                        ss.addElement(newString);
                        lineMarker = i;
                        count = 0;

                    }
                } else {
                    newString = text.substring(lineMarker, i);
                    ss.addElement(newString);
                    lineMarker = i + 1;
                    count = 0;
                }
                i++;
                if (i >= text.length()) {
                    newString = text.substring(lineMarker, i);
                    ss.addElement(newString);
                }
            }
            Enumeration em = ss.elements();
            int dy = y;
            int dx = x;

            // each line moves the origin down by one font height
            while (true) {
                // The first translate moves to (x, y) and each later one moves down one font
                // height. Drawing at (0, 0) therefore places every line under the previous one.
                g.translate(dx, dy);
                if (!em.hasMoreElements()) {
                    break;
                }
                newString = (String) em.nextElement();
                g.drawString(newString, 0, 0, anchor);
                dx = 0;
                dy = g.getFont().getHeight();
            }
            // Undoes the accumulated translation by restoring the values saved on entry.
            dx = translx - g.getTranslateX();
            dy = transly - g.getTranslateY();
            g.translate(dx, dy);
            return ss.size();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Handles command action for enter url form
     *
     * @param command
     * @param displayable
     */
    public final void commandAction(Command command, Displayable displayable) {

        if (command == cancelCommand) {
            showLog();
        } else if (command == okCommand) {
            addServer(urlField.getString());
        }
    }

    /**
     * Adds a server to the list, selects it for posting
     *
     * @param newUrl
     */
    private void addServer(String newUrl) {
        // Saves the URL, then appends it to the list without a duplicate check and highlights it.
        // The canvas is still in mode 1, so the next FIRE selects it for confirmation.
        saveServer(newUrl);
        serverUrls.addElement(newUrl);
        selectedIndex = serverUrls.size() - 1;
        serverCount = serverUrls.size() + 3;
        showLog();
    }
}
