package suite;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.altatro.redstar.client.Lounge.ListItem;
import com.altatro.redstar.client.Lounge.ListView;

/**
 * The lounge list (Lounge.ListView): which rows it paints, where and in what state, and how the selection and the
 * top row move. Rows are 10 px high; the list is 100 x 60 (paddingY 6, itemGap 3), so 4 rows fit.
 */
public class ListViewTest
	{
	/** A row of fixed height that records its paint calls as "index:state@x,y,w". */
	static final class Row implements ListItem
		{
		final Vector log;
		Row(Vector log) { this.log = log; }
		public int getHeight(int width) { return 10; }
		public void paint(Graphics g, int x, int y, int w, int index, int state)
			{
			log.addElement(index + ":" + state + "@" + x + "," + y + "," + w);
			}
		}

	@BeforeClass
	public static void boot()
		{
		Emulator.start();
		}

	static ListView list(int rows, Vector log)
		{
		Vector items = new Vector();
		for (int i = 0; i < rows; i++)
			items.addElement(new Row(log));
		ListView l = new ListView(0, 0, 100, 60, null, 1);
		l.setItems(items);
		return l;
		}

	/** ListView.paintList(g, focusColor, noFocusColor, borderColor, showSelection) */
	static void paint(ListView l, Graphics g, boolean showSelection) throws Exception
		{
		Method m = ListView.class.getDeclaredMethod("paintList", Graphics.class, int.class, int.class, int.class,
				boolean.class);
		m.setAccessible(true);
		m.invoke(l, g, 0, 0, 0, showSelection);
		}

	static void move(ListView l, int action) throws Exception
		{
		Method m = ListView.class.getDeclaredMethod("moveSelection", int.class);
		m.setAccessible(true);
		m.invoke(l, action);
		}

	static Field field(String name) throws Exception
		{
		Field f = ListView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}

	/** "selectedIndex/topIndex", plus " end" while atEnd */
	static String state(ListView l) throws Exception
		{
		return field("selectedIndex").get(l) + "/" + field("topIndex").get(l)
				+ (field("atEnd").getBoolean(l) ? " end" : "");
		}

	@Test
	public void paintsTheRowsThatFitWithTheirState() throws Exception
		{
		Vector log = new Vector();
		ListView l = list(10, log);
		Graphics g = Image.createImage(100, 60).getGraphics();
		paint(l, g, true);
		// 4 of 10 rows fit, so a scroll bar takes 10 px off the row width (100 - 6 - 10); rows 13 px apart
		assertEquals("[0:1@4,3,84, 1:0@4,16,84, 2:0@4,29,84, 3:0@4,42,84]", log.toString());
		log.removeAllElements();
		paint(l, g, false);
		assertEquals("0:0@4,3,84", log.elementAt(0));
		log.removeAllElements();
		field("focused").setBoolean(l, false);
		paint(l, g, true);
		assertEquals("[0:2@4,3,84, 1:2@4,16,84, 2:2@4,29,84, 3:2@4,42,84]", log.toString());
		}

	@Test
	public void selectionMovesAndTheTopRowFollows() throws Exception
		{
		ListView l = list(10, new Vector());
		move(l, -1);                             // top; a new list starts with atEnd set (chat follows)
		for (int i = 0; i < 3; i++)
			move(l, 6);
		assertEquals("3/0", state(l));          // still inside the window
		move(l, 6);
		assertEquals("4/1", state(l));          // scrolled one row
		move(l, 1);
		assertEquals("3/1", state(l));
		move(l, -2);
		assertEquals("9/6 end", state(l));      // last row, last page
		move(l, -1);
		assertEquals("0/0", state(l));
		move(l, -4);
		assertEquals("4/4", state(l));          // page down
		move(l, -4);
		move(l, -4);
		assertEquals("9/6 end", state(l));      // page down stops on the last row
		move(l, -3);
		assertEquals("2/2", state(l));          // page up: the page ending just above row 6
		move(l, -3);
		assertEquals("0/0", state(l));
		}
	}
