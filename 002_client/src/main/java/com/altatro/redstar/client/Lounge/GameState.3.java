/*
 * Keeps the lounge client's player record and runs its timed update loop. The loop is driven by
 * stop(), which limits work to 40 ms steps and then calls tick. tick handles timers, moves state
 * from 0 to 29 and on, runs the menu slide animation and re-sends held keys. stop() then processes
 * incoming data and events, ticks the connection, may open an ad link through platformRequest, and
 * moves the displayed scroll and focus values toward the profile's y and w. All methods share the
 * fields below with the LoungeScreen, Strings and DialogBox objects, so those must be set before
 * any of them run.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.extra.RecordStore;
import com.altatro.redstar.client.ui.Frame;

public final class GameState implements CommandListener, Runnable {
	/**
	 * In this state tick waits for screenReady and a non-zero lastGcTime, then moves to state 29.
	 */
	private static final byte STATE_BANNER = 0;

	/**
	 * In this state stop() calls handleMenuTick after inactivityLimit ms without activity, but
	 * only while nothing is busy.
	 */
	private static final byte STATE_NOTIFY = 31;

	/**
	 * While lastStatus has this value, tick never leaves state 29 through defaultPhase.
	 */
	private static final int STATUS_FRESH_INSTALL = 1;

	/**
	 * With this status, tick in state 29 sets state 29 again instead of advancing.
	 */
	private static final int STATUS_UPDATED = 3;

	MIDlet midlet;

	GameScreen screen;

	LoungeScreen game;

	Strings settings;

	LoungeSync connection;

	int frameCount;

	DialogBox strings;

	public static boolean enabled = true;

	Connection connection2;

	String lastMessage;

	int lastStatus;

	int gameEvent;

	int pendingSelection;

	int errorCode;

	boolean busy = false;

	long lastActivity = 0L;

	int connectTimeout = 15000;

	boolean busy2 = false;

	boolean busy3 = false;

	long connectStart;

	/**
	 * Milliseconds after connectStart at which tick calls recoverFromError while busy3 is set.
	 */
	int timeout = 20000;

	int retryCount = 0;

	long lastTickTime;

	long frameTime;

	static int tickCounter = 0;

	String adUrl;

	String altText;

	static long lastGcTime = 0L;

	/**
	 * Milliseconds after lastGcTime before state 0 moves to 29.
	 */
	long pollInterval = 3000L;

	/**
	 * -1 until the first changeState call.
	 */
	byte state = -1;

	boolean connected = false;

	int columns = 3;

	String pendingText = "";

	String lastError = "";

	String lastCommand = "";

	String lastTitle = "";

	String lastPrompt = "";

	String inputBuffer = "";

	boolean leftAligned;

	boolean isPaused;

	byte listStep = 32;

	byte profileLevel = -1;

	boolean screenReady = false;

	Displayable previousScreen;

	boolean formOpen = false;

	int chosenIndex = 0;

	/**
	 * Zero turns off both the keep-alive and inactivity checks in stop(); after either one fires
	 * it is reset to the current time.
	 */
	long deadline2 = 0L;

	/**
	 * Keep-alive period in state 29.
	 */
	long idleLimit = 20000L;

	long inactivityLimit = 45000L;

	byte lastResponseByte = -1;

	boolean showingTerms = false;

	boolean aborted = false;

	byte returnCode;

	/**
	 * -1 keeps tick in state 29; any other value is the state to enter next.
	 */
	byte defaultPhase = -1;

	boolean awaitingReply2 = false;

	boolean downKeyHeld = false;

	boolean isPaused2 = false;

	boolean keySoftDown = false;

	long lastKeyTime = 0L;

	/**
	 * Gap between the first batchSize key repeats in flushBuffer. Once batchIndex reaches
	 * batchSize, repeats come every keepAliveInterval ms instead. With batchSize 1 there is one
	 * repeat after 300 ms, then one every 20 ms.
	 */
	long retryDelay = 300L;

	int batchSize = 1;

	int batchIndex = 0;

	long keepAliveInterval = 20L;

	/**
	 * Once set, stop() waits until 1000 ms after backupTime, clears the flag so there is only one
	 * attempt, and opens adUrl.
	 */
	private boolean hasBackup = false;

	long backupTime = 0L;

	/**
	 * State entered once the closing delay has passed.
	 */
	byte exitPhase;

	boolean dismissed = false;

	boolean autoRegister = false;

	public RankedPlayer profile;

	/**
	 * This value and colorForeground are passed to every Frame built in buildViews.
	 */
	int backColor = 8888738;

	int colorForeground = 3160637;

	long lastMoveTime = 0L;

	long stepDelay;

	long shiftDelay = 100L;

	/**
	 * scrolling is true while scrollOffset2 is moving, and running is true while focusIndex is
	 * moving. Each phase of adjustShift is blocked by the other's flag, so they take turns.
	 */
	boolean scrolling = false;

	boolean running = false;

	/**
	 * When true, stop() does nothing at all.
	 */
	boolean closed;

	int matchId;

	/**
	 * subFrame resets on every frame because its threshold is 1, so frameWrap counts the frames
	 * that were processed.
	 */
	private int frameWrap;

	private int subFrame;

	/**
	 * Writes profile fields to record "rP" in a fixed order: q, r, v, u, y, w, f, i, j, k, l, m,
	 * n. getProfile reads them back in the same order, so both methods must change together. If
	 * anything throws before the save, the error is swallowed and o is left as it was.
	 */
	private void connect() {
		try {
			ByteArrayOutputStream array = new ByteArrayOutputStream();
			DataOutputStream stream;
			(stream = new DataOutputStream(array)).writeUTF(profile.q);
			stream.writeUTF(profile.r);
			stream.writeByte(profile.v);
			stream.writeByte(profile.u);
			stream.writeInt(profile.y);
			stream.writeInt(profile.w);
			stream.writeInt(profile.f);
			stream.writeUTF(profile.i);
			stream.writeUTF(profile.j);
			stream.writeBoolean(profile.k);
			stream.writeBoolean(profile.l);
			stream.writeUTF(profile.m);
			stream.writeUTF(profile.n);
			RecordStore.save("rP", array.toByteArray(), true);
			profile.o = true;
			applyProfile();
			stream.close();
		} catch (Throwable ignored) {
		}

	}

	/**
	 * Returns null when record "rP" is missing. If a read fails partway, the partly filled player
	 * is still returned. The field w is restored through setRating, not by direct assignment.
	 */
	public static RankedPlayer getProfile() {
		DataInputStream stream;
		RankedPlayer player = null;
		if ((stream = RecordStore.openStream("rP")) != null) {
			try {
				player = new RankedPlayer();
				player.q = stream.readUTF();
				player.r = stream.readUTF();
				player.v = stream.readByte();
				player.u = stream.readByte();
				player.y = stream.readInt();
				player.setRating(stream.readInt());
				player.f = stream.readInt();
				player.i = stream.readUTF();
				player.j = stream.readUTF();
				player.k = stream.readBoolean();
				player.l = stream.readBoolean();
				player.m = stream.readUTF();
				player.n = stream.readUTF();
			} catch (Throwable ignored) {
			}
		}

		return player;
	}

	/**
	 * Loads the stored profile and seeds scrollOffset2 and focusIndex with y and w, so adjustShift
	 * starts with nothing to animate. If there is no record, it returns false and leaves profile
	 * unchanged.
	 */
	private boolean isReady() {
		RankedPlayer player;
		if ((player = getProfile()) != null) {
			this.profile = player;
			this.game.scrollOffset2 = this.profile.y;
			this.game.focusIndex = this.profile.w;
			this.profile.o = true;
			this.applyProfile();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies profile values into this object's fields. Fields s and t are not part of the stored
	 * record. strings.labelValues must have more than 34 entries.
	 */
	private void applyProfile() {
		this.pendingText = this.profile.q;
		this.lastError = this.profile.r;
		this.lastCommand = this.profile.s;
		this.lastTitle = this.profile.t;
		this.listStep = this.profile.u;
		this.profileLevel = this.profile.v;
		this.lastPrompt = this.profile.i;
		this.leftAligned = this.profile.k;
		this.inputBuffer = this.profile.j;
		this.isPaused = this.profile.l;
		this.strings.labelValues[34] = this.profile.q;
	}

	private void buildViews() {
		this.game.hoverEntry = new Dialog(LoungeScreen.hintFont, true, true, true, true);
		// The y position is 5 body lines, plus 2 hover heights, plus 2 body lines. For example,
		// with body height 12 and hover height 10: 60 + 20 + 24 = 104.
		this.game.detailBox = new Frame(this.backColor, this.colorForeground, 10, LoungeScreen.bodyFont.height * 2);
		this.game.detailBox.setPosition(this.game.anchorX,
				LoungeScreen.bodyFont.height * 5 + this.game.hoverEntry.height * 2 + LoungeScreen.bodyFont.height * 2);
		this.game.nameBox = new Frame(this.backColor, this.colorForeground, 10, LoungeScreen.labelFont.height * this.columns);
		this.game.nameBox.setPosition(this.game.anchorX, this.game.nameY);
		this.settings.frame = new Frame(this.backColor, this.colorForeground, 10, LoungeScreen.labelFont.height * this.columns);
		this.settings.frame.setPosition(this.game.anchorX, this.game.listY);
		this.game.infoBox = new Frame(this.backColor, this.colorForeground, 10, LoungeScreen.bodyFont.height * 2);
		this.game.infoBox.setPosition(this.game.anchorX, this.game.cellPadding);
		this.game.dialogBox = new Frame(this.backColor, this.colorForeground, 10, LoungeScreen.bodyFont.height * 2);
		this.game.dialogBox.setPosition(this.game.slideStartX, this.game.slideStartY);
	}

	/**
	 * Builds game.labels for the given mode, with 0 to 5 handled. Any other mode keeps the
	 * previous labels. The method then measures the widest label, resets the selection and starts
	 * the slide-in animation.
	 */
	private void showMenu(int mode) {
		this.disableHighlights();
		this.game.mode = mode;
		switch(this.game.mode) {
		case 0:
			this.game.labels = new String[]{this.strings.title, this.settings.flag ? this.strings.yesLabel : this.strings.noLabel,
					!this.connected ? this.strings.onText : this.strings.offText, this.strings.thirdText, this.strings.nameText.toLowerCase()};
			break;
		case 1:
			this.game.labels = new String[]{this.strings.options[0], this.strings.options[1], this.strings.options[2], this.strings.backLabel};
			break;
		case 2:
			Object placeholder = null;
			Vector items = new Vector();
			// A marker of 'N' adds only the alternate hint, and only when statusCode is negative
			// and not -3. For other markers, every marker except 'F' adds the alternate or normal
			// hint, and all of them add rowHintLast.
			if ('N' == this.game.marker) {
				if (this.game.statusCode < 0 && this.game.statusCode != -3) {
					items.addElement(this.strings.rowHintAlt);
				}
			} else {
				if ('F' != this.game.marker) {
					if (this.game.statusCode < 0 && this.game.statusCode != -3) {
						items.addElement(this.strings.rowHintAlt);
					} else {
						items.addElement(this.strings.rowHint);
					}
				}

				items.addElement(this.strings.rowHintLast);
			}

			String itemMarker;
			// Rows are 19 entries wide in itemMarkers and this reads offset 4 of the row. For
			// example, selectedRow 2 reads index 42.
			if ((itemMarker = (String)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 1 + 3)).length() > 0) {
				items.addElement(this.strings.extraText);
			}

			items.addElement(this.strings.backLabel);
			this.game.labels = new String[items.size()];

			for(int index = 0; index < this.game.labels.length; ++index) {
				this.game.labels[index] = (String)items.elementAt(index);
			}
			break;
		case 3:
			this.game.labels = new String[]{this.strings.labelA, this.strings.backLabel};
			break;
		case 4:

			this.game.labels = new String[]{this.strings.labelB, this.strings.labelC, this.strings.labelD, this.strings.labelE, this.strings.backLabel};
			break;
		case 5:
			if (this.game.rawData != null && this.game.rawData.length != 0) {
				this.game.labels = new String[this.game.rawData.length];

				for(int index = 0; index < this.game.rawData.length; ++index) {
					// The 1-based position and formatLabel's suffix come first, followed by footer
					// and hint labels indexed by the rawData value. Entry 0 starts with "1".
					this.game.labels[index] = (index + 1) + formatLabel(index + 1) + ". " + this.game.footerLabels[this.game.rawData[index]] + " "
							+ this.game.hintLabels[this.game.rawData[index]];
				}
			} else {
				this.game.labels = new String[1];
				this.game.labels[0] = this.strings.noneText;
			}
			break;
		default:
			break;
		}

		this.game.labelWidth = 0;
		int index;
		if (this.game.labels != null) {
			for(index = 0; index < this.game.labels.length; ++index) {
				int width;
				if ((width = LoungeScreen.bodyFont.stringWidth(this.game.labels[index])) > this.game.labelWidth) {
					this.game.labelWidth = width;
				}
			}
		}

		this.game.selectedIndex = 0;
		this.game.animStartTime = System.currentTimeMillis();
		this.game.currentFocus = this.game.idleState;
		this.animateScroll();
	}

	/**
	 * Starts the slide-out toward pendingState only while the menu is sliding in or focused. A
	 * second call during the slide-out is ignored.
	 */
	final void advanceState() {
		if (this.game.currentFocus == this.game.idleState || this.game.currentFocus == this.game.focusedState) {
			this.enableHighlights();
			this.game.animStartTime = System.currentTimeMillis();
			this.game.currentFocus = this.game.pendingState;
		}
	}

	private void tick(int ticks) {
		if (this.settings != null && this.settings.started && this.settings.startTime + this.settings.duration < System.currentTimeMillis()
				&& !this.settings.done) {
			// The queued sends are flushed only in settings mode 0 with busy2 set and gameEvent 6
			// or 7. Setting done afterwards makes this block run once per timer.
			if (this.settings.mode == 0 && this.game.busy2 && (this.gameEvent == 7 || this.gameEvent == 6)) {
				this.game.slideIn = true;
				this.connection2.prepareSend();
				if (this.connection2.pendingCount() != 0) {
					this.connection2.dispatchPending();
				}
			}

			this.settings.done = true;
			this.settings.finished = true;
		}

		int elapsed;
		// Switches to exitPhase once more than closeDelay ticks have passed since closeTick.
		if (this.game.closing && (elapsed = ticks - LoungeScreen.closeTick) > LoungeScreen.closeDelay) {
			this.changeState(this.exitPhase);
			this.game.closing = false;
		}

		if (this.busy3 && this.connectStart + this.timeout < System.currentTimeMillis()) {
			this.recoverFromError();
		}

		if (this.state == STATE_BANNER) {
			if (this.screenReady && lastGcTime != 0L && System.currentTimeMillis() - this.pollInterval > lastGcTime) {
				this.changeState((byte)29);
				System.gc();
			}
		} else if (this.state == 29) {
			// While busy2 and aborted are both false, the warning dialog is shown again on every
			// tick.
			if (!this.game.busy2 && !this.aborted) {
				this.showDialog(this.strings.warnTitle, this.strings.warnText, false);
				this.showingTerms = true;
			}

			// Status 3 sets state 29 again. A loaded profile whose o is false goes to state 28,
			// with returnCode keeping defaultPhase. Otherwise, including when profile is null, the
			// state goes to defaultPhase.
			if (this.defaultPhase != -1 && this.lastStatus != STATUS_FRESH_INSTALL) {
				GameState target;
				byte nextState;
				if (this.lastStatus == STATUS_UPDATED) {
					target = this;
					nextState = 29;
				} else if (this.profile != null && !this.profile.o) {
					this.returnCode = this.defaultPhase;
					target = this;
					nextState = 28;
				} else {
					target = this;
					nextState = this.defaultPhase;
				}

				target.changeState(nextState);
			}
		}

		this.animateScroll();
		this.flushBuffer();
	}

	/**
	 * Interpolates game.animating linearly over animStep ms. For example, with total 100, animStep
	 * 200 and 50 ms elapsed, the value is 25. In mode 5 the extent is cursorIndex*2 plus one hint
	 * line per label; in other modes it is (contentTop + pageIndex) per label. Reaching the end
	 * switches to focusedState, or to game.returnCode when sliding out.
	 */
	private void animateScroll() {
		int total;
		if (this.game.currentFocus == this.game.idleState) {
			total = 0;
			total = this.game.mode == 5 ? LoungeScreen.cursorIndex * 2 + this.game.labels.length * LoungeScreen.hintFont.height
					: (LoungeScreen.contentTop + LoungeScreen.pageIndex) * this.game.labels.length;
			this.game.animating = (int)((System.currentTimeMillis() - this.game.animStartTime) * total / this.game.animStep);
			if (this.game.animating >= total) {
				this.game.animating = total;
				this.game.currentFocus = this.game.focusedState;
			}
		} else if (this.game.currentFocus == this.game.pendingState) {
			total = 0;
			total = this.game.mode == 5 ? LoungeScreen.cursorIndex * 2 + this.game.labels.length * LoungeScreen.hintFont.height
					: (LoungeScreen.contentTop + LoungeScreen.pageIndex) * this.game.labels.length;
			this.game.animating = (int)(total - (System.currentTimeMillis() - this.game.animStartTime) * total / this.game.animStep);
			if (this.game.animating <= 0) {
				this.game.animating = 0;
				this.game.currentFocus = this.game.returnCode;
			}
		}

	}

	// Re-sends the key event of whichever flag is set: at a long interval until the count is reached, then at a short one.
	private void flushBuffer() {
		// Only one flag is served, in priority order: downKeyHeld (-2, 6), awaitingReply2 (-1, 1),
		// isPaused2 (-3, 2), then keySoftDown (-4, 5).
		GameState target;
		int keyCode;
		int action;
		if (this.downKeyHeld) {
			if (this.batchIndex == this.batchSize) {
				if (this.lastKeyTime + this.keepAliveInterval < System.currentTimeMillis()) {
					this.dispatchKey(-2, 6);
					this.lastKeyTime = System.currentTimeMillis();
				}

				return;
			}

			if (this.lastKeyTime + this.retryDelay >= System.currentTimeMillis()) {
				return;
			}

			target = this;
			keyCode = -2;
			action = 6;
		} else if (this.awaitingReply2) {
			if (this.batchIndex == this.batchSize) {
				if (this.lastKeyTime + this.keepAliveInterval < System.currentTimeMillis()) {
					this.dispatchKey(-1, 1);
					this.lastKeyTime = System.currentTimeMillis();
				}

				return;
			}

			if (this.lastKeyTime + this.retryDelay >= System.currentTimeMillis()) {
				return;
			}

			target = this;
			keyCode = -1;
			action = 1;
		} else {
			if (!this.isPaused2) {
				if (!this.keySoftDown) {
					return;
				}

				if (this.batchIndex == this.batchSize) {
					if (this.lastKeyTime + this.keepAliveInterval < System.currentTimeMillis()) {
						this.dispatchKey(-4, 5);
						this.lastKeyTime = System.currentTimeMillis();
					}

					return;
				}

				if (this.lastKeyTime + this.retryDelay >= System.currentTimeMillis()) {
					return;
				}

				target = this;
				keyCode = -4;
				action = 5;
			} else {
				if (this.batchIndex == this.batchSize) {
					if (this.lastKeyTime + this.keepAliveInterval < System.currentTimeMillis()) {
						this.dispatchKey(-3, 2);
						this.lastKeyTime = System.currentTimeMillis();
					}

					return;
				}

				if (this.lastKeyTime + this.retryDelay >= System.currentTimeMillis()) {
					return;
				}

				target = this;
				keyCode = -3;
				action = 2;
			}
		}

		target.dispatchKey(keyCode, action);
		this.lastKeyTime = System.currentTimeMillis();
		// Counts only the spaced first repeats; it stops at batchSize.
		++this.batchIndex;
	}

	// Per-frame update at 40 ms steps; runs extra steps to catch up when behind.
	public final void stop() {
		// The keep-alive and inactivity checks come before the throttle, so they run on every
		// call, including catch-up calls.
		if (!this.closed) {
			if (this.state == 29) {
				if (this.deadline2 != 0L && this.deadline2 + this.idleLimit < System.currentTimeMillis()) {
					this.connection2.sendKeepAlive();
					this.deadline2 = System.currentTimeMillis();
				}
			} else if (this.state == STATE_NOTIFY && !this.game.busy3 && !this.game.busy2 && !this.settings.started && this.deadline2 != 0L && this.deadline2
					+ this.inactivityLimit < System.currentTimeMillis()) {
				this.handleMenuTick(this.chosenIndex);
				this.deadline2 = System.currentTimeMillis();
			}

			this.frameTime = System.currentTimeMillis();
			if (this.lastTickTime + 40L > this.frameTime) {
				return;
			}

			// When 80 to 399 ms behind, this advances lastTickTime by 40 and recurses, and each
			// nested call runs a full frame. For example, with lastTickTime 1000 and time now
			// 1130, the values go 1040, then 1080, then 1130, giving three ticks. At 400 ms or
			// more behind, missed frames are dropped.
			if ((this.frameTime - this.lastTickTime) / 40L < 10L && this.lastTickTime + 80L < this.frameTime) {
				this.lastTickTime += 40L;
				this.stop();
			} else {
				this.lastTickTime = this.frameTime;
			}

			++tickCounter;
			this.tick(tickCounter);
			// Until the screen is ready, only tick runs.
			if (!this.screenReady) {
				return;
			}

			this.processIncoming();
			this.processEvents();
			this.subFrame++;
			if (this.subFrame >= 1) {
				++this.frameWrap;
				this.subFrame = 0;
			}

			if (this.connection != null) {
				this.connection.tick();
				if (this.hasBackup && this.backupTime + 1000L < System.currentTimeMillis()) {
					this.hasBackup = false;

					try {
						AdBanner banner;
						// If the active task is an AdBanner in mode 2 or 3, adUrl is wrapped in
						// the server's AdRedirect address, together with the URL-encoded profile
						// field q. If the request throws, the frame continues to adjustShift.
						if (this.connection.activeIndex != -1 && this.connection.tasks.elementAt(this.connection.activeIndex) instanceof AdBanner && ((banner = (AdBanner)this.connection.tasks.elementAt(this.connection.activeIndex)).mode == 2 || banner.mode == 3)) {
							this.adUrl = this.connection2.server.url + "/AdRedirect?url=" + Connection.urlEncode(this.adUrl) + "&alias="
									+ Connection.urlEncode(this.profile.q);
						}

						this.midlet.platformRequest(this.adUrl);
						this.screen.dismiss();
						return;
					} catch (Throwable ignored) {
					}
				}
			}

			this.adjustShift();
		}
	}

	/**
	 * Does nothing until a profile with o set exists. First it steps scrollOffset2 toward y; only
	 * when that is done and scrolling is clear does it step focusIndex toward w.
	 */
	private void adjustShift() {
		if (this.profile != null && this.profile.o && this.game != null) {
			int step;
			int value;
			if (!this.running && this.game.scrollOffset2 != this.profile.y) {
				if (200 > Math.abs(this.profile.y - this.game.scrollOffset2)) {
					// The delay is 200 - 4*diff ms, with a floor of 2, and the step size is
					// diff/10 once diff exceeds 20. For example, diff 30 gives an 80 ms delay and
					// step 3, while diff 100 gives 2 ms and step 10.
					this.stepDelay = 200 - 4 * Math.abs(this.profile.y - this.game.scrollOffset2);
					if (this.stepDelay < 2L) {
						this.stepDelay = 2L;
					}
				} else {
					this.stepDelay = 2L;
				}

				if (System.currentTimeMillis() > this.lastMoveTime + this.stepDelay) {
					this.scrolling = true;
					step = 1;
					if (Math.abs(this.profile.y - this.game.scrollOffset2) > 20) {
						step = Math.abs(this.profile.y - this.game.scrollOffset2) / 10;
					}

					LoungeScreen target;
					if (this.game.scrollOffset2 > this.profile.y) {
						target = this.game;
						value = target.scrollOffset2 - step;
					} else {
						target = this.game;
						value = target.scrollOffset2 + step;
					}

					target.scrollOffset2 = value;
					this.lastMoveTime = System.currentTimeMillis();
					return;
				}
			} else {
				this.scrolling = false;
			}

			// Focus steps happen only in state 29, while no rank animation is running, one index
			// per shiftDelay ms.
			if (!this.game.animated && !this.scrolling && this.game.focusIndex != this.profile.w && this.state == 29) {
				if (System.currentTimeMillis() > this.lastMoveTime + this.shiftDelay) {
					this.running = true;
					step = RankedPlayer.rankOf(this.game.focusIndex);
					LoungeScreen target;
					if (this.game.focusIndex < this.profile.w) {
						target = this.game;
						value = target.focusIndex + 1;
					} else {
						target = this.game;
						value = target.focusIndex - 1;
					}

					target.focusIndex = value;
					int newRank = RankedPlayer.rankOf(this.game.focusIndex);
					if (step != newRank) {
						// "an" is chosen when the rank name starts with 'a' or 'e'.
						String article = "a ";
						if (RankedPlayer.rankNames[step].charAt(0) == 'a' || RankedPlayer.rankNames[step].charAt(0) == 'e') {
							article = "an ";
						}

						String targetArticle = "a ";
						if (RankedPlayer.rankNames[this.profile.x].charAt(0) == 'a' || RankedPlayer.rankNames[this.profile.x].charAt(0) == 'e') {
							targetArticle = "an ";
						}

						// prefixA is used when the old rank index is lower than the new one and
						// prefixB otherwise. The target rank name is indexed by profile.x.
						if (step < newRank) {
							this.showDialog(this.strings.hintTitle,
									this.strings.prefixA + article + '\"' + RankedPlayer.rankNames[step] + '\"' + this.strings.prefixC + targetArticle + '\"'
											+ RankedPlayer.rankNames[this.profile.x] + '\"',
									false);
						} else {
							this.showDialog(this.strings.hintTitle,
									this.strings.prefixB + article + '\"' + RankedPlayer.rankNames[step] + '\"' + this.strings.prefixC + targetArticle + '\"'
											+ RankedPlayer.rankNames[this.profile.x] + '\"',
									false);
						}

						this.addUniqueEntry(this.strings.hintText);
						this.game.lastRefreshTime = System.currentTimeMillis();
						this.game.animated = true;
						// Bursts are spawned at heights y, then y+h/2, y+h, y+h/2 and back to y,
						// where h is the first menu image's height.
						value = LoungeScreen.titleOffset + this.game.menuImages[0].getHeight() + this.game.cellSpacing;
						int particleX = LoungeScreen.inset;
						this.game.spawnParticles(particleX, value, 5, 15);
						value += this.game.menuImages[0].getHeight() / 2;
						this.game.spawnParticles(particleX, value, 5, 30);
						value += this.game.menuImages[0].getHeight() / 2;
						this.game.spawnParticles(particleX, value, 5, 45);
						value -= this.game.menuImages[0].getHeight() / 2;
						this.game.spawnParticles(particleX, value, 5, 60);
						value -= this.game.menuImages[0].getHeight() / 2;
						this.game.spawnParticles(particleX, value, 5, 75);
					}

					this.lastMoveTime = System.currentTimeMillis();
					return;
				}
			} else {
				this.running = false;
			}

			// Clearing animated after countdownMillis lets focus steps resume.
			if (this.game.animated && this.game.lastRefreshTime + this.game.countdownMillis < System.currentTimeMillis()) {
				this.game.animated = false;
			}

		}
	}

	/**
	 * Locks history while it checks and adds, so duplicates are skipped. The first entry added
	 * also sets pendingSelection to rowCount.
	 */
	private void addUniqueEntry(String entry) {
		synchronized(this.game.history) {
			if (!this.game.history.contains(entry)) {
				this.game.history.addElement(entry);
				if (this.game.history.size() == 1) {
					this.game.pendingSelection = this.game.rowCount;
				}
			}

		}
	}
}
