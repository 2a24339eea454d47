/*
 * Runs the menu canvas: splash with a loading bar, a circle fade-in, the main menu, options, about
 * and high-score screens, and starting, loading or saving the game canvas. The static state
 * integer is shared by run, paint and keyPressed: key handling and showNotify change it and queue
 * run through callSerially, run does the slow step for that state, and paint draws whatever state
 * is current. Settings live in record store "A" as one record and the four high scores in store
 * "B" as four records, each written with DataOutputStream. High scores can be sent by HTTP GET
 * after the payload is XOR-chained and hex-encoded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class FlyberCanvas2 extends Canvas implements Runnable, RecordComparator
{
	/**
	 * Current screen: 0 to 5 are the named constants, 6 is the main menu, 7 about, 8 options, 9
	 * the high-score table, 10 sending scores, 11 the confirm-discard prompt.
	 */
	static int state;
	private static final int INTRO = 0,
	        INTRODELAY = 5,
	        NEWGAME = 1,
	        LOADGAME = 2,
	        SAVEGAME = 3,
	        FADEIN = 4;
	
	/**
	 * Item ids drawn by drawMenu, in menu order; a negative entry is hidden and skipped by
	 * navigation, and showNotify flips the sign of entry 1 to show or hide the continue item.
	 */
	private static int menuItems[] =
	{
		0, -1, 2, 3,	4, 5
	};
	/**
	 * Piece ids swapped against commonSpriteIds by run when moving between menu and game.
	 */
	private static int gameSpriteIds[] =
	{
		19,
		20,
		14,
		15,
		16,
		12
	};
	final static int commonSpriteIds[] =
	{
		7,
		8,
		6,
		33,
		22,
		23,
		24,
		25,
		26,
		27,
		28,
		10,
		11,
		2,
		3
	};
	/**
	 * Index into menuItems, not an item id.
	 */
	private static int menuIndex;
	private static RecordStore recordStore;
	
	/**
	 * Record ids in store "B" by rank, so saveScores can overwrite rank i in its own record.
	 */
	private static int[] highScoreIds = new int[4];
	private static String[] playerNames = new String[4];
	/**
	 * Kept highest first by addScore and by the comparator order used in loadScores, so scores[3]
	 * is the lowest entry.
	 */
	private static int[] scores      = new int[4];

	static int tutorialStep;
	static boolean hasSavedGame, vibrationOn, backlightsOn;
	private static void initScores()
	{
		for(int i = 0; i < 4; i++)
		{
			playerNames[i] = "examplesoft";
			scores[i]      = 10;
		}
	}
	private static void createScoreStore()
	{
		try
		{
			// The store is created if missing.
			recordStore = RecordStore.openRecordStore("B", true);
			int num = recordStore.getNumRecords();
			if(num == 0)       //an empty store gets four copies of the first entry
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(os);
				o.writeInt(scores[0]);
				o.writeUTF(playerNames[0]);
				// All four records hold the same bytes; only their ids differ.
				for(int i = 0; i < 4; i++)
					highScoreIds[i] = recordStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch(Exception e) {
			return;
		}
	}
	/**
	 * Record layout is an int tutorialStep followed by three booleans; any exception, such as a
	 * missing store, no records or a short record, switches to defaults.
	 */
	static void loadSettings()
	{
		boolean fail = false;
		try                                        //try to load settings
		{
			// Opened without create, so a missing store throws and leads to the defaults below.
			recordStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			// Only the first enumerated record is read.
			int recId = re.nextRecordId();
			byte[] record = recordStore.getRecord(recId);
			DataInputStream i = new DataInputStream(new ByteArrayInputStream(record));
			tutorialStep = i.readInt();
			hasSavedGame = i.readBoolean();
			vibrationOn = i.readBoolean();
			backlightsOn = i.readBoolean();
			recordStore.closeRecordStore();
		} catch(Exception e)
		{
			fail = true;
		}
		if(fail) //bad load
		{
			tutorialStep = 1;
			hasSavedGame = false;
			vibrationOn = true;
			backlightsOn = true;
			try
			{
				// Defaults are written only when the store is empty; an existing record that
				// failed to read is left as it is.
				recordStore = RecordStore.openRecordStore("A", true);
				int num = recordStore.getNumRecords();
				if(num == 0)       //store the defaults
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream(os);
					o.writeInt(tutorialStep);
					o.writeBoolean(hasSavedGame);
					o.writeBoolean(vibrationOn);
					o.writeBoolean(backlightsOn);
					recordStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
				}
				recordStore.closeRecordStore();
			} catch(Exception e) {
				return;
			}
		}
	}
	/**
	 * Needs an instance because this object is the RecordComparator, which makes the enumeration
	 * return records highest score first so the array index equals the rank.
	 */
	void loadScores()
	{
		boolean fail = false;
		try                                        //try to load high scores
		{
			recordStore = RecordStore.openRecordStore("B", false);
			RecordEnumeration re = recordStore.enumerateRecords(null, this, false);
			int i = 0;
			while(re.hasNextElement())
			{
				highScoreIds[i] = re.nextRecordId();
				byte[] record = recordStore.getRecord(highScoreIds[i]);
				DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(record));
				scores[i]      = inStream.readInt();
				playerNames[i] = inStream.readUTF();
				i++;
			}
			recordStore.closeRecordStore();
		} catch(Exception e)
		{
			fail = true;
		}
		if(fail) //bad load
		{
			// Arrays are reset before createScoreStore, since that method writes from
			// playerNames[0] and scores[0].
			initScores();
			createScoreStore();
		}
	}
	/**
	 * Overwrites record id 1, the id the first record added to a new store receives; any failure
	 * is ignored.
	 */
	static void saveSettings()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(os);
			o.writeInt(tutorialStep);
			o.writeBoolean(hasSavedGame);
			o.writeBoolean(vibrationOn);
			o.writeBoolean(backlightsOn);
			recordStore.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
			recordStore.closeRecordStore();
		} catch(Exception e) {
			return;
		}
	}
	static void saveScores()
	{
		try
		{
			// Opened without create, so this depends on loadScores having created store "B".
			recordStore = RecordStore.openRecordStore("B", false);
			ByteArrayOutputStream os;
			DataOutputStream o;
			for(int i = 0; i < 4; i++)
			{
				os = new ByteArrayOutputStream();
				o  = new DataOutputStream(os);
				o.writeInt(scores[i]);
				o.writeUTF(playerNames[i]);
				recordStore.setRecord(highScoreIds[i], os.toByteArray(), 0, os.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch(Exception e) {
			return;
		}
	}
	/**
	 * Strictly greater than fourth place, so a tie does not qualify; with scores 50, 40, 30, 20, a
	 * score of 20 returns false and 21 returns true.
	 */
	static boolean isHighScore(int score)
	{
		if(score > scores[3])
			return true;
		else
			return false;
	}
	/**
	 * Reads only the leading int of each record; a record that cannot be read counts as 0 because
	 * i and j start at 0.
	 */
	public int compare(byte[] a, byte[] b) //orders score records from highest to lowest
	{
		DataInputStream di;
		int                 i, j, result;
		j = i = 0;
		try
		{
			di = new DataInputStream(new ByteArrayInputStream(a));
			i  = di.readInt();
			di.close();
			di = new DataInputStream(new ByteArrayInputStream(b));
			j  = di.readInt();
			di.close();
		} catch(Exception e) { }
		if(i == j)
		{
			result = 0;
		}
		else if(i < j)
		{
			result = RecordComparator.FOLLOWS;
		}
		else
		{
			// The higher score precedes, which gives descending order.
			result = RecordComparator.PRECEDES;
		}
		return result;
	} //RecordComparator
	//inserts a score into the sorted table, the lowest entry drops out
	static void addScore(String name, int score)
	{
		// Walks up from third place shifting lower entries down until the new score is below an
		// entry; with 50, 40, 30, 20, adding 35 moves 30 to index 3 then stores 35 at index 2, and
		// adding 60 ends in the i == 0 branch giving 60, 50, 40, 30. A score equal to an entry is
		// not less, so it lands above it. The fourth entry is replaced in every case.
		for(int i = 2; i >= 0; i--)
		{
			if(score < scores[i])
			{
				playerNames[i + 1] = name;
				scores[i + 1]      = score;
				return;
			}
			if(i == 0)
			{
				playerNames[1] = playerNames[0];
				scores[1]      = scores[0];
				playerNames[0] = name;
				scores[0]      = score;
			}
			else
			{
				playerNames[i + 1] = playerNames[i];
				scores[i + 1]      = scores[i];
			}
		}
	}
	//each character is XORed with the previous one, the first with the length
	private static String xorChars(char[] chars)
	{
		String s = "";
		// The key is the original previous character, not its encoded form; for a two-character
		// input the first is XORed with 2 and the second with the first.
		char key = (char)chars.length;
		for(int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			s = s + (char)(chars[i] ^ key);
			key = c;
		}
		return s;
	}
	//writes the low byte of each character as two hex digits
	private static String toHexString(char[] chars)
	{
		String s = "0x";
		for(int i = 0; i < chars.length; i++)
		{
			byte high = (byte)(chars[i] >> 4 & 0xf);
			// Digits 0 to 9 map to '0' (48) onward and 10 to 15 to 'A' (65) onward, so a low byte
			// of 0x4A gives "4A".
			if(high < 10)
				s = s + (char)(high + 48);
			else
				s = s + (char)(65 + (high - 10));
			byte low = (byte)(chars[i] & 0xf);
			if(low < 10)
				s = s + (char)(low + 48);
			else
				s = s + (char)(65 + (low - 10));
		}
		return s;
	}
	FlyberCanvas2()
	{
		// Starts at INTRO; showNotify then queues the first run.
		state = INTRO;
		setFullScreenMode(true);
	}
	/**
	 * One step of the state machine, normally queued with callSerially on the UI thread; state 10
	 * is run on its own thread started by keyPressed.
	 */
	public void run()
	{
		long now = System.currentTimeMillis();
		switch(state)
		{
		case INTRO:
			// Starts loading the common pieces while the splash is shown; paint's progress bar
			// reads the loaded count.
			BrowserMidlet.pendingMenu = this;
			BrowserMidlet.resources   = new PieceLoader("g", commonSpriteIds, true);
			System.gc();
			state = FADEIN;
			fadeFrame = 1;
			repaint();
			// Queued again so the fade advances one frame per call.
			Display.getDisplay(BrowserMidlet.instance).callSerially(this);
			break;
		case NEWGAME:
			if(BrowserMidlet.game != null)
			{
				// The previous game's images are released before a new game canvas is built.
				FlyberCanvas.releaseImages();
				BrowserMidlet.game = null;
			}
			BrowserMidlet.resources.unloadPieces(gameSpriteIds);
			BrowserMidlet.resources.loadPieces(commonSpriteIds);
			BrowserMidlet.game = new FlyberCanvas();
			// Set to the menu before switching displays so this canvas shows the menu when it
			// becomes current again.
			state   = 6;
			Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.game);
			break;
		case LOADGAME:
			if(BrowserMidlet.game != null)
			{
				FlyberCanvas.releaseImages();
				BrowserMidlet.game = null;
			}
			BrowserMidlet.resources.unloadPieces(gameSpriteIds);
			BrowserMidlet.resources.loadPieces(commonSpriteIds);
			BrowserMidlet.game = new FlyberCanvas();
			// Called after construction so the loaded state is applied to the new game.
			FlyberCanvas.loadState();
			state = 6;
			Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.game);
			break;
		case SAVEGAME:
			// The reverse swap of the NEWGAME case, done before the game is saved.
			BrowserMidlet.resources.unloadPieces(commonSpriteIds);
			BrowserMidlet.resources.loadPieces(gameSpriteIds);
			FlyberCanvas.saveState(false);
			state = 6;
			repaint();
			serviceRepaints();
			break;
		case FADEIN:
			// fadeFrame goes 1, 3, 5 and so on up to 73, so about 36 frames; paint shows the
			// splash below 36 and the menu above it.
			if(fadeFrame < 18 * 4)
			{
				fadeFrame = fadeFrame + 2;
				Display.getDisplay(BrowserMidlet.instance).callSerially(this);
			}
			else
			{
				// The splash image is not needed after the fade, so it is dropped and memory
				// reclaimed.
				splashImage = null;
				System.gc();
				splashStartTime = now;
				state           = INTRODELAY;
				Display.getDisplay(BrowserMidlet.instance).callSerially(this);
			}
			repaint();
			break;
		case INTRODELAY:
			// Holds the menu for 2500 ms; any key in INTRODELAY skips to state 6.
			if(now - splashStartTime < 2500)
			{
				Display.getDisplay(BrowserMidlet.instance).callSerially(this);
				break;
			}
			state = 6;
			repaint();
			break;
		case 10:
			try
			{
				// All four table entries are sent; the server replies are not used, and the first
				// exception stops the loop and shows the failure alert.
				for(int i = 0; i < 4; i++)
					sendScore(playerNames[i], scores[i]);
				Alert a = new Alert("Flyber", "Score sent successfully...", null, AlertType.INFO);
				a.setTimeout(3000);
				// The alert returns to this canvas after its 3000 ms timeout.
				Display.getDisplay(BrowserMidlet.instance).setCurrent(a, this);
			} catch(Exception e)
			{
				Alert a = new Alert("Flyber", "Score send failed!", null, AlertType.ERROR);
				a.setTimeout(3000);
				Display.getDisplay(BrowserMidlet.instance).setCurrent(a, this);
			}
			// Either way the table is shown again.
			state = 9;
			repaint();
			break;
		} //switch(state)
	} //run
	//submits one high score entry and returns the server's reply
	private static String sendScore(String playerName, int score) throws IOException
	{
		// Address of the score endpoint, ending with the query parameter the encoded data is
		// appended to.
		char[] URL = {
			'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.',
			'e', 'x', 'a', 'm', 'p', 'l', 'e', 's', 'o', 'f', 't', '.',
			'e', 'x', 'a', 'm', 'p', 'l', 'e', '/',
			's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='
		};
		String URLData = "Flyber;" + playerName + ";" + score + ";" + "nokia" + ";" + "EN";
		String URLData2 = toHexString(xorChars(URLData.toCharArray()).toCharArray());
		URLData = (new String(URL)) + URLData2;
		HttpConnection conn = null;
		InputStream in = null;
		byte[]         buf = null;
		String result = null;
		try
		{
			conn = (HttpConnection)Connector.open(URLData);
			conn.setRequestMethod("GET");
			in   = conn.openInputStream();
			// getLength returns -1 when the length is unknown, which takes the byte-by-byte
			// branch.
			int totalLength = (int)conn.getLength();
			if(totalLength > 0)
			{
				buf    = new byte[totalLength];
				in.read(buf);
				result = new String(buf);
			}
			else
			{
				StringBuffer mBuffer = new StringBuffer();
				int data;
				while(true)
				{
					data = in.read();
					if(data == -1)
						break;
					// Each byte becomes one char with no character-set decoding.
					mBuffer.append((char)data);
				}
				result = mBuffer.toString();
			}
		} finally
		{
			if(in != null)
				in.close();
			if(conn != null)
				conn.close();
		}
		if(result == null)
			result = "";
		return result;
	}
	protected void hideNotify()
	{
	}
	protected void showNotify()
	{
		// Applies the current backlight setting whenever this canvas is shown.
		BrowserMidlet.setLights();
		// Continue becomes visible and selected when a game is running or one is saved.
		if(BrowserMidlet.game != null || hasSavedGame)
		{
			menuIndex      = 1;
			menuItems[1] = Math.abs(menuItems[1]);
		}
		// Runs after the check above, so at level 16 continue is hidden again and the selection
		// goes back to new.
		if(FlyberCanvas.level == 16)
		{
			menuIndex      = 0;
			menuItems[1] = -Math.abs(menuItems[1]);
		}
		switch(state)
		{
		case INTRO:
			try
			{
				// A load failure leaves splashImage null.
				splashImage = Image.createImage("/x.png");
			} catch(Exception e)
			{
			}
			// Starts the INTRO step of run.
			Display.getDisplay(BrowserMidlet.instance).callSerially(this);
			break;
		case SAVEGAME:
			// Lets run perform the save once this canvas is visible.
			Display.getDisplay(BrowserMidlet.instance).callSerially(this);
			break;
		default:
			break;
		}
	}
	private static Image splashImage;
	/**
	 * Fade step counter, always odd, driven by run and read by paint.
	 */
	private static int fadeFrame;
	/**
	 * Time the menu hold began, for the INTRODELAY wait.
	 */
	private static long splashStartTime;
	/**
	 * Each screen is drawn by its own state check; during FADEIN the splash or the menu is drawn
	 * first and the black circles on top. fadeFrame is odd, so it never equals 36 and exactly one
	 * of the two is drawn.
	 */
	public void paint(Graphics g)
	{
		int i, j, w, h;
		Image img;
		if(state == INTRO || state == FADEIN && fadeFrame < (18 * 2)) //splash screen
		{
			g.setColor(135, 140, 170); //0x878CAA
			g.fillRect(0, 0, 176, 208);
			// Centres the logo on the 176 by 208 screen; the splash image is then right-aligned
			// under it.
			i = (176 - BrowserMidlet.logo.getWidth()) / 2;
			j = (208 - BrowserMidlet.logo.getHeight()) / 2;
			g.drawImage(BrowserMidlet.logo, i, j, Graphics.TOP | Graphics.LEFT);
			j += BrowserMidlet.logo.getHeight();
			i += BrowserMidlet.logo.getWidth() - splashImage.getWidth();
			g.drawImage(splashImage, i, j, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 0);
			// Bar width is 1 + 23 * loaded / count; with 10 of 20 pieces it is 1 + 230 / 20 = 12
			// pixels, and Math.max keeps a zero count from dividing by zero.
			g.fillRect(i + 1, j + 8, 1 + ((18 + 5) * BrowserMidlet.piecesLoaded) / Math.max(BrowserMidlet.pieceCount, 1), 3);
		}
		if(state == INTRODELAY || state == FADEIN && fadeFrame > (18 * 2)) //main menu
			drawMenu(g, false, false);
		if(state == 6) //menu
			drawMenu(g, true, true);
		if(state == NEWGAME) //new game
		{
			drawMenu(g, false, true);
			BrowserMidlet.drawText("starting new game...", 5, 194, g);
		} //new game
		if(state == LOADGAME) //load game
		{
			drawMenu(g, false, true);
			BrowserMidlet.drawText("loading game...", 5, 194, g);
		} //load game
		if(state == SAVEGAME) //save game
		{
			drawMenu(g, false, true);
			BrowserMidlet.drawText("saving game...", 5, 194, g);
		} //save game
		if(state == FADEIN) //fadein
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0, 0, 0); //blank
			j = fadeFrame;
			// j rises to 35 and then falls back toward 1 as fadeFrame passes 36, so circles grow
			// and then shrink.
			if(fadeFrame > (18 * 2))
				j = (18 * 4) - fadeFrame;
			// One circle per 22 by 12 cell, starting at -1 to cover the edges; its diameter is j
			// minus the row, centred in a 36 pixel box, so with j = 35 row 0 gets 35 and row 13
			// gets 22.
			for(i = -1; i < 10; i++)
				for(h = -1; h < 14; h++)
					if((w = j - h) > 1)
						g.fillArc(i * 22 + (36 - w) / 2, h * 12 + (36 - w) / 2, w, w, 0, 360);
		} //fadein
		
		if(state == 7) //about screen
		{
			img = BrowserMidlet.resources.getImage(0);
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.logo, 20, 10, Graphics.TOP | Graphics.LEFT);
			img = BrowserMidlet.resources.getImage(15);
			g.drawImage(img, 50, 35, Graphics.TOP | Graphics.LEFT);
			img = BrowserMidlet.resources.getImage(12);
			if(img != null)
				g.drawImage(img, 110, 65, Graphics.TOP | Graphics.LEFT);
			img = BrowserMidlet.resources.getImage(13);
			i   = 176 - img.getWidth() - 2;
			g.drawImage(img, i, 3, Graphics.TOP | Graphics.LEFT);
			BrowserMidlet.drawCentered("examplesoft software", 70, g, this);
			BrowserMidlet.drawCentered("<c> 2004-2005", 84, g, this);
			BrowserMidlet.drawCentered("www.examplesoft.example", 98, g, this);
			FlyberCanvas.drawLevelButtons(g, null, "back");
		} // about screen
		if(state == 8) //options screen
		{
			g.drawImage(BrowserMidlet.resources.getImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.logo, 20, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.resources.getImage(14), 50, 35, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.resources.getImage(13), 176 - BrowserMidlet.resources.getImage(13).getWidth() - 2, 3, Graphics.TOP | Graphics.LEFT);
			if((img = BrowserMidlet.resources.getImage(12)) != null)
				g.drawImage(img, 110, 65, Graphics.TOP | Graphics.LEFT);
			i = 60;
			// The cursor row follows optionIndex at 10 pixel spacing from y = 60.
			BrowserMidlet.drawText(">", 20, i + (optionIndex * 10), g);
			if(optionIndex == 1)
				BrowserMidlet.drawText(">", 20, i + 10, g);
			BrowserMidlet.drawText("vibration", 20 * 2, i + 10, g);
			if(optionIndex == 2)
				BrowserMidlet.drawText(">", 20, i + 20, g);
			BrowserMidlet.drawText("backlights", 20 * 2, i + 20, g);
			BrowserMidlet.drawText("reset tutorial", 28, i + 30, g);
			g.setClip(0, 0, 176, 208);
			// Resource 20 marks a setting that is on, 19 one that is off.
			g.drawImage(BrowserMidlet.resources.getImage(vibrationOn ? 20 : 19), 28, i + 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.resources.getImage(backlightsOn ? 20 : 19), 28, i + 20, Graphics.TOP | Graphics.LEFT);
			FlyberCanvas.drawLevelButtons(g, optionIndex == 3 ? "reset!" : "change", "back");
		} //options screen
		if(state == 9 || state == 10) //highscores screen
		{
			// In state 10 a wait message replaces the table while run sends the scores.
			boolean sendingScore = state == 10;
			g.drawImage(BrowserMidlet.resources.getImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
			if((img = BrowserMidlet.resources.getImage(12)) != null)
				g.drawImage(img, 27, 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.logo, 20, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.resources.getImage(16), 50, 35, Graphics.TOP | Graphics.LEFT);
			g.drawImage(BrowserMidlet.resources.getImage(13), 176 - BrowserMidlet.resources.getImage(13).getWidth() - 2, 3, Graphics.TOP | Graphics.LEFT);
			if(!sendingScore)
			{
				i = 60;
				for(j = 0; j < 4; j++)
				{
					BrowserMidlet.drawText(j + 1 + ".", 20, i + 14 * j, g);
					BrowserMidlet.drawText(playerNames[j], 30, i + 14 * j, g);
					BrowserMidlet.drawText(scores[j] + "", 20 * 4, i + 14 * j, g);
				}
				FlyberCanvas.drawLevelButtons(g, "send", "back");
			}
			else
			{
				BrowserMidlet.drawCentered("sending score", 75, g, this);
				BrowserMidlet.drawCentered("to www.examplesoft.example", 85, g, this);
				BrowserMidlet.drawCentered("please, wait...", 95, g, this);
			}
		}
		if(state == 11) //asks before a game with a new high score is discarded
		{
			drawMenu(g, false, true);
			BrowserMidlet.drawText("do you want", 5, 50, g);
			BrowserMidlet.drawText("to cancel your last game?", 5, 60, g);
			BrowserMidlet.drawText("you made a new", 5, 80, g);
			BrowserMidlet.drawText("highscore " + FlyberCanvas.score, 5, 90, g);
			BrowserMidlet.drawText("in the last game...", 5, 100, g);
			FlyberCanvas.drawLevelButtons(g, "yes", "no");
		} //scores view
	}

	/**
	 * Selected option: 1 vibration, 2 backlights, 3 reset tutorial; 0 is never left selected.
	 */
	private static int optionIndex;
	/**
	 * Also the wrap point for moveOptionUp and moveOptionDown.
	 */
	private static int optionCount = 4; //adjust this if options are added or removed
	/**
	 * Wraps around and recurses past index 0, so moving up from 1 lands on 3.
	 */
	private void moveOptionUp()
	{
		if(optionIndex > 0)
			--optionIndex;
		else
			optionIndex = optionCount - 1;
		if(optionIndex == 0)
			moveOptionUp();
	}
	/**
	 * Wraps past the last option and recurses past 0, so moving down from 3 lands on 1.
	 */
	private void moveOptionDown()
	{
		if(optionIndex < (optionCount - 1))
			++optionIndex;
		else
			optionIndex = 0;
		if(optionIndex == 0)
			moveOptionDown();
	}
	/**
	 * Wraps and recurses past hidden negative entries; this ends because at least one entry is
	 * non-negative.
	 */
	private void moveMenuUp()
	{
		if(menuIndex > 0)
			--menuIndex;
		else
			menuIndex = menuItems.length - 1;
		if(menuItems[menuIndex] < 0)
			moveMenuUp();
		state = 6;
		repaint();
	}
	private void moveMenuDown()
	{
		if(menuIndex < (menuItems.length - 1))
			++menuIndex;
		else
			menuIndex = 0;
		if(menuItems[menuIndex] < 0)
			moveMenuDown();
		state = 6;
		repaint();
	}
	/**
	 * Goes back to the main menu screen from the about, options and high-score screens.
	 */
	private void showMenu()
	{
		state = 6;
		repaint();
	}
	/**
	 * Draws the background, decoration images inside fixed clip rectangles, optionally the logo,
	 * and with drawOptions the visible menu items with a cursor. The clip is left at the last
	 * rectangle set here.
	 */
	private static void drawMenu(Graphics g, boolean drawOptions, boolean drawLogo)
	{
		Image img;
		int   i, j;
		
		g.drawImage(BrowserMidlet.resources.getImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
		img = BrowserMidlet.resources.getImage(12);
		if(img != null)
			g.drawImage(img, 27, 8, Graphics.TOP | Graphics.LEFT);
		if(drawLogo)
			g.drawImage(BrowserMidlet.logo, 15, 22, Graphics.TOP | Graphics.LEFT);
		img = BrowserMidlet.resources.getImage(13);
		i   = 176 - img.getWidth() - 2;
		g.drawImage(img, i, 3, Graphics.TOP | Graphics.LEFT);
		g.setClip(83, 62, 20, 28);
		g.drawImage(BrowserMidlet.resources.getImage(4), 83, 62, Graphics.TOP | Graphics.LEFT);
		g.setClip(83, 93, 12, 24);
		g.drawImage(BrowserMidlet.resources.getImage(9), 83, 93, Graphics.TOP | Graphics.LEFT);
		g.setClip(90, 91, 12, 24);
		g.drawImage(BrowserMidlet.resources.getImage(9), 90, 91, Graphics.TOP | Graphics.LEFT);
		g.setClip(87, 84, 11, 12);
		g.drawImage(BrowserMidlet.resources.getImage(5), 87, 84, Graphics.TOP | Graphics.LEFT);
		if(drawOptions == false)
			return;
		// j counts only visible items so rows stay 12 pixels apart when an entry is hidden.
		for(j = 0, i = 0; i < menuItems.length; i++)
		{
			if(menuItems[i] > -1)
			{
				if(menuIndex == i)
					BrowserMidlet.drawText(">", 8, 55 + 12 * j, g);
				String s = "err";
				switch(menuItems[i])
				{
				case 0:
					s = "new";
					break;
				case 1:
					s = "continue";
					break;
				case 2:
					s = "high scores";
					break;
				case 3:
					s = "options";
					break;
				case 4:
					s = "about";
					break;
				case 5:
					s = "quit";
					break;
				}
				BrowserMidlet.drawText(s, 15, 55 + 12 * j, g);
				++j;
			}
		}
	}
	protected void keyPressed(int keyCode)
	{
		// 999 matches no game action, so the soft keys cannot trigger UP or DOWN.
		int gameAction = 999;
		// Codes -6 and -7 are handled as the two soft keys: -6 confirms or sends, -7 goes back.
		if(keyCode != -6 && keyCode != -7) //soft keys have no game action
			gameAction = getGameAction(keyCode);
		boolean fire = keyCode == -6 || keyCode == -7 || keyCode == '5' || gameAction == Canvas.FIRE;
		boolean up = keyCode == '2' || gameAction == Canvas.UP;
		boolean down = keyCode == '8' || gameAction == Canvas.DOWN;
		
		switch(state)
		{
		case INTRODELAY:
			state = 6;
			repaint();
			break;
		case 6: //main menu
			if(up == true)
			{
				moveMenuUp();
				break;
			}
			if(down == true)
			{
				moveMenuDown();
				break;
			}
			if(fire == true)
			{
				if(menuItems[menuIndex] == 0) //new game
				{
					// If the last game's score would enter the table, a confirmation prompt is
					// shown before it is discarded.
					if(isHighScore(FlyberCanvas.score))
					{
						state = 11;
						repaint();
						return;
					}
					state = NEWGAME;
					repaint();
					Display.getDisplay(BrowserMidlet.instance).callSerially(this);
					break;
				}
				if(menuItems[menuIndex] == 1) //load game
				{
					state = LOADGAME;
					repaint();
					Display.getDisplay(BrowserMidlet.instance).callSerially(this);
					break;
				}
				if(menuItems[menuIndex] == 3) //options
				{
					// Moves to the first selectable option when the options screen is first
					// opened.
					if(optionIndex == 0)
						moveOptionDown();
					state = 8;
				}
				else if(menuItems[menuIndex] == 2) //highscores
				{
					state = 9;
				}
				else if(menuItems[menuIndex] == 4) //about screen
				{
					state = 7;
				}
				else if(menuItems[menuIndex] == 5) //exit
				{
					BrowserMidlet.exit();
					break;
				}
				repaint();
			} //fire
			break;
		case 9: //highscores screen
			if(keyCode == -6) //send highscore
			{
				state = 10;
				repaint();
				new Thread(this).start(); //the score is sent off the event thread
				break;
			}
			if(keyCode == -7) //back
				showMenu();
			break;
		case 7: //about screen
			if(keyCode == -7)
				showMenu();
			break;
		case 8: //options
			if(keyCode == -7)
				showMenu();
			if(keyCode == -6)
			{
				switch(optionIndex)
				{
				case 1:
					vibrationOn = !vibrationOn;
					break;
				case 2:
					backlightsOn = !backlightsOn;
					break;
				case 3:
					tutorialStep = 1;
					break;
				}
				// Every change is saved at once, including a tutorial reset.
				saveSettings();
				repaint();
				break;
			}
			//navigate options
			if(up == true)
			{
				moveOptionUp();
				repaint();
				break;
			}
			if(down == true)
			{
				moveOptionDown();
				repaint();
				break;
			}
			break;
		case 11: //scores view
			//save score or exit
			if(keyCode == -6)
			{
				// Yes opens a name entry form; this canvas stays in state 11 until it is shown
				// again.
				NameForm f = new NameForm(1);
				Display.getDisplay(BrowserMidlet.instance).setCurrent(f);
				return;
			}
			if(keyCode == -7)
			{
				// No goes back to the menu without starting a new game.
				state = 6;
				repaint();
			}
			break;
		} //switch(state)		
	}
}
