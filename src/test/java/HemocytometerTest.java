/*
 * Tests drive the calculator window through the event queue. open notes the frames that already
 * exist, runs a start action, waits for the event thread to catch up, and keeps the new frame. It
 * then casts that frame's first component to Hemocytometer and walks it to gather text fields and
 * buttons in component order. type, click and texts each run on the event thread with
 * invokeAndWait, so they return only after the change has been made. close disposes the frame
 * after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the real window: text fields jtf1 to jtf13 and the Go, Clear and Training buttons, found
 * in the order init adds them. Needs a display (Xvfb).
 */
public class HemocytometerTest {

	private Frame frame;
	private Hemocytometer hemo;
	private final List<JTextField> tf = new ArrayList<JTextField>();
	private final List<JButton> buttons = new ArrayList<JButton>();

	/** Runs the start and takes the frame it opened. */
	private void open(Runnable start) throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		start.run();
		// The empty task returns only after events queued before it have run, so any window the
		// start posted already exists when frames are compared.
		EventQueue.invokeAndWait(() -> {});
		// If more than one frame is new, the last one in getFrames is kept.
		for (Frame f : Frame.getFrames())
			if (!before.contains(f))
				frame = f;
		hemo = (Hemocytometer) frame.getComponent(0);
		collect(hemo);
	}

	private void collect(Container c) {
		for (Component child : c.getComponents()) {
			// JTextField and JButton are themselves Containers, so they must be matched first or
			// the walk would descend into them instead of collecting them.
			if (child instanceof JTextField)
				tf.add((JTextField) child);
			else if (child instanceof JButton)
				buttons.add((JButton) child);
			else if (child instanceof Container)
				collect((Container) child);
		}
	}

	/** Fills jtf1, jtf2, ... with the given texts, on the event thread. */
	private void type(String... texts) throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				tf.get(i).setText(texts[i]);
		});
	}

	private void click(int button) throws Exception {
		EventQueue.invokeAndWait(() -> buttons.get(button).doClick());
	}

	/** Texts of jtf(from+1) to jtf(to), read on the event thread. */
	private String[] texts(int from, int to) throws Exception {
		// A one-slot array lets the lambda hand back its result, since captured locals must be
		// effectively final.
		String[][] out = new String[1][];
		EventQueue.invokeAndWait(() -> out[0] = read(from, to));
		return out[0];
	}

	private String[] read(int from, int to) {
		String[] out = new String[to - from];
		for (int i = from; i < to; i++)
			out[i - from] = tf.get(i).getText();
		return out;
	}

	@After
	public void close() throws Exception {
		if (frame != null)
			EventQueue.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void pluginStartOpensTheWindow() throws Exception {
		PlugInI plugIn = new PlugInHemo();
		open(() -> plugIn.execute());
		assertTrue(frame.isVisible());
		assertEquals("Hemocytometer Calculator 1.2", frame.getTitle());
		assertEquals(13, tf.size());
		assertEquals("Training", buttons.get(2).getText());
		// The frame is no longer displayable afterwards, which shows that closing the window
		// disposes it.
		EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void goAveragesCountsAndEmptiesPercentageWithNoCells() throws Exception {
		open(() -> Hemocytometer.main(new String[0]));
		type("2", "1", "1", "16", "40", "", "60", "10", "10", "10");
		click(0);
		assertArrayEquals(new String[] {"2.0", "2.4", "83.333"}, texts(10, 13));
		type("2", "1", "1", "16", "", "", "", "", "", "");
		click(0);
		assertArrayEquals(new String[] {"0.0", "0.0", ""}, texts(10, 13));
	}

	@Test
	public void clearResetsTheForm() throws Exception {
		open(() -> Hemocytometer.main(new String[0]));
		type("2", "3", "1", "8", "40", "50", "60", "10", "10", "10");
		click(0);
		// Clear sets jtf1 to jtf4 back to 1, 1, 1 and 16 and empties all other fields.
		click(1);
		assertArrayEquals(new String[] {"1", "1", "1", "16", "", "", "", "", "", "", "", "", ""}, texts(0, 13));
	}

	@Test
	public void trainingFillsCountsAndComputes() throws Exception {
		open(() -> Hemocytometer.main(new String[0]));
		click(2);
		long end = System.currentTimeMillis() + 10000;
		// The click may return before the counts appear, so this polls jtf5 every 50 ms for up to
		// 10 seconds.
		while (texts(4, 5)[0].isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		String[][] seen = new String[3][];
		// The fields are read before and after Go in one event-thread task, so nothing else can
		// change them in between. Equal results show that Training had already computed them.
		EventQueue.invokeAndWait(() -> {
			seen[0] = read(4, 10);
			seen[1] = read(10, 13);
			buttons.get(0).doClick();
			seen[2] = read(10, 13);
		});
		// parseInt throws, failing the test, if any count in jtf5 to jtf10 is not an integer.
		for (String count : seen[0])
			Integer.parseInt(count);
		assertFalse(seen[1][0].isEmpty());
		assertArrayEquals(seen[2], seen[1]);
	}

	@Test
	public void blocksWindowsBlankTextAndZeroSquares() throws Exception {
		open(() -> Hemocytometer.main(new String[0]));
		// Blocks 1, 5 and 9 give corners 100 pixels apart on both axes; block 10 falls outside and
		// gives 0, 0.
		assertArrayEquals(new int[] {45, 45}, hemo.upleftCorner(1));
		assertArrayEquals(new int[] {145, 145}, hemo.upleftCorner(5));
		assertArrayEquals(new int[] {245, 245}, hemo.upleftCorner(9));
		assertArrayEquals(new int[] {0, 0}, hemo.upleftCorner(10));

		assertTrue(hemo.withinBlock(142, 145, 5));
		assertFalse(hemo.withinBlock(242, 145, 5));
		assertTrue(hemo.withinBlock(145, 142, 5));
		assertFalse(hemo.withinBlock(145, 242, 5));

		type(" ", "abc");
		// Blank text reads as 0, while non-numeric text throws NumberFormatException.
		assertEquals(0, hemo.getv(tf.get(0)), 0);
		try {
			hemo.getv(tf.get(1));
			throw new AssertionError("no NumberFormatException");
		} catch (NumberFormatException expected) {
		}

		// A zero in jtf4 makes jtf11 show Infinity, which is what double division by zero yields
		// instead of throwing.
		type("1", "1", "1", "0", "40");
		click(0);
		assertEquals("Infinity", texts(10, 11)[0]);
	}
}
