import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.process.ImageProcessor;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs the plug-in as ImageJ does, and answers its dialog as a user would (needs a display).
public class Thresholding_SegmentationTest {
	@Rule public Timeout timeout = Timeout.seconds(60);
	private String message;

	@After
	public void closeResults() {
		WindowManager.closeAllWindows();
	}

	// Sets the start condition and local checkboxes, presses OK or Cancel; message gets what
	// IJ.showMessage prints when no ImageJ window is open.
	private void run(ImagePlus imp, boolean startCond, boolean local, boolean ok) throws Exception {
		Thread user = new Thread(() -> {
			try {
				for (int i=0; i<200; i++) {
					for (Window win : Window.getWindows())
						if (win instanceof GenericDialog && win.isVisible()) {
							GenericDialog gd = (GenericDialog)win;
							EventQueue.invokeAndWait(() -> {
								Vector checkBxs = gd.getCheckboxes();
								((java.awt.Checkbox)checkBxs.elementAt(1)).setState(startCond);
								((java.awt.Checkbox)checkBxs.elementAt(2)).setState(local);
								gd.actionPerformed(new ActionEvent(gd.getButtons()[ok?0:1], ActionEvent.ACTION_PERFORMED, ""));
							});
							return;
						}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			IJ.runPlugIn(imp, "Thresholding_Segmentation", "");
		} finally {
			System.setOut(out);
		}
		user.join();
		message = buf.toString();
	}

	private static ImagePlus rectangle(int bg, int fg) {
		ImagePlus imp = NewImage.createByteImage("rect", 40, 40, 1, NewImage.FILL_BLACK);
		ImageProcessor ip = imp.getProcessor();
		ip.setValue(bg);
		ip.fill();
		ip.setValue(fg);
		ip.fillRect(10, 10, 20, 20);
		return imp;
	}

	// Row 0 is 0, rows [1, a) are v1, rows [a, b) are v2 and the rest 255.
	private static ImagePlus levels(int v1, int a, int v2, int b) {
		ImagePlus imp = NewImage.createByteImage("levels", 20, 20, 1, NewImage.FILL_WHITE);
		ImageProcessor ip = imp.getProcessor();
		ip.setValue(0);
		ip.fillRect(0, 0, 20, 1);
		ip.setValue(v1);
		ip.fillRect(0, 1, 20, a-1);
		ip.setValue(v2);
		ip.fillRect(0, a, 20, b-a);
		return imp;
	}

	private static ImageProcessor result(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull(title, imp);
		return imp.getProcessor();
	}

	private double threshold() {
		assertTrue(message, message.contains("Global threshold T ="));
		return Double.parseDouble(message.substring(message.indexOf('=')+1).trim());
	}

	@Test
	public void globalThresholdingBlacksDarkRectangleAndLeavesInput() throws Exception {
		ImagePlus imp = rectangle(200, 40);
		byte[] before = ((byte[])imp.getProcessor().getPixels()).clone();
		run(imp, false, false, true);
		assertEquals(120, threshold(), 1e-6);
		ImageProcessor out = result("Global Thresholded");
		assertEquals(0, out.get(20, 20));
		assertEquals(255, out.get(2, 2));
		assertArrayEquals(before, (byte[])imp.getProcessor().getPixels());
		assertNull(WindowManager.getImage("Local Thresholded"));
	}

	@Test
	public void localThresholdingBlacksDarkRectangle() throws Exception {
		run(rectangle(200, 40), false, true, true);
		ImageProcessor out = result("Local Thresholded");
		assertEquals(0, out.get(20, 20));
		assertEquals(0, out.get(12, 27));
		assertEquals(255, out.get(2, 2));
		assertEquals(255, out.get(35, 20));
	}

	@Test
	public void localRunsFillOnlyBetweenTheirOwnEdges() throws Exception {
		// Light squares on grey hold no dark object; a run still open at the end of one row or
		// column must not be filled from the edges of the next.
		ImagePlus imp = rectangle(200, 200);
		imp.getProcessor().setValue(240);
		for (int[] r : new int[][] {{2, 2, 10, 5}, {13, 17, 9, 5}, {25, 7, 13, 4}, {38, 38, 5, 5}})
			imp.getProcessor().fillRect(r[0], r[1], r[2], r[3]);
		run(imp, false, true, true);
		assertEquals(255, result("Local Thresholded").getStatistics().min, 0);
		WindowManager.closeAllWindows();
		// A filled run is closed: the grey gap between a dark square and a light bar stays white.
		imp = rectangle(200, 40);
		imp.getProcessor().setValue(240);
		imp.getProcessor().fillRect(33, 10, 5, 20);
		run(imp, false, true, true);
		assertEquals(255, result("Local Thresholded").get(31, 20));
	}

	@Test
	public void rgbInputIsThresholdedOnItsGreyLevels() throws Exception {
		ImagePlus imp = new ImagePlus("rgb", rectangle(200, 40).getProcessor().convertToRGB());
		imp.getProcessor().setColor(new java.awt.Color(60, 20, 40));
		imp.getProcessor().fillRect(10, 10, 20, 20);
		run(imp, false, true, true);
		for (String title : new String[] {"Global Thresholded", "Local Thresholded"}) {
			ImageProcessor out = result(title);
			assertEquals(title, 0, out.get(20, 20));
			assertEquals(title, 255, out.get(2, 2));
		}
	}

	@Test
	public void startFromMeanReachesAnotherThreshold() throws Exception {
		// Mid-range 127.5 puts the 150 row with the light pixels; the mean, 237, with the dark one.
		run(levels(150, 2, 150, 2), false, false, true);
		assertEquals(124.74, threshold(), 0.01);
		assertEquals(255, result("Global Thresholded").get(0, 1));
		WindowManager.closeAllWindows();
		run(levels(150, 2, 150, 2), true, false, true);
		assertEquals(165, threshold(), 0.01);
		assertEquals(0, result("Global Thresholded").get(0, 1));
	}

	@Test
	public void iterationGoesOnWhileThresholdFalls() throws Exception {
		// From the mid-range T falls to 107.08, then to 78.29, where it stays.
		run(levels(110, 2, 140, 17), false, false, true);
		assertEquals(78.29, threshold(), 0.01);
	}

	@Test
	public void cancelOpensNoResult() throws Exception {
		run(rectangle(200, 40), false, true, false);
		assertEquals("", message);
		assertNull(WindowManager.getImage("Global Thresholded"));
		assertNull(WindowManager.getImage("Local Thresholded"));
	}
}
